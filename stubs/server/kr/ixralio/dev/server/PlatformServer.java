/*
 * Stand-in for the platform's servers (sign-in, terms, captcha, operation, billing, logs, push,
 * views): one plain HTTP server on 127.0.0.1, at the port of the app's shipped settings
 * (src/main/assets/sdk_settings.json). Every answer is computed from the request and the small
 * shared State; nothing is canned. One line per request goes to standard output.
 */
package kr.ixralio.dev.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PlatformServer {
    /** A request as a handler sees it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, List<String>> headers;
        public final byte[] body;

        Call(String method, URI uri, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = uri.getPath();
            this.headers = headers;
            this.body = body;
            String raw = uri.getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }

        /** The header's first value, any case of its name; "" when absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return "";
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (an empty body is an empty object); a malformed one throws, which answers 500. */
        public JSONObject json() throws Exception {
            String text = text().trim();
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body, plus a short note for the printed line. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final String note;

        public Reply(int status, String contentType, byte[] body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }

        public static Reply json(int status, JSONObject body, String note) {
            return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), note);
        }

        /** The platform's error answer: {"code":..,"message":..}. */
        public static Reply error(int status, int code, String message) {
            JSONObject body = new JSONObject();
            try {
                body.put("code", code).put("message", message);
            } catch (Exception ignored) {
                // put with a string key does not fail
            }
            return json(status, body, "error " + code + " " + message);
        }
    }

    public interface Handler {
        Reply handle(Call call, State state) throws Exception;
    }

    /** The paths the server answers, "METHOD /path" -> handler; a key ending in "/*" takes that prefix. */
    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();

    static {
        BaseRoutes.register();
        LogRoutes.register();
        AuthRoutes.register();
        EmailRoutes.register();
        TermsRoutes.register();
        IapRoutes.register();
        CaptchaRoutes.register();
        ViewRoutes.register();
        PushRoutes.register();
        ProviderRoutes.register();
    }

    public static void route(String methodAndPath, Handler handler) {
        routes.put(methodAndPath, handler);
    }

    private static final State state = new State();
    private static HttpServer server;

    public static State state() {
        return state;
    }

    /**
     * Starts the server at the port of baseUrl (e.g. the settings' mega_gateway_url), or at the port
     * that the system property platform.port names (0: any free one, as the tests ask, so that
     * runs side by side don't collide); once per class loader.
     */
    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) return;
        int port = Integer.getInteger("platform.port", URI.create(baseUrl).getPort());
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            throw new BindException("port " + port + " of " + baseUrl + " is taken (another start or test run?)");
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        }));
        try {
            AuthRoutes.load(state, "stubs/server/auth.json");
            IapRoutes.load(state, "stubs/server/iap.json");
            ViewRoutes.load(state, "stubs/server/view.json");
        } catch (Exception e) {
            throw new IOException("stubs/server/*.json: " + e, e);
        }
        server.createContext("/", PlatformServer::serve);
        server.start();
        System.out.println("server: listening on " + baseUrl());
    }

    /** Where the server listens, e.g. http://127.0.0.1:18765. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the server for the app's shipped settings file. When it listens elsewhere than the
     * file says, the settings that name the file's address are pointed at the server before the
     * app loads the file (Constants keeps keys that are already set).
     */
    public static void startFromSettings(String settingsFile) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
        String shipped = settings.getString("mega_gateway_url");
        start(shipped);
        if (baseUrl().equals(shipped)) return;
        for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            if (value instanceof org.json.JSONArray) {
                // a list of addresses, e.g. platform_ngds_map_url
                org.json.JSONArray list = (org.json.JSONArray) value, moved = new org.json.JSONArray();
                for (int i = 0; i < list.length(); i++) moved.put(moved(list.get(i), shipped));
                com.fenvozo.base.constants.Constants.INSTANCE.getConstants().put(key, moved);
            } else if (moved(value, shipped) != value) {
                com.fenvozo.base.constants.Constants.INSTANCE.getConstants().put(key, moved(value, shipped));
            }
        }
    }

    /** An address at the shipped base, moved to where the server listens; anything else as it is. */
    private static Object moved(Object value, String shipped) {
        return value instanceof String && ((String) value).startsWith(shipped)
                ? baseUrl() + ((String) value).substring(shipped.length()) : value;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI(),
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
        Reply reply;
        try {
            reply = answer(call);
        } catch (Exception e) {
            reply = Reply.error(500, 50000, e.toString());
        }
        System.out.println("server: " + call.method + " " + call.path + " -> " + reply.status + " " + reply.note);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply answer(Call call) throws Exception {
        Reply denied = state.checkAuthorization(call.header("Authorization"));
        if (denied != null) return denied;
        String key = call.method.toUpperCase(Locale.ROOT) + " " + call.path;
        Handler handler = routes.get(key);
        for (String prefix = key; handler == null && prefix.lastIndexOf('/') > 0; ) {
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            handler = routes.get(prefix + "/*");
        }
        if (handler == null) return Reply.error(404, 40400, "no such path: " + key);
        return handler.handle(call, state);
    }

    private PlatformServer() {
    }
}
