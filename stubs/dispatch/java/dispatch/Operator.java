// Stand-in for the company's dispatch server (HTTP API + GTS socket), which can't be had here.
// Operator: what a person at dispatch does, over HTTP under /operator/ (see DispatchServer for
// the list). Every frame is built from the operator's parameters and the driver's own data.
package dispatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Operator {

    /** A request the operator interface refuses: its HTTP status and the reason. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Map<Integer, String> OFFERS = new HashMap<Integer, String>();
    private static final Map<Integer, String> NOTICES = new HashMap<Integer, String>();

    static {
        OFFERS.put(10, "geoserverTaxiServiceSolicitude");
        OFFERS.put(401, "geoserverTaxiServiceOfferSolicitude");
        OFFERS.put(421, "geoserverTaxiServiceScheduledOfferSolicitude");
        OFFERS.put(137, "geoserverTaxiServiceScheduledCandidateSolicitude");
        OFFERS.put(500, "geoserverAirportServiceCandidateSolicitude");
        OFFERS.put(510, "geoserverAirportServiceSolicitude");
        NOTICES.put(24, "geoserverNotificationPendingScheduledTaxiService");
        NOTICES.put(111, "geoserverNotifyTaxiServiceScheduledAssigned");
        NOTICES.put(131, "geoserverNotifyTaxiServiceScheduledAssignedGeodriver");
        NOTICES.put(133, "geoserverNotifyTaxiServiceScheduledCanceledGeodriver");
        NOTICES.put(135, "geoserverNotifyTaxiServiceScheduledEditedGeodriver");
        NOTICES.put(544, "geoserverNotifyAirportServicePassengerEnterImmigration");
        NOTICES.put(545, "geoserverNotifyAirportServicePassengerLeaveImmigration");
        NOTICES.put(546, "geoserverNotifyAirportServicePassengerClaimedBaggage");
        NOTICES.put(547, "geoserverNotifyAirportServicePassengerReadyWaiting");
    }

    private final Store store;
    private final Gts gts;

    Operator(Store store, Gts gts) {
        this.store = store;
        this.gts = gts;
    }

    JSONObject handle(String command, Params p) throws Refusal, JSONException, IOException {
        if (command.equals("reset")) {
            gts.closeAll();
            synchronized (store) {
                store.load();
                return new JSONObject().put("code", 1).put("drivers", store.drivers.size());
            }
        }
        synchronized (store) {
            switch (command) {
                case "drivers": return drivers(p);
                case "sent": return sent(p);
                case "withhold-ack": return withholdAck(p);
                case "send": return send(p);
                default: throw new Refusal(404, "no operator command " + command);
            }
        }
    }

    private Store.Driver driver(Params p) throws Refusal {
        Store.Driver driver = store.byId(p.getInt("user_id", 0));
        if (driver == null) {
            throw new Refusal(404, "no driver with user_id " + p.get("user_id"));
        }
        return driver;
    }

    private JSONObject drivers(Params p) throws JSONException, Refusal {
        JSONArray list = new JSONArray();
        if (p.has("user_id")) {
            list.put(driver(p).toJson());
        } else {
            for (Store.Driver driver : store.drivers.values()) {
                list.put(driver.toJson());
            }
        }
        return new JSONObject().put("code", 1).put("drivers", list);
    }

    private JSONObject sent(Params p) throws JSONException, Refusal {
        Store.Driver driver = driver(p);
        JSONArray frames = new JSONArray();
        for (int i = 0; i < driver.received.length(); i++) {
            JSONObject frame = driver.received.getJSONObject(i);
            if (!p.has("action") || frame.getString("action").equals(p.get("action"))) {
                frames.put(frame);
            }
        }
        return new JSONObject().put("code", 1).put("frames", frames);
    }

    private JSONObject withholdAck(Params p) throws JSONException, Refusal {
        Store.Driver driver = driver(p);
        driver.withholdNextAck = true;
        return new JSONObject().put("code", 1).put("withholdNextAcceptAck", true);
    }

    private JSONObject send(Params p) throws JSONException, Refusal {
        Store.Driver driver = driver(p);
        if (!gts.connected(driver.id)) {
            throw new Refusal(409, "driver " + driver.id + " is not connected to the GTS socket");
        }
        JSONObject frame;
        switch (p.get("frame")) {
            case "offer": frame = offer(driver, p); break;
            case "chat": frame = chat(driver, p); break;
            case "missed": frame = missed(driver, p); break;
            case "cancel": frame = cancel(driver, p); break;
            case "notice": frame = notice(driver, p); break;
            case "logout":
                frame = Gts.frame("geoserverNotifyDriverConnectionClosed", new JSONObject().put("user_id", driver.id).put("responseCode", 1));
                break;
            case "version": frame = version(driver, p); break;
            default: throw new Refusal(400, "frame must be offer, chat, missed, cancel, notice, logout or version");
        }
        if (!gts.send(driver.id, frame)) {
            throw new Refusal(409, "the link of driver " + driver.id + " dropped");
        }
        return new JSONObject().put("code", 1).put("frame", frame);
    }

    private JSONObject offer(Store.Driver driver, Params p) throws JSONException, Refusal {
        int kind = p.getInt("kind", 10);
        if (!OFFERS.containsKey(kind)) {
            throw new Refusal(400, "offer kind must be one of " + OFFERS.keySet());
        }
        JSONObject data = store.service(driver, kind, p.toJson());
        store.remember(driver, kind, data, "offered");
        driver.lastOfferedId = data.getJSONObject("service").getInt("id");
        return Gts.frame(OFFERS.get(kind), data);
    }

    private JSONObject chat(Store.Driver driver, Params p) throws JSONException, Refusal {
        if (!p.has("message")) {
            throw new Refusal(400, "chat needs a message");
        }
        int from = p.getInt("from", store.file.getInt("dispatchUserId"));
        if (p.get("from").equals("passenger")) {
            from = known(driver, driver.currentServiceId).getJSONObject("document").getJSONObject("passenger").getInt("id");
        }
        driver.chat.put(new JSONObject().put("from", from).put("message", p.get("message")).put("at", Store.now()));
        return Gts.frame("geoserverChatMessage", new JSONObject().put("message", p.get("message")).put("user_id", from));
    }

    /** 202: the service whose acceptance went unacknowledged (or the one given) becomes the driver's. */
    private JSONObject missed(Store.Driver driver, Params p) throws JSONException, Refusal {
        int fallback = driver.withheldServiceId != 0 ? driver.withheldServiceId : driver.lastOfferedId;
        JSONObject record = known(driver, p.getInt("service_id", fallback));
        record.put("status", "accepted");
        driver.currentServiceId = record.getInt("id");
        driver.withheldServiceId = 0;
        return Gts.frame("geoserverNotifyTaxiServiceAssignedMissed", record.getJSONObject("document"));
    }

    /** 70: the passenger cancelled the driver's current service (or the one given). */
    private JSONObject cancel(Store.Driver driver, Params p) throws JSONException, Refusal {
        JSONObject record = known(driver, p.getInt("service_id", driver.currentServiceId));
        int serviceId = record.getInt("id");
        record.put("status", "canceled-by-passenger");
        if (driver.currentServiceId == serviceId) {
            driver.currentServiceId = 0;
        }
        int passengerId = record.getJSONObject("document").getJSONObject("passenger").getInt("id");
        return Gts.frame("geoserverNotifyTaxiServiceCanceled", new JSONObject()
                .put("service_id", serviceId)
                .put("user_id", passengerId)
                .put("canceledAt", p.has("canceled_at") ? p.get("canceled_at") : Store.now()));
    }

    /**
     * The notices about a service: a service_id the driver already has sends its document
     * (135, the edit, rebuilds it from the parameters); otherwise a new service is built.
     */
    private JSONObject notice(Store.Driver driver, Params p) throws JSONException, Refusal {
        int kind = p.getInt("kind", 0);
        if (!NOTICES.containsKey(kind)) {
            throw new Refusal(400, "notice kind must be one of " + NOTICES.keySet());
        }
        JSONObject record = driver.services.get(p.getInt("service_id", 0));
        if (record == null || kind == 135) {
            String status = record == null ? "notified" : record.getString("status");
            record = store.remember(driver, kind, store.service(driver, kind, p.toJson()), status);
        }
        if (kind == 111 || kind == 131 || kind == 135) {
            record.put("status", "scheduled");
        } else if (kind == 133) {
            record.put("status", "canceled");
        }
        return Gts.frame(NOTICES.get(kind), record.getJSONObject("document"));
    }

    /** 201: a newer app; from now on sign-in with an older version code answers 5. */
    private JSONObject version(Store.Driver driver, Params p) throws JSONException {
        store.currentVersionCode = p.getInt("new_version_code", store.currentVersionCode + 1);
        store.currentVersionName = p.has("new_version_name") ? p.get("new_version_name") : "build " + store.currentVersionCode;
        return Gts.frame("geoserverNotifyAppNewVersion", new JSONObject()
                .put("user_id", driver.id)
                .put("new_version_code", store.currentVersionCode)
                .put("new_version_name", store.currentVersionName));
    }

    private static JSONObject known(Store.Driver driver, int serviceId) throws Refusal {
        JSONObject record = driver.services.get(serviceId);
        if (record == null) {
            throw new Refusal(404, "driver " + driver.id + " has no service " + serviceId);
        }
        return record;
    }
}
