// Stand-in for the company's dispatch server (HTTP API + GTS socket), which can't be had here.
// Gts: the TCP link the app's SocketService keeps open. Frames are writeUTF / readUTF texts of
// {"action": ..., "data": {...}}. Each driver is known by data.user_id; every message is kept,
// and the ones the app waits on are acknowledged at once.
package dispatch;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

final class Gts {

    /** Acceptances: the message, its acknowledgement, and what the service becomes. */
    private static final String[][] ACCEPTS = {
            {"mobileAcceptTaxiServiceSolicitude", "geoserverAcceptTaxiServiceSolicitudeAck", "accepted"},
            {"mobileTaxiServiceOfferSolicitudeAccept", "geoserverTaxiServiceOfferSolicitudeAcceptAck", "accepted"},
            {"mobileAcceptAirportServiceSolicitude", "geoserverAcceptAirportServiceSolicitudeAck", "accepted"},
            {"mobileTaxiServiceScheduledOfferSolicitudeAccept", "geoserverTaxiServiceScheduledOfferSolicitudeAcceptAck", "scheduled"},
            {"mobileAcceptTaxiServiceScheduledCandidateSolicitude", "geoserverAcceptTaxiServiceScheduledCandidateSolicitudeAck", "candidate"},
            {"mobileAcceptAirportServiceCandidateSolicitude", "geoserverAcceptAirportServiceCandidateSolicitudeAck", "candidate"},
    };
    /** Steps of a ride: the message, its acknowledgement ({responseCode: 1}), the new status. */
    private static final String[][] RIDE_STEPS = {
            {"mobileNotifyTaxiServiceDriverArrival", "geoserverNotifyTaxiServiceDriverArrivalAck", "arrived"},
            {"mobileNotifyTaxiServicePassengerPickedUp", "geoserverNotifyTaxiServicePassengerPickedUpAck", "picked-up"},
            {"mobileFinishTaxiService", "geoserverFinishTaxiServiceAck", "finished"},
            {"mobileCancelTaxiService", "geoserverCancelTaxiServiceAck", "canceled"},
    };
    /** The app drops a link that has been silent for 70 s; an idle link gets a frame after this. */
    private static final long KEEP_ALIVE_MILLIS = 30000;

