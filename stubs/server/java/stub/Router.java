// Stands in for: the request routing of the app's back end (the api.*.example hosts and
// api.cloudinary.com). Routes are keyed by method + path pattern; the host is ignored, so every
// example host reaches the same routes. Each area adds its routes in its own XxxApi.register(Router, Store).
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Method + path pattern to handler. A pattern is a path whose segments are literal, {@code {name}}
 * (one segment) or a last {@code {name*}} (the rest of the path). Handlers run one at a time, holding
 * the store's lock, so a handler sees and leaves the store consistent.
 */
public final class Router {

    /** A route's work: a request in, a response out. */
    public interface Handler {
        Response handle(Request req) throws Exception;
    }

    /** A protected route's work: the request and the account of its valid x-access-token. */
    public interface AuthedHandler {
        Response handle(Request req, JsonObject account) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method.toUpperCase(Locale.ROOT);
            this.segments = split(pattern);
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) && !("HEAD".equals(method) && "GET".equals(this.method))) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("*}")) {
                    if (i != segments.length - 1 || path.length < i) {
                        return null;
                    }
                    params.put(s.substring(1, s.length() - 2), String.join("/", java.util.Arrays.copyOfRange(path, i, path.length)));
                    return params;
                }
                if (i >= path.length) {
                    return null;
                }
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return path.length == segments.length ? params : null;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store store;

    Router(Store store) {
        this.store = store;
    }

    /** Adds an open route (no token needed), e.g. add("POST", "/v2/login", ...). */
    public synchronized void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /**
     * Adds a protected route: without a valid x-access-token header the handler does not run and the
     * answer is {@link Response#expiredToken()}.
     */
    public void authed(String method, String pattern, AuthedHandler handler) {
        add(method, pattern, req -> {
            JsonObject account = store.accountForToken(req.header("x-access-token"));
            return account == null ? Response.expiredToken() : handler.handle(req, account);
        });
    }

    /** Finds the route and runs it; an unknown route gets HTTP 404 (and a line on stderr). */
    Response dispatch(Request req) throws Exception {
        String[] path = split(req.path);
        List<Route> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(routes);
        }
        for (Route route : snapshot) {
            Map<String, String> params = route.match(req.method, path);
            if (params != null) {
                req.pathParams.putAll(params);
                synchronized (store) {
                    return route.handler.handle(req);
                }
            }
        }
        System.err.println("stub: no route for " + req.method + " " + req.host + req.path);
        return Response.status(404, Response.message(404, "stub: no route for " + req.method + " " + req.path));
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    /** One HTTP request, with helpers for the ways the app sends values (JSON, form, query, path). */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final byte[] body;
        final Map<String, String> pathParams = new HashMap<>();
        private final Map<String, List<String>> headers;
        private final Map<String, String> query;
        private JsonObject json;
        private Map<String, String> form;

        Request(String method, String host, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
            this.method = method.toUpperCase(Locale.ROOT);
            this.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            this.path = path;
            this.headers = new HashMap<>();
            headers.forEach((k, v) -> this.headers.put(k.toLowerCase(Locale.ROOT), v));
            this.query = decodeForm(rawQuery);
            this.body = body;
        }

        /** First value of a header (case-insensitive name), or null. */
        public String header(String name) {
            List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** A {name} segment of the route's pattern. */
        public String pathParam(String name) {
            return pathParams.get(name);
        }

        /** A query parameter, or null. */
        public String query(String name) {
            return query.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (an empty one when it is not JSON). */
        public JsonObject json() {
            if (json == null) {
                json = new JsonObject();
                String text = text().trim();
                if (text.startsWith("{")) {
                    try {
                        json = JsonParser.parseString(text).getAsJsonObject();
                    } catch (RuntimeException e) {
                        System.err.println("stub: bad JSON body for " + path + ": " + e);
                    }
                }
            }
            return json;
        }

        /** The body as application/x-www-form-urlencoded fields (empty for a JSON or multipart body). */
        public Map<String, String> form() {
            if (form == null) {
                String type = header("Content-Type");
                boolean other = type != null && (type.contains("json") || type.startsWith("multipart/"));
                form = other || text().trim().startsWith("{") ? Collections.emptyMap() : decodeForm(text());
            }
            return form;
        }

        /** A value from the JSON body, else the form body, else the query; null when absent or JSON null. */
        public String field(String name) {
            JsonElement e = json().get(name);
            if (e != null && !e.isJsonNull()) {
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            String v = form().get(name);
            return v != null ? v : query(name);
        }

        static Map<String, String> decodeForm(String text) {
            Map<String, String> map = new LinkedHashMap<>();
            if (text == null) {
                return map;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } else if (!pair.isEmpty()) {
                    map.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
                }
            }
            return map;
        }
    }

    /** One HTTP response. The app's convention: HTTP 200, and "code" in the JSON body decides. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        private Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** HTTP 200 with this JSON. */
        public static Response json(JsonElement body) {
            return status(200, body);
        }

        /** HTTP 200 with {"code":200,"message":message,"data":data}. */
        public static Response ok(String message, JsonElement data) {
            JsonObject out = message(200, message);
            out.add("data", data);
            return json(out);
        }

        /** HTTP 200 with {"code":code,"message":message}. */
        public static Response json(int code, String message) {
            return json(message(code, message));
        }

        /** Any HTTP status with this JSON. */
        public static Response status(int status, JsonElement body) {
            return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Raw bytes, e.g. a stored file. */
        public static Response bytes(String contentType, byte[] body) {
            return new Response(200, contentType, body);
        }

        /** {"code":code,"message":message} */
        public static JsonObject message(int code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            return o;
        }

        /**
         * The answer to a missing, unknown or expired access token: HTTP 200 (so Volley's and
         * Retrofit's success callbacks get it) with {"code":401,"message":"jwt expired"}. The screens
         * compare "message" with R.string.token_expired_error ("jwt expired") and then refresh.
         */
        public static Response expiredToken() {
            return json(401, Store.TOKEN_EXPIRED);
        }
    }
}
