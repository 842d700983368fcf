/*
 * Stand-in for the company's dispatch server (HTTP API + GTS socket), which can't be had here.
 *
 * One JVM serves
 *   - HTTP on 127.0.0.1:80: the app's API under /index.php/mobile/index/..., the server root "/",
 *     the Directions request GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng
 *     (a computed route), and the operator interface under /operator/;
 *   - the GTS socket on 127.0.0.1:60245 (AppSettings.SERVER_GTS_PORT), writeUTF frames
 *     {"action": ..., "data": {...}}.
 * The app reaches both by name through stubs/hosts (dispatch.example, maps.googleapis.com).
 * Its drivers come from stubs/dispatch/drivers.json (or -Ddispatch.data=<file>, or the first
 * argument of main); what they do is kept in memory until the next reset.
 *
 * Run:   java -cp <classes>:<android-all jar, for org.json> dispatch.DispatchServer [drivers.json]
 * Tests: DispatchServer.startIfNotRunning(), then POST /operator/reset so each test starts clean.
 *
 * GTS socket: every message of the app is kept (see /operator/sent) and the ones it waits on are
 * answered at once: mobileLogInAck -> geoserverLogIn; mobilePositionReport -> geoserverPositionReportAck;
 * mobileGpsStatus -> geoserverGpsStatusAck; mobileVehicleStatus -> geoserverVehicleStatusAck
 * {availabilityCode: the state sent}; mobileChatMessage -> geoserverChatMessageAck;
 * mobileNotifyVehicleAlert -> geoserverNotifyVehicleAlertAck {alert_id, user_id}; arrival, picked up,
 * finish and cancel -> their ...Ack {responseCode: 1}; each acceptance of an offer -> its ...Ack
 * {service_id, user_id}. A link idle for 30 s gets a geoserverLogIn frame (the app drops a link
 * that stays silent for 70 s).
 *
 * Operator interface: HTTP under /operator/, GET or POST, parameters in the query string or a
 * form body, JSON replies {"code": 1, ...}; a refusal is {"code": 0, "error": ...} with status
 * 400 (bad parameter), 404 (unknown driver or service) or 409 (driver not connected).
 *
 *   POST /operator/reset                      drivers and state back to the data file; every socket link is closed
 *   GET  /operator/drivers[?user_id=N]        each driver's state: termsAccepted, loggedIn, imei, vehicle, connected,
 *                                             socketLoggedIn, vehicleState, gpsStatus, position, currentServiceId,
 *                                             services (id, kind, status, finish data), trips, chat, alerts,
 *                                             payments, ratings, passengerMessages
 *   GET  /operator/sent?user_id=N[&action=A]  the frames received from that driver, in order: {at, action, data}
 *   POST /operator/withhold-ack?user_id=N     the driver's next acceptance gets no acknowledgement
 *                                             (the app then waits in vain; recover it with frame=missed)
 *   POST /operator/send?user_id=N&frame=F&... sends one frame to that connected driver; the reply holds it.
 *     frame=offer    kind=10|401|421|137|500|510 (default 10): taxi service, offer to all, scheduled offer,
 *                    scheduled candidacy, airport candidacy, airport service. Optional service parameters:
 *                    service_id (default a new id), passenger_id (one of the data file's passengers), name,
 *                    lastname, phone, passenger_type (cliente|cuenta), applicant, expedient, client_plate,
 *                    origin=lat,lng (default near the driver's last position; airport kinds: the airport),
 *                    origin_address, origin_complement, destination=lat,lng, destination_address,
 *                    destination_complement, payment=1 cash|2 voucher|3 electronic|7|9 (default 1),
 *                    timeout (seconds), in_minutes (scheduled kinds, default 60), tariff_id (one of the
 *                    data file's tariffs), tip, observations, source (default origen-servicio-app-usuario),
 *                    voucher_password, airport, terminal, gate, flight
 *     frame=chat     message=...; from=<sender id> (default the data file's dispatchUserId) or
 *                    from=passenger (the passenger of the driver's current service)             -> frame 5
 *     frame=missed   service_id (default the service whose ack was withheld, else the last offered) -> 202
 *     frame=cancel   service_id (default the driver's current service), canceled_at             -> frame 70
 *     frame=notice   kind=24|111|131|133|135|544|545|546|547; a service_id the driver already has
 *                    (e.g. a scheduled service of the data file) sends that service, otherwise a new
 *                    one is built from the offer parameters (135, the edit, always rebuilds it)
 *     frame=logout   dispatch closes the driver's session                                      -> frame 200
 *     frame=version  new_version_code (default current + 1), new_version_name; from then on a
 *                    sign-in with an older app_version_code answers 5                            -> frame 201
 *
 *   Example: curl -d user_id=1 -d frame=offer -d name=Ana -d payment=2 http://localhost/operator/send
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class DispatchServer {

    static final int HTTP_PORT = 80;
    static final int GTS_PORT = 60245;
    private static final String API = "/index.php/mobile/index/";
    private static final String PICTURE = API + "rUserPicture/";

    private static DispatchServer running;

    private final Store store;
    private final MobileApi api;
    private final Gts gts;
    private final Operator operator;
    private final boolean verbose;

    private DispatchServer(String dataPath, boolean verbose) throws IOException, JSONException {
        this.verbose = verbose;
        store = new Store(dataPath);
        store.load();
        api = new MobileApi(store);
        gts = new Gts(store, verbose);
        operator = new Operator(store, gts);
    }

    public static void main(String[] args) throws Exception {
        String dataPath = args.length > 0 ? args[0] : dataPath();
        DispatchServer server = new DispatchServer(dataPath, true);
        server.start();
        System.out.println("Dispatch stand-in: HTTP on 127.0.0.1:" + HTTP_PORT + " (API, /operator/, /maps/api/directions/json), "
                + "GTS socket on 127.0.0.1:" + GTS_PORT + ", " + server.store.drivers.size() + " drivers from " + dataPath);
        new CountDownLatch(1).await();
    }

    /**
     * Starts both listeners in daemon threads of this JVM, once. When another process already
     * holds the ports (a stand-in started by hand), it returns quietly and that one serves.
     */
    public static synchronized void startIfNotRunning() {
        if (running != null) {
            return;
        }
        try {
            DispatchServer server = new DispatchServer(dataPath(), false);
            server.start();
            running = server;
        } catch (BindException e) {
            // The ports are taken: another stand-in is serving.
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The dispatch stand-in could not start: " + e, e);
        }
    }

    private static String dataPath() {
        return System.getProperty("dispatch.data", "stubs/dispatch/drivers.json");
    }

    private void start() throws IOException {
        final IOException[] failure = new IOException[1];
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listen();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        }, "dispatch-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void listen() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket socket = new ServerSocket(GTS_PORT, 50, loopback);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "dispatch-http");
                thread.setDaemon(true);
                return thread;
            }
        }));
        http.start();
        gts.start(socket);
    }

    private void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Params p = Params.of(exchange);
            if (verbose) {
                System.out.println("[http] " + exchange.getRequestMethod() + " " + path);
            }
            if (path.equals("/")) {
                int connected = 0;
                synchronized (store) {
                    for (Store.Driver driver : store.drivers.values()) {
                        connected += driver.connected ? 1 : 0;
                    }
                    send(exchange, 200, new JSONObject().put("code", 1).put("drivers", store.drivers.size()).put("connected", connected));
                }
            } else if (path.startsWith(PICTURE)) {
                byte[] png = api.picture(path.substring(PICTURE.length()));
                if (png == null) {
                    send(exchange, 404, refusal("no such driver"));
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else if (path.startsWith(API)) {
                JSONObject reply = api.handle(path.substring(API.length()), p);
                send(exchange, reply == null ? 404 : 200, reply == null ? refusal("no endpoint " + path) : reply);
            } else if (path.equals("/maps/api/directions/json")) {
                send(exchange, 200, Directions.route(p.get("origin"), p.get("destination")));
            } else if (path.startsWith("/operator/")) {
                try {
                    send(exchange, 200, operator.handle(path.substring("/operator/".length()), p));
                } catch (Operator.Refusal refusal) {
                    send(exchange, refusal.status, refusal(refusal.getMessage()));
                }
            } else {
                send(exchange, 404, refusal("nothing at " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, refusal(String.valueOf(e)));
            } catch (Exception ignored) {
                // the reply was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private static JSONObject refusal(String error) throws JSONException {
        return new JSONObject().put("code", 0).put("error", error);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
