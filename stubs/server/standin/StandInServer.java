/*
 * STAND-IN for the platform and account servers, not the real services: a small program on the
 * JDK's HTTP server and Jackson 1.9 that answers the app's REST calls from the JSON data in
 * stubs/data (on the test class path under standin-data/), so the app can run here without them.
 * The platform is served at the root and the account's data API under /innovo/api.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts with {@code StandInServer.start(port)} (0 for an ephemeral port), each time on a fresh
 * copy of the data; {@link #port()} gives the port, {@link #stop()} ends it. {@link #main} runs it
 * standalone with the port as the first argument.
 */
public final class StandInServer {

    /** Answers one matched call: a JsonNode as JSON, a {@link Raw} as is, null as 204. */
    interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** An error, answered as the SDK's ResourceError: {statusCode, errorMessage}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A body that is not JSON (images, help pages). */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    static final String API = "/innovo/api";
    private static final String[] FILES = {"platform", "customers", "products", "orders", "misc"};
    private static final byte[] TOKEN_KEY = "stand-in token signing".getBytes(StandardCharsets.UTF_8);

    /** All data, one mutable tree per start: the data files' top-level keys merged. */
    final ObjectNode db = JSON.createObjectNode();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    /** Uploaded product images by product id. */
    final Map<String, Raw> images = new HashMap<>();
    private boolean verbose;
    private int nextId = 1000;

    private StandInServer(int port) throws IOException {
        for (String name : FILES) {
            db.putAll((ObjectNode) JSON.readTree(resource("standin-data/" + name + ".json")));
        }
        resolveDates(db);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        Platform.register(this);
        Account.register(this);
        Catalog.register(this);
        Groups.register(this);
        Sales.register(this);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL of the platform; the account data API is this plus /innovo/api. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.verbose = true;
        System.out.println("Stand-in platform and account server on " + server.baseUrl()
                + " (account data API under " + API + "); stop it with Ctrl-C");
        new CountDownLatch(1).await();
    }

    //# Routing

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean api, open;
        final Handler handler;

        Route(String method, String pattern, boolean api, boolean open, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.api = api;
            this.open = open;
            this.handler = handler;
        }