    /** One open link; the user is known from its first message. */
    final class Connection {
        final Socket socket;
        final DataOutputStream out;
        int userId;
        volatile long lastSent = System.currentTimeMillis();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(JSONObject frame) throws IOException {
            out.writeUTF(frame.toString());
            out.flush();
            lastSent = System.currentTimeMillis();
            log("-> " + userId + " " + frame.optString("action"));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Store store;
    private final boolean verbose;
    /** Guarded by store, like the drivers. */
    private final Map<Integer, Connection> byUser = new HashMap<Integer, Connection>();
    private final List<Connection> open = new ArrayList<Connection>();

    Gts(Store store, boolean verbose) {
        this.store = store;
        this.verbose = verbose;
    }

    static JSONObject frame(String action, JSONObject data) throws JSONException {
        return new JSONObject().put("action", action).put("data", data);
    }

    void start(final ServerSocket server) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Connection connection = new Connection(server.accept());
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(connection);
                            }
                        }, "gts-connection");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        log("accept failed: " + e);
                    }
                }
            }
        }, "gts-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        new Timer("gts-keep-alive", true).schedule(new TimerTask() {
            @Override
            public void run() {
                keepAlive();
            }
        }, 10000, 10000);
    }

    /** Sends a frame to a driver's open link; false when the driver is not connected. */
    boolean send(int userId, JSONObject frame) {
        Connection connection;
        synchronized (store) {
            connection = byUser.get(userId);
        }
        if (connection == null) {
            return false;
        }
        try {
            connection.send(frame);
            return true;
        } catch (IOException e) {
            connection.close();
            return false;
        }
    }

    boolean connected(int userId) {
        synchronized (store) {
            return byUser.containsKey(userId);
        }
    }

    /** Closes every link (the operator reset); the app reconnects on its own. */
    void closeAll() {
        List<Connection> all;
        synchronized (store) {
            all = new ArrayList<Connection>(open);
            byUser.clear();
        }
        for (Connection connection : all) {
            connection.close();
        }
    }

    private void serve(Connection connection) {
        synchronized (store) {
            open.add(connection);
        }
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                String text = in.readUTF();
                JSONObject reply = receive(connection, text);
                if (reply != null) {
                    connection.send(reply);
                }
            }
        } catch (IOException | JSONException e) {
            log("link of user " + connection.userId + " closed: " + e);
        } finally {
            connection.close();
            synchronized (store) {
                open.remove(connection);
                if (byUser.get(connection.userId) == connection) {
                    byUser.remove(connection.userId);
                    Store.Driver driver = store.byId(connection.userId);
                    if (driver != null) {
                        driver.connected = false;
                        driver.socketLoggedIn = false;
                    }
                }
            }
        }
    }

    /** Keeps one message and returns the answer to send back, or null. */
    private JSONObject receive(Connection connection, String text) throws JSONException {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            log("not a JSON frame: " + text);
            return null;
        }
        String action = message.optString("action");
        JSONObject data = message.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        synchronized (store) {
            Store.Driver driver = store.byId(data.optInt("user_id", 0));
            log("<- " + data.optInt("user_id", 0) + " " + action);
            if (driver == null) {
                return null;
            }
            // Frames to the driver go to the link of its latest socket login (an older link of
            // the same driver stays open and answered, but no longer receives them).
            connection.userId = driver.id;
            if (action.equals("mobileLogInAck") || !byUser.containsKey(driver.id)) {
                byUser.put(driver.id, connection);
            }
            driver.connected = true;
            driver.received.put(new JSONObject().put("at", Store.now()).put("action", action).put("data", data));
            return react(driver, action, data);
        }
    }

    private JSONObject react(Store.Driver driver, String action, JSONObject data) throws JSONException {
        int serviceId = data.optInt("service_id", 0);
        double latitude = data.optDouble("latitude", 0);
        double longitude = data.optDouble("longitude", 0);
        if (latitude != 0 && longitude != 0) {
            driver.position = new JSONObject().put("latitude", latitude).put("longitude", longitude)
                    .put("speed", data.optDouble("speed", 0)).put("at", data.optString("date", Store.now()));
        }
        JSONObject userOnly = new JSONObject().put("user_id", driver.id);
        switch (action) {
            case "mobileLogInAck":
                driver.socketLoggedIn = true;
                return frame("geoserverLogIn", userOnly.put("responseCode", 1));
            case "mobilePositionReport":
                driver.vehicleState = data.optInt("vehicle_status_code", driver.vehicleState);
                return frame("geoserverPositionReportAck", userOnly.put("responseCode", 1));
            case "mobileGpsStatus":
                driver.gpsStatus = data.optInt("gps_status", 0);
                return frame("geoserverGpsStatusAck", userOnly.put("gps_status", driver.gpsStatus).put("responseCode", 1));
            case "mobileVehicleStatus":
                driver.vehicleState = data.optInt("vehicle_status_code", driver.vehicleState);
                return frame("geoserverVehicleStatusAck", userOnly.put("availabilityCode", driver.vehicleState));
            case "mobileChatMessage":
                driver.chat.put(new JSONObject().put("from", driver.id).put("message", data.optString("message")).put("at", Store.now()));
                return frame("geoserverChatMessageAck", userOnly.put("responseCode", 1));
            case "mobileNotifyVehicleAlert":
                int alertId = data.optInt("alert_id", 0);
                driver.alerts.put(new JSONObject().put("alert_id", alertId).put("position", driver.position).put("at", Store.now()));
                return frame("geoserverNotifyVehicleAlertAck", new JSONObject().put("alert_id", alertId).put("user_id", driver.id));
            case "mobileStartScheduledTaxiServiceNow":
                setStatus(driver, serviceId, "start-requested");
                return null;
            default:
                break;
        }
        for (String[] step : RIDE_STEPS) {
            if (step[0].equals(action)) {
                JSONObject record = setStatus(driver, serviceId, step[2]);
                if (record != null && action.equals("mobileFinishTaxiService")) {
                    record.put("finish", data);
                }
                if (driver.currentServiceId == serviceId && (step[2].equals("finished") || step[2].equals("canceled"))) {
                    driver.currentServiceId = 0;
                }
                return frame(step[1], new JSONObject().put("responseCode", 1).put("service_id", serviceId).put("user_id", driver.id));
            }
        }
        for (String[] accept : ACCEPTS) {
            if (accept[0].equals(action)) {
                setStatus(driver, serviceId, accept[2]);
                driver.acceptedCount++;
                if (accept[2].equals("accepted")) {
                    driver.currentServiceId = serviceId;
                }
                if (driver.withholdNextAck) {
                    // The operator asked to lose this acknowledgement (the app then keeps the id
                    // for the 202 recovery frame).
                    driver.withholdNextAck = false;
                    driver.withheldServiceId = serviceId;
                    return null;
                }
                return frame(accept[1], new JSONObject().put("service_id", serviceId).put("user_id", driver.id));
            }
        }
        if (action.contains("Decline")) {
            setStatus(driver, serviceId, "declined");
        } else if (action.contains("Timeout")) {
            setStatus(driver, serviceId, "timed-out");
        }
        return null;
    }

    private static JSONObject setStatus(Store.Driver driver, int serviceId, String status) throws JSONException {
        JSONObject record = driver.services.get(serviceId);
        if (record != null) {
            record.put("status", status);
        }
        return record;
    }

    private void keepAlive() {
        List<Connection> idle = new ArrayList<Connection>();
        synchronized (store) {
            for (Connection connection : open) {
                if (System.currentTimeMillis() - connection.lastSent >= KEEP_ALIVE_MILLIS) {
                    idle.add(connection);
                }
            }
        }
        for (Connection connection : idle) {
            try {
                connection.send(frame("geoserverLogIn", new JSONObject().put("user_id", connection.userId).put("responseCode", 1)));
            } catch (IOException | JSONException e) {
                connection.close();
            }
        }
    }

    private void log(String line) {
        if (verbose) {
            System.out.println("[gts] " + line);
        }
    }
}
