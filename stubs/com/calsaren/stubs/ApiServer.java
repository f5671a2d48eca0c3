/*
 * Stand-in for the API server behind api_origin (debug build: http://127.0.0.1:4000), on the JDK's
 * HttpServer at 127.0.0.1:4000. Its data come from a folder (PROCUT_STUB_DATA, default
 * stubs/data): accounts.json is an array of {username, password, createdAt?, subscription:
 * {startsAt, endsAt, days, status, endedAt}} (unix seconds). POST /login checks the password and
 * that the subscription is active now, and issues a random token that the server keeps; every
 * /me/ route needs a kept token (401 unauthorized) of an account still active (403
 * account_expired). Route groups join with route(): Library (templates, public templates, cuts),
 * Catalog and CutRoutes (cut admission and results) here, others from their own files; requests
 * are served one at a time, so the stores need no locks. Device.boot starts it; a test switches to
 * a data folder of its own with start(folder), which also forgets tokens and stores.
 */
package com.calsaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    public static final int PORT = 4000;
    private static final int MAX_BODY = 40 * 1024 * 1024;
    private static final SecureRandom random = new SecureRandom();
    private static final List<Route> routes = new CopyOnWriteArrayList<>();
    private static final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private static volatile Map<String, Account> accounts = new HashMap<>();
    private static Thread keeper;
    private static Path folder;
    private static long lastId;

    static {
        route(ApiServer::login);
        route(new Library());
        route(new Catalog());
        route(new CutRoutes());
    }

    private ApiServer() {}

    /** A group of routes: answers a request, or null when it is none of the group's. */
    public interface Route {
        Answer serve(Call call) throws Exception;

        /** Reads the group's data from the folder whenever the server (re)loads one. */
        default void load(Path data) throws Exception {}
    }

    /** One request. body is null when it had none; account is the bearer's on /me/ routes. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final JSONObject body;
        public final String bearer;
        public final Account account;

        Call(String method, String path, Map<String, String> query, JSONObject body, String bearer,
                Account account) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.bearer = bearer;
            this.account = account;
        }
    }

    public static final class Answer {
        public final int status;
        public final JSONObject body;

        public Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public static final class Account {
        public final long id;
        public final String username;
        /** 64 lowercase hex digits, the same at every sign-in. */
        public final String identity;
        private final String password;
        private final Object createdAt;
        private final JSONObject subscription;
        /**
         * The account's stored files, oldest first, as the /me/ routes list and open them: rows
         * {id (nextId()), name, createdAt (ISO-8601 text), type (0 or 1), data (StoredPdb text)};
         * templates add shareCode and password, cuts area (m², or null) and job (the history).
         */
        public final List<JSONObject> templates = new ArrayList<>();
        public final List<JSONObject> cuts = new ArrayList<>();

        Account(long id, JSONObject source) throws Exception {
            this.id = id;
            username = source.getString("username");
            password = source.getString("password");
            createdAt = source.has("createdAt") ? source.get("createdAt") : JSONObject.NULL;
            subscription = source.getJSONObject("subscription");
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256")
                    .digest(("procut-stub:" + username).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", value));
            }
            identity = hex.toString();
        }

        /** Paid now: status active, not ended, now within startsAt and endsAt. */
        public boolean active() {
            long now = System.currentTimeMillis() / 1000;
            return "active".equals(subscription.opt("status")) && subscription.isNull("endedAt")
                    && subscription.optLong("startsAt") <= now
                    && now < subscription.optLong("endsAt");
        }
    }

    /** Starts the server if it is not running, with the default data folder if none is loaded. */
    public static synchronized void start() {
        start(folder != null ? folder
                : Paths.get(System.getenv().getOrDefault("PROCUT_STUB_DATA", "stubs/data")));
    }

    /** Starts the server if it is not running; loads this data folder unless it is loaded. */
    public static synchronized void start(Path data) {
        try {
            if (keeper == null || !keeper.isAlive()) bind();
            if (!data.equals(folder)) load(data);
        } catch (Exception failure) {
            throw new IllegalStateException("API stand-in: " + failure, failure);
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (keeper == null) return;
        stop(keeper);
        keeper = null;
    }

    /** Stops the server that this thread of listen() keeps, and waits until it has stopped. */
    static void stop(Thread keeper) throws InterruptedException {
        keeper.interrupt();
        keeper.join();
    }

    /**
     * Adds a group of routes, after the earlier ones; a group of the same class replaces the
     * earlier one. It loads the data folder now if one is loaded.
     */
    public static synchronized void route(Route group) {
        routes.removeIf(earlier -> earlier.getClass() == group.getClass());
        routes.add(group);
        try {
            if (folder != null) group.load(folder);
        } catch (Exception failure) {
            throw new IllegalStateException("API stand-in: " + failure, failure);
        }
    }

    /** The account of a token this server issued, else null. */
    public static Account account(String token) {
        return token == null ? null : tokens.get(token);
    }

    static Collection<Account> accounts() {
        return accounts.values();
    }

    /** A new id, unique among the server's stored files. */
    public static synchronized long nextId() {
        return ++lastId;
    }

    public static synchronized Path folder() {
        return folder;
    }

    /** An answer with a JSON object of these name and value pairs. */
    public static Answer answer(int status, Object... pairs) {
        return new Answer(status, fields(pairs));
    }

    /** 400 {"error":"invalid_request"}: a malformed request. */
    public static Answer invalid() {
        return answer(400, "error", "invalid_request");
    }

    public static JSONObject fields(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException failure) {
            throw new IllegalArgumentException(failure);
        }
        return object;
    }

    private static void bind() throws Exception {
        keeper = listen(PORT, "/", ApiServer::exchange, Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "procut-api");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * Serves path on the loopback port and answers the thread that keeps the server: interrupting
     * it stops the server. A server that another Robolectric sandbox of this JVM started holds the
     * port: its keeper thread stops it.
     */
    static Thread listen(int port, String path, HttpHandler handler, Executor executor)
            throws Exception {
        String name = "procut-stand-in-" + port;
        for (Thread older : Thread.getAllStackTraces().keySet()) {
            if (older.getName().equals(name)) stop(older);
        }
        HttpServer server = open(port);
        server.createContext(path, handler);
        server.setExecutor(executor);
        server.start();
        Thread keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException stop) {
                server.stop(0);
            }
        }, name);
        keeper.setDaemon(true);
        keeper.start();
        return keeper;
    }

    /** Another process (a test run beside this one) may hold the port: awaited, 5 min at most. */
    private static HttpServer open(int port) throws Exception {
        long until = System.currentTimeMillis() + 300_000;
        for (boolean told = false; ; told = true) {
            try {
                return HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > until) throw busy;
                if (!told) System.err.println("stand-in: port " + port + " is in use, waiting");
                Thread.sleep(250);
            }
        }
    }

    private static void load(Path data) throws Exception {
        Path file = data.resolve("accounts.json");
        JSONArray list = new JSONArray(Files.exists(file) ? Files.readString(file) : "[]");
        Map<String, Account> loaded = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            Account account = new Account(i + 1, list.getJSONObject(i));
            loaded.put(account.username, account);
        }
        for (Route group : routes) group.load(data);
        accounts = loaded;
        tokens.clear();
        folder = data;
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = serve(exchange);
        } catch (Exception failure) {
            answer = answer(500, "error", "internal");
        }
        send(exchange, answer.status, answer.body);
    }

    /** Answers the exchange with this status and JSON body. */
    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The request's bearer token, or null when it has none. */
    static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : null;
    }

    private static Answer serve(HttpExchange exchange) throws Exception {
        byte[] raw = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
        if (raw.length > MAX_BODY) return answer(413, "error", "payload_too_large");
        JSONObject body = null;
        if (raw.length > 0) {
            try {
                body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException malformed) {
                return invalid();
            }
        }
        String bearer = bearer(exchange);
        URI uri = exchange.getRequestURI();
        Account account = null;
        if (uri.getRawPath().startsWith("/me/")) {
            account = account(bearer);
            if (account == null) return answer(401, "error", "unauthorized");
            if (!account.active()) return answer(403, "error", "account_expired");
        }
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                String value = parts.length < 2 ? "" : parts[1];
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        Call call = new Call(exchange.getRequestMethod(), uri.getRawPath(), query, body, bearer,
                account);
        synchronized (ApiServer.class) {
            for (Route group : routes) {
                Answer answer = group.serve(call);
                if (answer != null) return answer;
            }
        }
        return answer(404, "error", "not_found");
    }

    private static Answer login(Call call) throws Exception {
        if (!call.path.equals("/login")) return null;
        JSONObject body = call.body;
        if (!call.method.equals("POST") || body == null || !(body.opt("username") instanceof String)
                || !(body.opt("password") instanceof String)
                || !(body.opt("macAddresses") instanceof JSONArray)) {
            return invalid();
        }
        Account account = accounts.get(body.getString("username"));
        if (account == null || !account.password.equals(body.getString("password"))) {
            return answer(401, "error", "invalid_credentials");
        }
        if (!account.active()) return answer(403, "error", "account_expired");
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        tokens.put(token, account);
        return answer(200, "token", token, "accountIdentity", account.identity, "user",
                fields("id", account.id, "username", account.username,
                        "createdAt", account.createdAt, "subscription", account.subscription));
    }
}
