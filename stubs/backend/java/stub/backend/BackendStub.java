/*
 * Stand-in for the app's backend server (ServiceFactory names a host that cannot be reached here).
 * A small HTTP server on 127.0.0.1 that answers the 32 routes of Service/WebService.java under
 * /v1/ from in-memory data (see Store), and serves stored files under /v1/Files/{id}/{name}.
 * Point the app at it with the JVM system property biyab.baseUrl=http://127.0.0.1:<port>/v1/.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stub.backend.Http.Req;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Logger;

public final class BackendStub {

    /** The system property ServiceFactory reads its base URL from. */
    public static final String BASE_URL_PROPERTY = "biyab.baseUrl";
    public static final int DEFAULT_PORT = 8080;

    private static final Logger LOG = Logger.getLogger("stub.backend");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final class Route {
        final String method;
        final String[] pattern;
        final Function<Req, JsonObject> handler;

        Route(String method, String pattern, Function<Req, JsonObject> handler) {
            this.method = method;
            this.pattern = pattern.split("/", -1);
            this.handler = handler;
        }

        /** True if the path fits the pattern; fills the {name} values into r.path. */
        boolean matches(List<String> segs, Req r) {
            if (segs.size() != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++)
                if (!pattern[i].startsWith("{") && !pattern[i].equals(segs.get(i))) return false;
            if (r != null) for (int i = 0; i < pattern.length; i++)
                if (pattern[i].startsWith("{")) r.path.put(pattern[i].substring(1, pattern[i].length() - 1), segs.get(i));
            return true;
        }
    }

    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;
    private String previousProperty;
    private boolean setProperty;

    private BackendStub(Store store) {
        this.store = store;
        Store s = store;
        // literal paths first, so Collections/Nearby and Collections/RequestCollections/{pelak} win
        route("POST", "Users/{phone}/RequestRegisterUser", s::requestCode);
        route("POST", "Users/{phone}/RegisterUser", s::register);
        route("PATCH", "Users/{user_code}/ChangePassword", s::changePassword);
        route("GET", "Apps/CheckUpdate", s::checkUpdate);
        route("GET", "Apps/ChangeLog", s::changeLog);
        route("GET", "Apps/About", s::about);
        route("POST", "Apps/Pps", s::feedback);
        route("GET", "Locations", s::locations);
        route("GET", "Categories", s::categories);
        route("GET", "DataValues", s::dataValues);
        route("GET", "Users/{user_code}/Slides", s::slides);
        route("GET", "Collections/Nearby", s::nearby);
        route("PUT", "Collections/RequestCollections/{pelak}", s::editPlace);
        route("GET", "Collections/{pelak}/InfoBiyab", s::info);
        route("GET", "Collections/{pelak}/Pps", s::comments);
        route("POST", "Collections/{pelak}/Pps", s::sendComment);
        route("POST", "Collections/{pelak}/Rate", s::rate);
        route("POST", "Collections/{pelak}/Suggestion", s::suggestion);
        route("POST", "Collections", s::createPlace);
        route("POST", "Collections/{pelak}/Address", s::address);
        route("POST", "Collections/{pelak}/Contact", s::addContact);
        route("POST", "Collections/{pelak}/RequestUploads", s::uploadPlaceFile);
        route("POST", "Collections/{pelak}/RequestOwnership", s::ownership);
        route("PUT", "Collections/{pelak}/RequestAddress/{address_id}", s::editAddress);
        route("DELETE", "Collections/{pelak}/Contact/{contact_id}", s::deleteContact);
        route("DELETE", "Collections/{pelak}/RequestUploads/{attachmentFilesID}", s::deleteFile);
        route("PATCH", "Users/{user_code}/EditProfile", s::editProfile);
        route("PATCH", "Users/{user_code}/EditFavoriteCategories", s::editFavorites);
        route("PATCH", "Users/{user_code}/ChangeLocation", s::changeLocation);
        route("POST", "Users/{user_code}/Uploads", s::uploadAvatar);
        route("GET", "Users/{user_code}/MyCollections", s::myCollections);
        route("GET", "Users/{user_code}/Pps", s::myComments);
    }

    private void route(String method, String pattern, Function<Req, JsonObject> handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** Starts a stand-in with the seeded data on 127.0.0.1:port (0 picks a free port). */
    public static BackendStub start(int port) throws IOException {
        return start(port, Store.seeded());
    }

    public static BackendStub start(int port, Store store) throws IOException {
        BackendStub stub = new BackendStub(store);
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        stub.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.pool);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        store.base = stub.baseUrl();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:<port>/v1/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1/";
    }

    /** Sets biyab.baseUrl to this server (until stop()), so the app's ServiceFactory calls it. */
    public BackendStub useAsAppBackend() {
        if (!setProperty) previousProperty = System.getProperty(BASE_URL_PROPERTY);
        setProperty = true;
        System.setProperty(BASE_URL_PROPERTY, baseUrl());
        return this;
    }

    public Store store() {
        return store;
    }

    /** The text of the last SMS "sent" to the phone, or null. */
    public String lastSms(String phone) {
        return store.lastSms(phone);
    }

    /** The login code of the last SMS sent to the phone (its digits), or null. */
    public String lastSmsCode(String phone) {
        String text = store.lastSms(phone);
        return text == null ? null : text.replaceAll("\\D", "");
    }

    public void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        if (setProperty) {
            if (previousProperty == null) System.clearProperty(BASE_URL_PROPERTY);
            else System.setProperty(BASE_URL_PROPERTY, previousProperty);
            setProperty = false;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = Http.parse(ex);
            if (r == null) {
                json(ex, 404, Store.fail("not_found", "Not found"));
                return;
            }
            if (r.method.equals("GET") && r.segs.size() == 3 && r.segs.get(0).equals("Files")) {
                Store.StoredFile f = store.file(r.segs.get(1));
                if (f == null) json(ex, 404, Store.fail("not_found", "No such file"));
                else send(ex, 200, f.contentType, f.bytes);
                return;
            }
            boolean pathKnown = false;
            for (Route route : routes) {
                if (!route.matches(r.segs, null)) continue;
                pathKnown = true;
                if (!route.method.equals(r.method)) continue;
                route.matches(r.segs, r);
                JsonObject answer = route.handler.apply(r);
                LOG.fine(r.method + " " + String.join("/", r.segs) + " -> " + answer.get("state").getAsString());
                json(ex, 200, answer);
                return;
            }
            json(ex, pathKnown ? 405 : 404, Store.fail("not_found", pathKnown ? "Method not allowed" : "Not found"));
        } catch (RuntimeException e) {
            LOG.warning("backend stand-in failed on " + ex.getRequestURI() + ": " + e);
            json(ex, 500, Store.fail("error", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in by itself: args[0] is the port (default 8080, 0 for a free one). */
    public static void main(String[] args) throws IOException {
        final BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Backend stand-in listening at " + stub.baseUrl());
        System.out.println("Point the app at it with -D" + BASE_URL_PROPERTY + "=" + stub.baseUrl());
    }
}
