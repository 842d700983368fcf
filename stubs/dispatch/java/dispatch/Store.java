// Stand-in for the company's dispatch server (HTTP API + GTS socket), which can't be had here.
// Store: the drivers of stubs/dispatch/drivers.json, what each one does while the server runs,
// and the two documents the app keeps: the login document and the taxi-service document.
package dispatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    /** Frame codes whose service is a scheduled one, and those of the airport. */
    static final List<Integer> SCHEDULED_KINDS = Arrays.asList(421, 137, 24, 111, 131, 133, 135);
    static final List<Integer> AIRPORT_KINDS = Arrays.asList(500, 510, 544, 545, 546, 547);
    /** Taximeter settings the app reads as text holding JSON; the data file keeps them as JSON. */
    private static final String[] JSON_TEXT_SETTINGS = {"taximeterFormula", "taximeterDisplayVariablesFormula", "surchargesAndDiscount"};

    /** One driver of the data file and the state the server keeps for it. */
    static final class Driver {
        final JSONObject data;
        final int id;
        boolean termsAccepted;
        boolean loggedIn;
        boolean connected;
        boolean socketLoggedIn;
        String imei = "";
        String loginAt = "";
        JSONObject vehicle;
        int vehicleState;
        int gpsStatus = -1;
        JSONObject position;
        int currentServiceId;
        int lastOfferedId;
        int withheldServiceId;
        boolean withholdNextAck;
        int acceptedCount;
        int passwordRecoveries;
        final JSONArray received = new JSONArray();
        final JSONArray chat = new JSONArray();
        final JSONArray alerts = new JSONArray();
        final JSONArray payments = new JSONArray();
        final JSONArray ratings = new JSONArray();
        final JSONArray passengerMessages = new JSONArray();
        /** Every service offered to or scheduled for the driver, by id: {kind, status, document}. */
        final Map<Integer, JSONObject> services = new LinkedHashMap<Integer, JSONObject>();
        /** Street trips sent by synchronizeTaximeterService, by service_unique_id. */
        final Map<String, JSONObject> trips = new LinkedHashMap<String, JSONObject>();

        Driver(JSONObject data) throws JSONException {
            this.data = data;
            this.id = data.getInt("id");
        }

        String username() {
            return data.optString("username");
        }

        JSONArray vehicles() {
            JSONArray vehicles = data.optJSONArray("vehicles");
            return vehicles == null ? new JSONArray() : vehicles;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("username", username());
            json.put("name", data.optString("name") + " " + data.optString("lastname"));
            json.put("termsAccepted", termsAccepted);
            json.put("loggedIn", loggedIn);
            json.put("loginAt", loginAt);
            json.put("imei", imei);
            json.put("vehicle", vehicle == null ? JSONObject.NULL : vehicle);
            json.put("connected", connected);
            json.put("socketLoggedIn", socketLoggedIn);
            json.put("vehicleState", vehicleState);
            json.put("gpsStatus", gpsStatus);
            json.put("position", position == null ? JSONObject.NULL : position);
            json.put("currentServiceId", currentServiceId);
            json.put("withholdNextAcceptAck", withholdNextAck);
            json.put("withheldServiceId", withheldServiceId);
            json.put("acceptedServices", acceptedCount);
            JSONArray serviceList = new JSONArray();
            for (JSONObject service : services.values()) {
                JSONObject summary = new JSONObject(service, new String[]{"id", "kind", "status", "finish"});
                JSONObject passenger = service.getJSONObject("document").getJSONObject("passenger");
                summary.put("passenger", passenger.optString("name") + " " + passenger.optString("lastname"));
                serviceList.put(summary);
            }
            json.put("services", serviceList);
            json.put("trips", new JSONArray(trips.values()));
            json.put("chat", chat);
            json.put("alerts", alerts);
            json.put("payments", payments);
            json.put("ratings", ratings);
            json.put("passengerMessages", passengerMessages);
            json.put("passwordRecoveries", passwordRecoveries);
            return json;
        }
    }

    private final String path;
    JSONObject file;
    final Map<Integer, Driver> drivers = new LinkedHashMap<Integer, Driver>();
    int currentVersionCode;
    String currentVersionName;
    private int nextServiceId;
    private int nextId;

    Store(String path) {
        this.path = path;
    }

    /** (Re)reads the data file; every driver starts over from it. */
    synchronized void load() throws IOException, JSONException {
        file = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        currentVersionCode = file.getInt("currentVersionCode");
        currentVersionName = file.getString("currentVersionName");
        nextServiceId = file.getInt("firstServiceId");
        drivers.clear();
        nextId = 1;
        JSONArray list = file.getJSONArray("drivers");
        for (int i = 0; i < list.length(); i++) {
            add(list.getJSONObject(i));
        }
        for (Driver driver : drivers.values()) {
            JSONArray scheduled = driver.data.optJSONArray("scheduledServices");
            for (int i = 0; scheduled != null && i < scheduled.length(); i++) {
                remember(driver, 111, service(driver, 111, scheduled.getJSONObject(i)), "scheduled");
            }
        }
    }

    /** Adds a driver (from the data file or a sign-up); later ids are above every id it holds. */
    Driver add(JSONObject data) throws JSONException {
        Driver driver = new Driver(data);
        driver.termsAccepted = merge(file.getJSONObject("configuration"), data.optJSONObject("configuration"))
                .optBoolean("termsAndConditionsAccepted");
        drivers.put(driver.id, driver);
        nextId = Math.max(nextId, driver.id + 1);
        JSONArray vehicles = driver.vehicles();
        for (int i = 0; i < vehicles.length(); i++) {
            nextId = Math.max(nextId, vehicles.getJSONObject(i).getInt("id") + 1);
        }
        nextId = Math.max(nextId, data.getJSONObject("gps").getInt("id") + 1);
        return driver;
    }

    /** A new id for a driver, vehicle or GPS. */
    int newId() {
        return nextId++;
    }

    /** A new server id for a service or a street trip. */
    int newServiceId() {
        return nextServiceId++;
    }

    Driver byId(int id) {
        return drivers.get(id);
    }

    Driver byUsername(String username) {
        for (Driver driver : drivers.values()) {
            if (driver.username().equalsIgnoreCase(username.trim())) {
                return driver;
            }
        }
        return null;
    }

    /** The driver logged in on the device with this imei, other than the given one. */
    Driver holderOfImei(String imei, Driver except) {
        for (Driver driver : drivers.values()) {
            if (driver != except && driver.loggedIn && driver.imei.equals(imei)) {
                return driver;
            }
        }
        return null;
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    // ---- the login document (reply to logInDriver) ----

    JSONObject loginDocument(Driver driver) throws JSONException {
        JSONObject company = file.getJSONObject("company");
        JSONObject d = driver.data;
        JSONObject data = new JSONObject();
        data.put("driver", new JSONObject()
                .put("id", driver.id)
                .put("idCompany", company.getInt("id"))
                .put("company", company.getString("name"))
                .put("username", driver.username())
                .put("name", d.getString("name"))
                .put("lastname", d.getString("lastname"))
                .put("identification", d.getString("identification"))
                .put("mobileNumber", d.getString("mobileNumber"))
                .put("logInDate", driver.loginAt));
        data.put("vehicle", new JSONObject()
                .put("id", driver.vehicle.getInt("id"))
                .put("plate", driver.vehicle.getString("plate"))
                .put("availabilityCode", driver.vehicleState));
        data.put("gps", new JSONObject(d.getJSONObject("gps").toString()));
        data.put("configuration", configuration(driver));
        data.put("taximeter", taximeterAsSent(driver));
        data.put("predefinedMessages", file.getJSONArray("predefinedMessages"));
        data.put("tags", file.getJSONArray("tags"));
        return new JSONObject().put("code", 1).put("message", "Bienvenido, " + d.getString("name")).put("data", data);
    }

    /** The shared configuration with the driver's own settings over it. */
    JSONObject configuration(Driver driver) throws JSONException {
        JSONObject configuration = merge(file.getJSONObject("configuration"), driver.data.optJSONObject("configuration"));
        configuration.put("termsAndConditionsAccepted", driver.termsAccepted);
        return configuration;
    }

    JSONObject taximeter(Driver driver) throws JSONException {
        return merge(file.getJSONObject("taximeter"), driver.data.optJSONObject("taximeter"));
    }

    /** The taximeter settings as the app reads them: the formulas and surcharges as JSON text. */
    JSONObject taximeterAsSent(Driver driver) throws JSONException {
        JSONObject taximeter = taximeter(driver);
        for (String key : JSON_TEXT_SETTINGS) {
            taximeter.put(key, String.valueOf(taximeter.get(key)));
        }
        return taximeter;
    }

    private static JSONObject merge(JSONObject base, JSONObject over) throws JSONException {
        JSONObject merged = new JSONObject(base.toString());
        if (over != null) {
            Iterator<String> keys = over.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, over.get(key));
            }
        }
        return merged;
    }

    // ---- the taxi-service document (the data of an offer or notice frame) ----

    /**
     * Builds the data of a service frame of the given kind for the driver. The options are the
     * operator's parameters (or a scheduled service of the data file), all optional:
     * service_id, passenger_id, name, lastname, phone, passenger_type, applicant, expedient,
     * client_plate, origin / destination ("lat,lng"), origin_address, origin_complement,
     * destination_address, destination_complement, payment (1 cash, 2 voucher, 3 electronic, 7, 9),
     * timeout (s), in_minutes (scheduled kinds), tariff_id, tip, observations, source,
     * voucher_password, airport, terminal, gate, flight.
     */
    JSONObject service(Driver driver, int kind, JSONObject o) throws JSONException {
        int id = o.optInt("service_id", 0) > 0 ? o.getInt("service_id") : newServiceId();
        boolean scheduled = SCHEDULED_KINDS.contains(kind);
        boolean airport = AIRPORT_KINDS.contains(kind);
        JSONObject configuration = configuration(driver);
        JSONObject taximeter = taximeter(driver);
        JSONObject city = file.getJSONObject("city");
        JSONObject airportData = file.getJSONObject("airport");
        int payment = o.optInt("payment", 1);
        boolean voucher = payment == 2 || payment == 7;
        JSONObject passengerData = passenger(o, id, voucher);

        double[] from = Directions.point(o.optString("origin"));
        if (from == null) {
            from = airport ? new double[]{airportData.getDouble("latitude"), airportData.getDouble("longitude")} : nearDriver(driver);
        }
        double[] to = Directions.point(o.optString("destination"));
        if (to == null) {
            to = new double[]{from[0] + 0.018, from[1] + 0.012};
        }
        String pickUp = date(System.currentTimeMillis() + (scheduled ? o.optInt("in_minutes", 60) : 0) * 60000L);
        double meters = Directions.meters(from, to);
        double estimated = Math.max(taximeter.getDouble("tripMinimumCost"), taximeter.getDouble("flagPull")
                + Math.floor(meters / taximeter.getDouble("metersRange")) * taximeter.getDouble("costMetersRange"));
        JSONObject tariff = tariff(o.optInt("tariff_id", 0));
        // A voucher is paid by the passenger's company account (or, for a passenger without one, the taxi company).
        JSONObject voucherCompany = !voucher ? null : passengerData.has("company") ? passengerData.getJSONObject("company")
                : new JSONObject().put("id", file.getJSONObject("company").getInt("id")).put("code", file.getJSONObject("company").getString("name"));
        String voucherCode = voucherCompany == null ? "" : "V" + id;
        String modeName = scheduled ? "Programado" : "Directo";
        int modeCode = scheduled ? 2 : 1;

        JSONObject s = new JSONObject();
        s.put("id", id);
        s.put("timeout", o.optInt("timeout", configuration.getInt("taxiServiceTimeout")));
        s.put("uniqueId", "");
        s.put("tripCode", "S" + id);
        s.put("type", scheduled ? "Programado" : airport ? "Aeropuerto" : "Inmediato");
        // 2 is a taxi service, the kind the app's history lists (the app gives its street trips 5).
        s.put("typeCode", airport ? 3 : 2);
        s.put("status", "Asignado");
        // 2: assigned to the driver, before pickup (the ride screen shows arrival or pickup for it).
        s.put("statusCode", 2);
        s.put("remoteStatusCode", 1);
        s.put("assignmentMode", modeName);
        s.put("idAssignmentMode", modeCode);
        s.put("dispatchMode", modeName);
        s.put("idDispatchMode", modeCode);
        s.put("paymentMode", paymentName(payment));
        s.put("idPaymentMode", payment);
        s.put("source", o.optString("source", "origen-servicio-app-usuario"));
        s.put("pickUpTime", pickUp);
        s.put("scheduledAt", pickUp);
        s.put("createdAt", now());
        s.put("startedAt", "");
        s.put("finishedAt", "");
        s.put("originAddress", o.optString("origin_address", Directions.coordinates(from)));
        s.put("originAddressComplement", o.optString("origin_complement", ""));
        s.put("originComplement", o.optString("origin_complement", ""));
        s.put("originCity", city.getString("name"));
        s.put("originLatitude", from[0]);
        s.put("originLongitude", from[1]);
        s.put("destinyAddress", o.optString("destination_address", Directions.coordinates(to)));
        s.put("destinyAddressComplement", o.optString("destination_complement", ""));
        s.put("destinyComplement", o.optString("destination_complement", ""));
        s.put("destinyCity", city.getString("name"));
        s.put("destinyLatitude", to[0]);
        s.put("destinyLongitude", to[1]);
        s.put("observations", o.optString("observations", ""));
        s.put("estimatedCost", estimated);
        s.put("tripCost", 0);
        s.put("discount", 0);
        s.put("surcharge", 0);
        s.put("holidaySurcharge", 0);
        s.put("nightSurcharge", 0);
        s.put("serviceTip", o.optDouble("tip", 0));
        s.put("isSurcharged", false);
        s.put("idTariff", tariff.getInt("id"));
        s.put("nameTariff", tariff.getString("description"));
        s.put("tariff", tariff.getDouble("tariff"));
        s.put("tariffCompany", tariff.getDouble("tariffCompany"));
        s.put("tariffDriver", tariff.getDouble("tariffDriver"));
        s.put("costHourRiding", taximeter.getDouble("costHourRiding"));
        s.put("costHourWaiting", taximeter.getDouble("costHourWaiting"));
        s.put("costHourRidingCompany", taximeter.getDouble("costHourRiding"));
        s.put("costHourRidingVehicle", taximeter.getDouble("costHourRiding"));
        s.put("costHourWaitingCompany", taximeter.getDouble("costHourWaiting"));
        s.put("costHourWaitingVehicle", taximeter.getDouble("costHourWaiting"));
        s.put("voucher", voucherCode);
        s.put("voucherCode", voucherCode);
        s.put("voucherBookCode", voucherCompany == null ? "" : "T" + (id / 100));
        s.put("voucherCompanyCode", voucherCompany == null ? "" : voucherCompany.getString("code"));
        s.put("voucherCompanyId", voucherCompany == null ? 0 : voucherCompany.getInt("id"));
        s.put("voucherPassword", voucherCompany == null ? "" : o.optString("voucher_password", String.format(Locale.US, "%04d", id % 10000)));
        s.put("voucherBillingMode", configuration.getString("voucherBillingMode"));
        s.put("voucherUnits", 0);
        s.put("voucherValue", 0);
        s.put("voucherValueCompany", 0);
        s.put("voucherValueDriver", 0);
        s.put("jsonServiceLiquidation", "{}");

        JSONObject passenger = new JSONObject();
        passenger.put("id", passengerData.getInt("id"));
        passenger.put("name", o.optString("name", passengerData.getString("name")));
        passenger.put("lastname", o.optString("lastname", passengerData.getString("lastname")));
        passenger.put("cellphoneNumber", o.optString("phone", passengerData.getString("cellphoneNumber")));
        passenger.put("type", o.optString("passenger_type", passengerData.getString("type")));
        passenger.put("applicantName", o.optString("applicant", ""));
        passenger.put("clientVehicleExpedient", o.optString("expedient", ""));
        passenger.put("clientVehiclePlate", o.optString("client_plate", ""));
        passenger.put("arrived", false);
        passenger.put("pickedUpAt", "");

        JSONObject vehicle = driver.vehicle != null ? driver.vehicle : driver.vehicles().optJSONObject(0);
        JSONObject data = new JSONObject();
        data.put("service", s);
        data.put("passenger", passenger);
        data.put("vehicle", new JSONObject()
                .put("id", vehicle == null ? 0 : vehicle.getInt("id"))
                .put("plate", vehicle == null ? "" : vehicle.getString("plate"))
                .put("arrived", false)
                .put("arrivedDate", ""));
        data.put("tariffs", file.getJSONArray("tariffs"));
        if (airport) {
            data.put("flight", new JSONObject()
                    .put("number", o.optString("flight", "AV" + (100 + id % 900)))
                    .put("arrivalAirportName", o.optString("airport", airportData.getString("name")))
                    .put("arrivalTerminal", o.optString("terminal", airportData.getString("terminal")))
                    .put("arrivalGate", o.optString("gate", airportData.getString("gate")))
                    .put("arrivalTime", pickUp));
        }
        if (kind == 10) {
            // The plain offer also carries the settings the app copies over its login document.
            data.put("tags", file.getJSONArray("tags"));
            data.put("taximeter", taximeterAsSent(driver));
            data.put("configuration", configuration);
        }
        return data;
    }

    /** Keeps a service the driver was sent, so later frames (202, 70, notices) can refer to it. */
    JSONObject remember(Driver driver, int kind, JSONObject data, String status) throws JSONException {
        int id = data.getJSONObject("service").getInt("id");
        JSONObject record = new JSONObject().put("id", id).put("kind", kind).put("status", status).put("document", data);
        driver.services.put(id, record);
        return record;
    }

    private double[] nearDriver(Driver driver) throws JSONException {
        if (driver.position != null && driver.position.optDouble("latitude", 0) != 0 && driver.position.optDouble("longitude", 0) != 0) {
            return new double[]{driver.position.getDouble("latitude") + 0.004, driver.position.getDouble("longitude") + 0.003};
        }
        JSONObject city = file.getJSONObject("city");
        return new double[]{city.getDouble("latitude"), city.getDouble("longitude")};
    }

    /** The passenger asked for; else, for a voucher, one with a company account; else one in turn. */
    private JSONObject passenger(JSONObject o, int serviceId, boolean voucher) throws JSONException {
        JSONArray passengers = file.getJSONArray("passengers");
        int wanted = o.optInt("passenger_id", 0);
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject passenger = passengers.getJSONObject(i);
            if (passenger.getInt("id") == wanted || wanted == 0 && voucher && passenger.has("company")) {
                return passenger;
            }
        }
        return passengers.getJSONObject(serviceId % passengers.length());
    }

    private JSONObject tariff(int id) throws JSONException {
        JSONArray tariffs = file.getJSONArray("tariffs");
        for (int i = 0; i < tariffs.length(); i++) {
            if (tariffs.getJSONObject(i).getInt("id") == id) {
                return tariffs.getJSONObject(i);
            }
        }
        return new JSONObject().put("id", 0).put("description", "").put("tariff", 0).put("tariffDriver", 0).put("tariffCompany", 0);
    }

    private static String paymentName(int payment) {
        switch (payment) {
            case 1: return "Efectivo";
            case 2: return "Vale";
            case 3: return "Pago electrónico";
            case 7: return "Programado con vale";
            case 9: return "Programado con pago electrónico";
            default: return "Rastreo GPS";
        }
    }
}
