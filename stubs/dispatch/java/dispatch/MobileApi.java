// Stand-in for the company's dispatch server (HTTP API + GTS socket), which can't be had here.
// MobileApi: the endpoints the app posts to under /index.php/mobile/index/, each reply computed
// from the request, the data file and what the drivers did so far.
package dispatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class MobileApi {

    private final Store store;

    MobileApi(Store store) {
        this.store = store;
    }

    /** The reply to one endpoint, or null when the app has no such endpoint. */
    JSONObject handle(String endpoint, Params p) throws JSONException {
        synchronized (store) {
            switch (endpoint) {
                case "rDriverVehicleList": return vehicleList(p);
                case "logInDriver": return logIn(p);
                case "pAcceptTermsAndConditions": return acceptTerms(p);
                case "logOutDriver": return logOut(p);
                case "rBankAccountStatus": return accountStatus(p);
                case "rDriverListTaxiServiceScheduled": return scheduledServices(p);
                case "pSendMessageToPassenger": return messageToPassenger(p);
                case "pConfirmTaxiServicePayment": return confirmPayment(p);
                case "synchronizeTaximeterService": return synchronizeTrip(p);
                case "pRatePassenger": return ratePassenger(p);
                case "pSignUpDriver": return signUp(p);
                case "pRecoverPassword": return recoverPassword(p);
                default: return null;
            }
        }
    }

    /** rUserPicture/{id}: a small PNG in a solid colour of the driver's own, or null if unknown. */
    byte[] picture(String id) throws IOException {
        int driverId;
        try {
            driverId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return null;
        }
        synchronized (store) {
            if (store.byId(driverId) == null) {
                return null;
            }
        }
        int rgb = Color.HSBtoRGB((driverId * 0.137f) % 1f, 0.5f, 0.85f);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject reply(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private Store.Driver driver(Params p) {
        return store.byId(p.getInt("user_id", 0));
    }

    // ---- sign-in ----

    /** The code both sign-in steps share: 0 blank, 3 unknown user, 2 wrong password, 5 old app, 4 no vehicles. */
    private int signInCode(Params p, Store.Driver driver) {
        if (!p.has("username") || p.get("password").isEmpty()) {
            return 0;
        }
        if (driver == null) {
            return 3;
        }
        if (!driver.data.optString("password").equals(p.get("password"))) {
            return 2;
        }
        if (p.getInt("app_version_code", 0) < store.currentVersionCode) {
            return 5;
        }
        return driver.vehicles().length() == 0 ? 4 : 1;
    }

    private JSONObject vehicleList(Params p) throws JSONException {
        Store.Driver driver = store.byUsername(p.get("username"));
        int code = signInCode(p, driver);
        if (code != 1) {
            return reply(code, signInMessage(code));
        }
        JSONArray vehicles = new JSONArray();
        for (int i = 0; i < driver.vehicles().length(); i++) {
            JSONObject vehicle = driver.vehicles().getJSONObject(i);
            vehicles.put(new JSONObject().put("id", vehicle.getInt("id")).put("plate", vehicle.getString("plate")));
        }
        JSONObject data = new JSONObject()
                .put("driver", new JSONObject().put("id", driver.id).put("name", driver.data.getString("name")))
                .put("configuration", new JSONObject().put("appSignInMode", store.configuration(driver).getString("appSignInMode")))
                .put("vehicles", vehicles);
        return reply(1, signInMessage(1)).put("data", data);
    }

    private JSONObject logIn(Params p) throws JSONException {
        Store.Driver driver = store.byUsername(p.get("username"));
        int code = signInCode(p, driver);
        if (code != 1) {
            return reply(code, signInMessage(code));
        }
        JSONObject vehicle = null;
        int vehicleId = p.getInt("vehicle_id", 0);
        String plate = normalPlate(p.get("vehicle_plate"));
        for (int i = 0; i < driver.vehicles().length(); i++) {
            JSONObject candidate = driver.vehicles().getJSONObject(i);
            if (vehicleId != 0 ? candidate.getInt("id") == vehicleId : normalPlate(candidate.getString("plate")).equals(plate)) {
                vehicle = candidate;
            }
        }
        if (vehicle == null) {
            return reply(4, "El vehículo no pertenece a la flota del conductor");
        }
        String imei = p.get("imei");
        if (!imei.isEmpty() && store.holderOfImei(imei, driver) != null) {
            return reply(6, "El dispositivo está en uso por otro conductor");
        }
        driver.loggedIn = true;
        driver.imei = imei;
        driver.vehicle = vehicle;
        driver.vehicleState = 1;
        driver.loginAt = Store.now();
        return store.loginDocument(driver);
    }

    private static String normalPlate(String plate) {
        return plate.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private static String signInMessage(int code) {
        switch (code) {
            case 0: return "Datos incompletos";
            case 1: return "Correcto";
            case 2: return "Contraseña incorrecta";
            case 3: return "El usuario no existe";
            case 4: return "El conductor no tiene vehículos";
            default: return "Hay una nueva versión de la aplicación";
        }
    }

    private JSONObject acceptTerms(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        String accept = p.get("accept");
        if (driver == null || !accept.equals("1") && !accept.equals("2")) {
            return reply(0, "Solicitud no válida");
        }
        driver.termsAccepted = accept.equals("1");
        // The app takes code 1 as acceptance (it opens the dashboard); a refusal gets another code.
        return driver.termsAccepted ? reply(1, "Términos aceptados") : reply(2, "Términos rechazados");
    }

    private JSONObject logOut(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        if (driver == null) {
            return reply(0, "El usuario no existe");
        }
        driver.loggedIn = false;
        driver.socketLoggedIn = false;
        return reply(1, "Sesión cerrada");
    }

    // ---- account, scheduled services, ride ----

    private JSONObject accountStatus(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        JSONObject reply = reply(driver == null ? 0 : 1, driver == null ? "El usuario no existe" : "Estado de cuenta")
                .put("operation", "rBankAccountStatus").put("lang", "es");
        if (driver == null) {
            return reply;
        }
        // The data file holds the account as it was; what the driver did since is added to it.
        JSONObject account = new JSONObject(driver.data.getJSONObject("bankAccount").toString());
        double paid = 0;
        for (int i = 0; i < driver.payments.length(); i++) {
            paid += driver.payments.getJSONObject(i).getDouble("trip_cost");
        }
        account.put("balanceService", account.getDouble("balanceService") + paid);
        account.put("counterTaxiServiceAccepted", account.getInt("counterTaxiServiceAccepted") + driver.acceptedCount);
        if (driver.payments.length() > 0) {
            JSONObject last = driver.payments.getJSONObject(driver.payments.length() - 1);
            account.put("lastTransaction", last.getDouble("trip_cost"));
            account.put("lastTransactionDate", last.getString("at"));
            account.put("lastTransactionTypeCode", 1);
        }
        return reply.put("data", new JSONObject().put("bankAccount", account));
    }

    private JSONObject scheduledServices(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        if (driver == null) {
            return reply(0, "El usuario no existe");
        }
        JSONArray list = new JSONArray();
        for (JSONObject record : driver.services.values()) {
            if (record.getString("status").equals("scheduled")) {
                JSONObject document = record.getJSONObject("document");
                list.put(new JSONObject().put("service", document.get("service")).put("passenger", document.get("passenger")));
            }
        }
        return reply(1, list.length() + " servicios programados").put("data", list);
    }

    private JSONObject messageToPassenger(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        if (driver == null || !p.has("message")) {
            return reply(0, "Solicitud no válida");
        }
        driver.passengerMessages.put(new JSONObject()
                .put("service_id", p.getInt("service_id", 0))
                .put("passenger_id", p.getInt("passenger_id", 0))
                .put("message", p.get("message"))
                .put("at", Store.now()));
        return reply(1, "Mensaje enviado");
    }

    /**
     * 1 recorded; 6 this service's payment was already confirmed; 3 (cash) / 5 (electronic) the
     * service was already closed by a cancellation; 2 (cash) / 4 (electronic) the cost is not a
     * number, or the driver's account is inactive.
     */
    private JSONObject confirmPayment(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        if (driver == null) {
            return reply(0, "El usuario no existe");
        }
        int mode = p.getInt("id_payment_mode", 1);
        int serviceId = p.getInt("service_id", 0);
        for (int i = 0; i < driver.payments.length(); i++) {
            if (driver.payments.getJSONObject(i).getInt("service_id") == serviceId) {
                return reply(6, "El pago de este servicio ya fue confirmado");
            }
        }
        JSONObject service = driver.services.get(serviceId);
        if (service != null && service.getString("status").startsWith("canceled")) {
            return reply(mode == 3 ? 5 : 3, "El servicio ya fue cerrado");
        }
        double cost = p.getDouble("trip_cost", -1);
        boolean inactive = driver.data.getJSONObject("bankAccount").getString("status").equals("inactiva");
        if (cost < 0 || inactive) {
            return reply(mode == 3 ? 4 : 2, "No se pudo confirmar el pago");
        }
        driver.payments.put(new JSONObject()
                .put("service_id", serviceId)
                .put("passenger_id", p.getInt("passenger_id", 0))
                .put("trip_cost", cost)
                .put("id_payment_mode", mode)
                .put("at", Store.now()));
        return reply(1, "Pago confirmado");
    }

    /** Creates the trip on its first sync (a new server id), then keeps it up to date. */
    private JSONObject synchronizeTrip(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        String uniqueId = p.get("service_unique_id");
        if (driver == null || uniqueId.trim().isEmpty()) {
            return reply(0, "Solicitud no válida");
        }
        JSONObject trip = driver.trips.get(uniqueId);
        if (trip == null) {
            trip = new JSONObject().put("id", store.newServiceId()).put("uniqueId", uniqueId).put("createdAt", Store.now());
            driver.trips.put(uniqueId, trip);
        }
        trip.put("statusCode", p.getInt("service_status_id", 0));
        String[] kept = {"service_payment_mode_id", "service_type_id", "origin_latitude", "origin_longitude", "origin_address",
                "destiny_latitude", "destiny_longitude", "destiny_address", "trip_cost", "distance", "time", "units",
                "surcharge", "discount", "email", "json_service_liquidation", "start_date", "end_date"};
        for (String name : kept) {
            if (p.has(name)) {
                trip.put(name, p.get(name));
            }
        }
        trip.put("updatedAt", Store.now());
        JSONObject service = new JSONObject().put("id", trip.getInt("id")).put("statusCode", trip.getInt("statusCode")).put("uniqueId", uniqueId);
        return reply(1, "Servicio sincronizado").put("data", new JSONObject().put("service", service));
    }

    private JSONObject ratePassenger(Params p) throws JSONException {
        Store.Driver driver = driver(p);
        double rating = p.getDouble("rating", -1);
        if (driver == null || rating < 0) {
            return reply(0, "Solicitud no válida");
        }
        driver.ratings.put(new JSONObject()
                .put("service_id", p.getInt("service_id", 0))
                .put("passenger_id", p.getInt("passenger_id", 0))
                .put("passenger_type", p.get("passenger_type"))
                .put("rating", rating)
                .put("at", Store.now()));
        return reply(1, "Calificación registrada");
    }

    // ---- new accounts ----

    /** 1 created (signs in with a vehicle of the given plate), 2 username taken, 0 a field blank. */
    private JSONObject signUp(Params p) throws JSONException {
        String[] required = {"name", "lastname", "identification", "mobile_number", "username", "password", "vehicle_plate"};
        for (String name : required) {
            if (!p.has(name)) {
                return reply(0, "Falta el campo " + name);
            }
        }
        if (store.byUsername(p.get("username")) != null) {
            return reply(2, "El usuario ya está en uso");
        }
        JSONObject data = new JSONObject();
        data.put("id", store.newId());
        data.put("username", p.get("username").trim());
        data.put("password", p.get("password"));
        data.put("name", p.get("name").trim());
        data.put("lastname", p.get("lastname").trim());
        data.put("identification", p.get("identification").trim());
        data.put("mobileNumber", p.get("mobile_number").trim());
        data.put("vehicles", new JSONArray().put(new JSONObject().put("id", store.newId()).put("plate", normalPlate(p.get("vehicle_plate")))));
        data.put("gps", new JSONObject().put("id", store.newId()).put("imei", ""));
        data.put("configuration", new JSONObject());
        data.put("bankAccount", new JSONObject()
                .put("rating", "0").put("balanceService", 0).put("lastRecharge", 0).put("lastRechargeDate", "")
                .put("counterTaxiServiceAccepted", 0).put("balanceAccount", 0).put("lastTransactionDate", "")
                .put("lastTransactionTypeCode", 1).put("lastTransaction", 0).put("status", "activa").put("createdAt", Store.now()));
        store.add(data);
        return reply(1, "Cuenta creada");
    }

    private JSONObject recoverPassword(Params p) throws JSONException {
        Store.Driver driver = store.byUsername(p.get("username"));
        if (driver == null) {
            return reply(3, "El usuario no existe");
        }
        driver.passwordRecoveries++;
        return reply(1, "Se enviaron las instrucciones al conductor");
    }
}