        boolean matches(Call c) {
            if (api != c.api || parts.length != c.segments.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].startsWith("{") && !parts[i].equalsIgnoreCase(c.segments[i])) return false;
            }
            return true;
        }
    }

    /** A platform call, served at the root. */
    void platform(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, false, true, h));
    }

    /** An account data call under /innovo/api; it needs a Bearer token unless open. */
    void api(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, true, false, h));
    }

    void apiOpen(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, true, true, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        Call c = null;
        try {
            c = new Call(this, ex);
            Route route = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                if (r.matches(c)) {
                    pathKnown = true;
                    if (r.method.equals(c.method)) {
                        route = r;
                        break;
                    }
                }
            }
            if (route == null) {
                throw pathKnown ? new Fail(405, c.method + " is not allowed on " + c.path)
                        : new Fail(404, "No such resource: " + c.path);
            }
            for (int i = 0; i < route.parts.length; i++) {
                if (route.parts[i].startsWith("{")) {
                    c.vars.put(route.parts[i].substring(1, route.parts[i].length() - 1), c.segments[i]);
                }
            }
            Object result;
            synchronized (this) {
                if (!route.open) c.user = authorize(ex.getRequestHeaders().getFirst("Authorization"));
                result = route.handler.handle(c);
            }
            if (result == null) {
                status = 204;
                out = null;
            } else if (result instanceof Raw) {
                type = ((Raw) result).type;
                out = ((Raw) result).bytes;
            } else {
                out = JSON.writeValueAsBytes(clean((JsonNode) result));
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.status, f.getMessage());
        } catch (JsonProcessingException e) {
            status = 400;
            out = error(400, "The request body is not valid JSON: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = error(500, "Stand-in server error: " + e);
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static byte[] error(int status, String message) throws IOException {
        ObjectNode e = obj();
        e.put("statusCode", status);
        e.put("errorMessage", message);
        return JSON.writeValueAsBytes(e);
    }

    /** One request: its method, path (without /innovo/api), query, body and signed-in user. */
    static final class Call {
        final StandInServer server;
        final String method, path;
        final String[] segments;
        final boolean api;
        final Map<String, String> query;
        final Map<String, String> vars = new HashMap<>();
        final byte[] body;
        final String contentType;
        /** The user of the Bearer token (account API calls). */
        ObjectNode user;

        Call(StandInServer server, HttpExchange ex) throws IOException {
            this.server = server;
            method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
            api = p.equals(API) || p.startsWith(API + "/");
            path = api ? p.substring(API.length()) : p;
            segments = path.length() <= 1 ? new String[]{""} : path.substring(1).split("/");
            query = parseForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        }

        String var(String name) {
            return vars.get(name);
        }

        /** A query parameter, null when absent or blank. */
        String q(String name) {
            String v = query.get(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        int qInt(String name, int otherwise) {
            String v = q(name);
            try {
                return v == null ? otherwise : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "The parameter " + name + " must be a number: " + v);
            }
        }

        /** The JSON body as an object. */
        ObjectNode json() throws IOException {
            JsonNode n = body.length == 0 ? null : JSON.readTree(new String(body, StandardCharsets.UTF_8));
            if (n == null || !n.isObject()) throw new Fail(400, "A JSON object body is required");
            return (ObjectNode) n;
        }

        Map<String, String> form() {
            return parseForm(new String(body, StandardCharsets.UTF_8));
        }

        /** Whether the signed-in user is a customer (ERP user type 1) rather than staff. */
        boolean isCustomer() {
            return i(user, "userType") == 1;
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    //# Tokens: signed, so they hold across restarts of the stand-in

    static String issueToken(String erpUsername) {
        String alias = erpUsername.toLowerCase();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(alias.getBytes(StandardCharsets.UTF_8))
                + "." + sign(alias);
    }

    private ObjectNode authorize(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            throw new Fail(401, "Authorization required: sign in again");
        }
        String token = header.substring(7).trim();
        int dot = token.indexOf('.');
        String alias = null;
        try {
            if (dot > 0) alias = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            alias = null;
        }
        ObjectNode user = alias == null || !sign(alias).equals(token.substring(dot + 1)) ? null : erpUser(alias);
        if (user == null) throw new Fail(401, "The session token is not valid: sign in again");
        return user;
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    //# Data look-ups

    ArrayNode list(String name) {
        JsonNode n = db.get(name);
        if (n == null) {
            n = db.putArray(name);
        }
        return (ArrayNode) n;
    }

    ObjectNode find(String list, String field, String value) {
        if (value == null) return null;
        for (ObjectNode o : objects(list(list))) {
            if (value.equalsIgnoreCase(s(o, field))) return o;
        }
        return null;
    }

    /** The user whose ERP alias (or ERP identity) this is. */
    ObjectNode erpUser(String alias) {
        for (ObjectNode u : objects(list("users"))) {
            if (alias.equalsIgnoreCase(s(u.path("erp"), "username")) || alias.equalsIgnoreCase(s(u.path("erp"), "userId"))) {
                return u;
            }
        }
        return null;
    }

    ObjectNode customer(String id) {
        ObjectNode c = find("customers", "customerId", id);
        if (c == null) throw new Fail(404, "No customer " + id);
        return c;
    }

    ObjectNode product(String id) {
        ObjectNode p = find("products", "productId", id);
        if (p == null) throw new Fail(404, "Product " + id + " was not found");
        return p;
    }

    /** The ship-to customers the user may act for: a customer user's own, or a salesperson's. */
    List<ObjectNode> customersOf(ObjectNode user) {
        List<ObjectNode> out = new ArrayList<>();
        JsonNode erp = user.path("erp");
        for (ObjectNode c : objects(list("customers"))) {
            if (b(c, "_billToOnly")) continue;
            if (i(user, "userType") == 1 ? contains(erp.path("customers"), s(c, "customerId"))
                    : s(erp, "userId") != null && s(erp, "userId").equals(s(c, "_salesperson"))) {
                out.add(c);
            }
        }
        return out;
    }

    /** A ship-to the caller may act for; 404 when unknown, 403 when it is someone else's. */
    ObjectNode shipTo(Call c, String id) {
        if (id == null) throw new Fail(400, "A customer is required");
        ObjectNode cust = customer(id);
        if (!customersOf(c.user).contains(cust)) {
            throw new Fail(403, "You are not authorized for customer " + id);
        }
        return cust;
    }

    /** A User setting of the user: their own, else the account's default. */
    JsonNode setting(ObjectNode user, String key) {
        JsonNode v = user.path("settings").get(key);
        return v != null ? v : db.path("userDefaults").path(key);
    }

    /** The bill-to account of a ship-to (itself when it has none). */
    ObjectNode billTo(ObjectNode shipTo) {
        String id = s(shipTo, "_billTo");
        return id == null ? shipTo : customer(id);
    }

    String nextId(String prefix) {
        return prefix + (++nextId);
    }

    //# JSON helpers

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return JSON.createArrayNode();
    }

    static ObjectNode wrap(String key, JsonNode items) {
        ObjectNode o = obj();
        o.put(key, items);
        return o;
    }

    static List<ObjectNode> objects(JsonNode array) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode n : array) {
            if (n.isObject()) out.add((ObjectNode) n);
        }
        return out;
    }

    static ArrayNode toArray(List<? extends JsonNode> nodes) {
        ArrayNode a = arr();
        for (JsonNode n : nodes) a.add(n);
        return a;
    }

    /** Whether a field is there and not null. */
    static boolean has(JsonNode n, String field) {
        return n.get(field) != null && !n.get(field).isNull();
    }

    static String s(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    static double d(JsonNode n, String field) {
        return n == null ? 0 : n.path(field).asDouble();
    }

    static int i(JsonNode n, String field) {
        return n == null ? 0 : n.path(field).asInt();
    }

    static boolean b(JsonNode n, String field) {
        return n != null && n.path(field).asBoolean();
    }

    /** Removes an element (the same object, not an equal one) from an array. */
    static void remove(ArrayNode array, JsonNode element) {
        for (int k = array.size() - 1; k >= 0; k--) {
            if (array.get(k) == element) array.remove(k);
        }
    }

    static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) {
            if (n.asText().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    /** A deep copy, for answers built from stored objects. */
    static ObjectNode copy(JsonNode n) {
        try {
            return (ObjectNode) JSON.readTree(JSON.writeValueAsString(n));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy without the stand-in's own "_" fields (all but "_id"), as answers go out. */
    static JsonNode clean(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = obj();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!e.getKey().startsWith("_") || e.getKey().equals("_id")) o.put(e.getKey(), clean(e.getValue()));
            }
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = arr();
            for (JsonNode e : n) a.add(clean(e));
            return a;
        }
        return n;
    }

    //# Dates: stored and answered as epoch milliseconds (Jackson's default for java.util.Date)

    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?");
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
            "MM/dd/yyyy", "MM/dd/yy", "yyyyMMdd", "MMM d, yyyy"};

    /** Turns each date field of the data ("yyyy-MM-dd", or "today-12" relative to the start). */
    private static void resolveDates(JsonNode n) {
        if (n.isArray()) {
            for (JsonNode e : n) resolveDates(e);
        } else if (n.isObject()) {
            ObjectNode o = (ObjectNode) n;
            for (String key : iterable(o.getFieldNames())) {
                JsonNode v = o.get(key);
                if (v.isTextual() && (key.endsWith("Date") || key.equals("date"))) {
                    o.put(key, parseDate(v.asText()));
                } else {
                    resolveDates(v);
                }
            }
        }
    }

    static <T> List<T> iterable(Iterator<T> it) {
        List<T> out = new ArrayList<>();
        it.forEachRemaining(out::add);
        return out;
    }

    /** Parses a date as the data or the app's DateFormatter writes it; null for null. */
    static Long parseDate(String text) {
        if (isBlank(text)) return null;
        Matcher m = RELATIVE.matcher(text.trim());
        if (m.matches()) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (m.group(1) != null) cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
            return cal.getTimeInMillis();
        }
        if (text.matches("\\d{10,}")) return Long.parseLong(text);
        for (String f : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(f);
            format.setLenient(false);
            try {
                Date date = format.parse(text.trim());
                // A plain date counts from noon, so the day holds in nearby time zones.
                return f.contains("HH") ? date.getTime() : date.getTime() + 12 * 3600_000L;
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new Fail(400, "Not a date: " + text);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long days(long millis) {
        return millis / 86_400_000L;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("Stand-in data missing from the class path: " + name);
            return in.readAllBytes();
        }
    }
}
