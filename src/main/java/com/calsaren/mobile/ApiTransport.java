/*
 * Sends JSON requests over HttpURLConnection to one fixed origin per instance, and validates each
 * call's method, path and body before anything is sent. The entry methods (login, cut admission
 * and receipt, nesting jobs, and the /me/ routes in authorized) each choose a response cap, a
 * timeout and an upload kind, then hand off to request. request runs exchange on a bounded worker
 * pool and waits no longer than that timeout. exchange performs the HTTP round trip, enforces body
 * and response limits, refuses redirects and parses the reply with the strict Json parser. A
 * caller-supplied BooleanSupplier is polled between steps so a call can be cancelled, and Exchange
 * carries the connection and status shared between the waiting thread and the worker.
 */
package com.calsaren.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiTransport {
    private static final String PROD = "https://api.vinylplot.example";
    private static final String LOCAL = "http://127.0.0.1:4000";
    private static final String NESTING_PROD = "https://nesting.vinylplot.example";
    private static final String NESTING_LOCAL = "http://127.0.0.1:3001";
    /**
     * Counted in UTF-16 chars by nestingStart; the encoded request body is checked separately
     * against Upload.NESTING's byte cap.
     */
    static final int MAX_NESTING_PDB_CHARS = 20 * 1024 * 1024;
    /**
     * Default response cap, the cap for every non-2xx body, and the body size above which exchange
     * switches to fixed-length streaming.
     */
    private static final int SMALL_LIMIT = 64 * 1024;
    private static final int KIB = 1024;
    private static final int MIB = 1024 * KIB;
    /**
     * Case-insensitive hex groups 8-4-4-4-12, where the third group starts with 1–8 and the fourth
     * with 8, 9, a or b.
     */
    private static final Pattern JOB_ID = Pattern.compile(
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    /**
     * Exactly 43 characters from letters, digits, '_' and '-', with the last character limited to
     * the listed subset; reportSaCut also sends it as the bearer token.
     */
    private static final Pattern RESULT_TOKEN = Pattern.compile("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");
    /**
     * Lowercase hex only, and unlike JOB_ID it puts no constraint on the leading digit of any
     * group.
     */
    private static final Pattern NESTING_JOB = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final Open SYSTEM = url -> (HttpURLConnection) ("127.0.0.1".equals(url.getHost())
            ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());

    /**
     * Constructors accept a replacement so the source of connections can be swapped.
     */
    interface Open { HttpURLConnection open(URL url) throws IOException; }

    /**
     * status is the HTTP code; body is the parsed object for 2xx, and for other codes an object
     * holding at most a sanitized error field.
     */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * code is the category (INVALID_REQUEST, CANCELLED, NETWORK_ERROR, BAD_RESPONSE), reason a
     * finer detail or null, and status the HTTP code if one was received, else 0. A Failure is not
     * an IOException, so one thrown inside exchange passes its IOException handler untouched.
     */
    static final class Failure extends Exception {
        final String code;
        final String reason;
        final int status;

        Failure(String code, String reason, int status) {
            super(code);
            this.code = code;
            this.reason = reason;
            this.status = status;
        }
    }

    /**
     * maxBytes caps the UTF-8 request body; oneShot makes exchange use fixed-length streaming for
     * that kind whatever the body size.
     */
    private enum Upload {
        STANDARD(SMALL_LIMIT, false),
        TEMPLATE(36 * MIB, false),
        ADMISSION(17 * MIB, true),
        RECEIPT(4 * KIB, true),
        NESTING(21 * MIB, true);

        final int maxBytes;
        final boolean oneShot;

        Upload(int maxBytes, boolean oneShot) {
            this.maxBytes = maxBytes;
            this.oneShot = oneShot;
        }
    }

    /**
     * Shared between the thread waiting in request and the worker running exchange, hence
     * volatile: conn is the open connection (null before opening and after cleanup), abandoned
     * tells the worker to stop at its next check, and status holds the HTTP code once read so
     * timeouts can report it.
     */
    private static final class Exchange {
        volatile HttpURLConnection conn;
        volatile boolean abandoned;
        volatile int status;

        /**
         * Sets abandoned first so the worker's next check throws CANCELLED, then interrupts the
         * task and hands disconnect to the ABORT pool so the waiting thread does not block on it.
         */
        void stop(Future<?> waitable) {
            abandoned = true;
            waitable.cancel(true);
            HttpURLConnection current = conn;
            if (current != null) {
                try {
                    ABORT.execute(current::disconnect);
                } catch (RejectedExecutionException ignored) {
                    // Best effort: the abort pool is saturated and the request has already failed.
                }
            }
        }
    }

    /**
     * Runs one exchange per request; with at most 8 threads and no queue, a ninth concurrent
     * request is rejected and request reports NETWORK_ERROR/transport.
     */
    private static final ThreadPoolExecutor IO = pool(8);
    /**
     * Separate from IO, so a disconnect can still be scheduled while all eight IO threads are
     * busy.
     */
    private static final ThreadPoolExecutor ABORT = pool(8);

    /**
     * Zero core threads and a SynchronousQueue mean tasks never wait in a queue: each one takes an
     * idle thread or starts a new one up to maxThreads, otherwise execute throws
     * RejectedExecutionException. Idle threads exit after 30 seconds, and as daemons they do not
     * keep the JVM alive.
     */
    private static ThreadPoolExecutor pool(int maxThreads) {
        return new ThreadPoolExecutor(0, maxThreads, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
                task -> {
                    Thread thread = new Thread(task, "vinylplot-http");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * Origin without trailing slashes; each request path is appended directly to it.
     */
    final String base;
    private final Open opener;
    /**
     * Upper bound on every per-call timeout; request uses the smaller of this and the call's own
     * value.
     */
    private final int timeoutCap;
    /**
     * Nesting instances accept only nestingStart and nestingJob; other instances reject those two
     * and accept the rest.
     */
    private final boolean nesting;

    ApiTransport(String baseUrl, boolean useLocal) {
        this(baseUrl, useLocal, SYSTEM);
    }

    ApiTransport(String baseUrl, boolean useLocal, Open opener) {
        this(baseUrl, useLocal, opener, 90_000);
    }

    ApiTransport(String baseUrl, boolean useLocal, Open opener, int timeoutCap) {
        this(baseUrl, useLocal, opener, timeoutCap, false);
    }

    ApiTransport(String baseUrl, boolean useLocal, Open opener, int timeoutCap, boolean nesting) {
        // Trailing slashes are stripped before the exact comparison, so an origin followed by one
        // or more slashes still matches; null becomes empty and then fails the check.
        base = (baseUrl != null ? baseUrl : "").replaceAll("/+$", "");
        String configured = nesting ? (useLocal ? NESTING_LOCAL : NESTING_PROD)
                : (useLocal ? LOCAL : PROD);
        // Only the origin hard-coded for the chosen mode passes; any other scheme, host, port or
        // added path throws.
        if (!configured.equals(base)) throw new IllegalArgumentException("Unconfigured origin");
        this.opener = opener;
        this.timeoutCap = timeoutCap;
        this.nesting = nesting;
    }

    static ApiTransport nesting(String baseUrl, boolean useLocal) {
        return new ApiTransport(baseUrl, useLocal, SYSTEM, 90_000, true);
    }

    /**
     * Keys must be Strings at even positions, with values following them. A JSONException from
     * put, such as for a non-finite number, becomes IllegalArgumentException.
     */
    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                object.put((String) pairs[index], pairs[index + 1]);
            }
            return object;
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid data");
        }
    }

    /**
     * Thrown before a connection is opened, with status 0.
     */
    static Failure invalid() {
        return new Failure("INVALID_REQUEST", null, 0);
    }

    /**
     * Thrown whenever the active supplier reports false or the exchange has been abandoned.
     */
    static Failure cancelled() {
        return new Failure("CANCELLED", null, 0);
    }

    /**
     * The always-true supplier means this overload stops early only on timeout or interrupt.
     */
    Reply login(String username, String password) throws Failure {
        return login(username, password, () -> true);
    }

    /**
     * Sends the credentials with a fixed one-element macAddresses array and no bearer token;
     * 15-second timeout and 64 KiB response cap.
     */
    Reply login(String username, String password, BooleanSupplier active) throws Failure {
        if (nesting) throw invalid();
        return request("POST", "/login", object("username", username, "password", password,
                "macAddresses", new JSONArray().put("android")), null, SMALL_LIMIT, 15_000,
                Upload.STANDARD, active);
    }

    // Only the exact single-frame, whole-delivery Sa* job shape is admitted.
    Reply admitSaCut(JSONObject job, String bearerToken, BooleanSupplier active) throws Failure {
        if (nesting) throw invalid();
        // A null job yields null options and fails the first test. Each frame field must be a
        // Number equal to 1 (1.0 passes, 2 fails), segmented must be literally false rather than
        // absent, and windowMembrane must not be present at all.
        JSONObject options = job == null ? null : job.optJSONObject("options");
        if (options == null || !"sa-star".equals(job.opt("profileKey"))
                || !"Sa*".equals(job.opt("profileName"))
                || !matches(JOB_ID, job.opt("jobId")) || !matches(RESULT_TOKEN, job.opt("resultToken"))
                || !integer(job.opt("frameStart"), 1, 1) || !integer(job.opt("frameEnd"), 1, 1)
                || !integer(job.opt("frameCount"), 1, 1)
                || !Boolean.FALSE.equals(options.opt("segmented"))
                || !"whole".equals(options.opt("deliveryMode"))
                || options.has("windowMembrane")) {
            throw invalid();
        }
        // The job is forwarded as given, so any other fields it carries are sent too. ADMISSION
        // allows a 17 MiB body, uses fixed-length streaming, and stops exchange from consulting
        // active once the body is written.
        return request("POST", "/me/cuts", job, bearerToken, SMALL_LIMIT, 90_000,
                Upload.ADMISSION, active);
    }

    /**
     * Non-strings fail, and the whole string must match, not a substring.
     */
    private static boolean matches(Pattern pattern, Object value) {
        return value instanceof String && pattern.matcher((String) value).matches();
    }

    /**
     * Accepts any Number with a whole value in [minimum, maximum]: integer(3.0, 1, 5) is true and
     * integer(2.5, 1, 5) false, and NaN fails every comparison.
     */
    private static boolean integer(Object value, int minimum, int maximum) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return number >= minimum && number <= maximum && number == Math.rint(number);
    }

    /**
     * Numbers compare by double value because the Json parser returns every number as a Double
     * while the sent value may be an Integer, so 4096 and 4096.0 match. A missing echoed field
     * (null) never matches, even when JSON null was expected.
     */
    private static boolean matchesScalar(Object expected, Object actual) {
        if (actual == null) return false;
        if (expected instanceof Number) {
            return actual instanceof Number && ((Number) expected).doubleValue()
                    == ((Number) actual).doubleValue();
        }
        return expected.equals(actual);
    }

    /**
     * Returns true only for a 200 reply that echoes every sent field unchanged. Validation
     * failures, other statuses and any Failure all give false, and active is not consulted.
     */
    boolean reportSaCut(String jobId, String resultToken, JSONObject result) {
        // With exactly four keys, and each of the four named ones required by the checks below (a
        // missing one reads as null and fails), no extra field can be present.
        if (nesting || !matches(JOB_ID, jobId) || !matches(RESULT_TOKEN, resultToken)
                || result == null || result.length() != 4) return false;
        Object status = result.opt("status");
        Object bytes = result.opt("bytesSent");
        Object frame = result.opt("lastCompletedFrame");
        Object code = result.opt("errorCode");
        // bytesSent must be whole and between 0 and 64 MiB for every status.
        if (!integer(bytes, 0, 64 * MIB)) return false;
        // A transmitted result needs at least one byte, lastCompletedFrame equal to 1 and a
        // JSON-null errorCode.
        if ("transmitted".equals(status)) {
            if (!integer(bytes, 1, 64 * MIB) || !integer(frame, 1, 1)
                    || code != JSONObject.NULL) return false;
        } else if ("cancelled".equals(status) || "failed".equals(status)) {
            // cancelled and failed need a JSON-null frame; errorCode is JSON null or an uppercase
            // identifier of up to 64 characters, so "E1" passes and "e1" fails.
            if (frame != JSONObject.NULL || (code != JSONObject.NULL
                    && (!(code instanceof String)
                    || !((String) code).matches("[A-Z][A-Z0-9_]{0,63}")))) return false;
        } else {
            return false;
        }
        // The payload is rebuilt from the validated values alone.
        JSONObject payload = object("status", status, "bytesSent", bytes,
                "lastCompletedFrame", frame, "errorCode", code);
        try {
            // The result token is sent as the bearer token, and RECEIPT caps the body at 4 KiB.
            Reply reply = request("POST", "/cut-results/" + jobId, payload, resultToken,
                    SMALL_LIMIT, 90_000, Upload.RECEIPT, () -> true);
            return reply.status == 200 && jobId.equals(reply.body.opt("jobId"))
                    && status.equals(reply.body.opt("status"))
                    && matchesScalar(bytes, reply.body.opt("bytesSent"))
                    && matchesScalar(frame, reply.body.opt("lastCompletedFrame"))
                    && matchesScalar(code, reply.body.opt("errorCode"));
        } catch (Failure rejected) {
            return false;
        }
    }

    /**
     * Finite numbers only, and the minimum can be exclusive: range(0, 0, 10, true) is false and
     * range(0, 0, 10, false) is true.
     */
    private static boolean range(Object value, double minimum, double maximum, boolean exclusiveMinimum) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && (exclusiveMinimum ? number > minimum : number >= minimum)
                && number <= maximum;
    }

    /**
     * Exactly six keys are allowed and each of the six named ones must be valid, so no extra key
     * fits. The final cast runs only after range has confirmed both widths are Numbers. Usable
     * width may equal the film width but not exceed it: film 500 with usable 480 passes, and 510
     * fails.
     */
    private static boolean nestingOptions(JSONObject options) {
        if (options == null || options.length() != 6) return false;
        Object rotation = options.opt("rotation");
        Object film = options.opt("filmWidthMm");
        Object usable = options.opt("usableWidthMm");
        return ("none".equals(rotation) || "ortho".equals(rotation) || "any".equals(rotation))
                && range(options.opt("spacingMm"), 0, 100, false)
                && integer(options.opt("timeSeconds"), 1, 1800)
                && range(options.opt("filmLengthMm"), 0, 1_000_000, true)
                && range(film, 0, 1_000_000, true)
                && range(usable, 0, 1_000_000, true)
                && ((Number) usable).doubleValue() <= ((Number) film).doubleValue();
    }

    /**
     * The six option values are copied into a new top-level object rather than sent nested, and
     * the token is required and goes in the Authorization header. Large pdb text is sent with
     * fixed-length streaming.
     */
    Reply nestingStart(String pdb, JSONObject options, String token, BooleanSupplier active) throws Failure {
        if (!nesting || pdb == null || pdb.isEmpty() || pdb.length() > MAX_NESTING_PDB_CHARS
                || !nestingOptions(options)
                || token == null || token.isEmpty()) throw invalid();
        return request("POST", "/api/jobs", object("pdb", pdb,
                "rotation", options.opt("rotation"), "spacingMm", options.opt("spacingMm"),
                "timeSeconds", options.opt("timeSeconds"),
                "filmLengthMm", options.opt("filmLengthMm"),
                "filmWidthMm", options.opt("filmWidthMm"),
                "usableWidthMm", options.opt("usableWidthMm")), token,
                SMALL_LIMIT, 60_000, Upload.NESTING, active);
    }

    /**
     * Accepted forms are GET job, GET job result and DELETE job, and DELETE together with result
     * is rejected. No token is sent; a result fetch gets 24 MiB and 60 seconds, the other forms 64
     * KiB and 10 seconds.
     */
    Reply nestingJob(String method, String jobId, boolean result, BooleanSupplier active) throws Failure {
        if (!nesting || !matches(NESTING_JOB, jobId) || (!"GET".equals(method)
                && (!"DELETE".equals(method) || result))) throw invalid();
        return request(method, "/api/jobs/" + jobId + (result ? "/result" : ""), null, null,
                result ? 24 * MIB : SMALL_LIMIT, result ? 60_000 : 10_000, Upload.STANDARD, active);
    }

    /**
     * Each accepted combination of method, path shape and body presence maps to its own response
     * cap and timeout, and responseLimit can only lower that cap.
     */
    Reply authorized(String method, String path, JSONObject body, int responseLimit,
                     String bearerToken, BooleanSupplier active) throws Failure {
        if (nesting || path == null || path.length() > 16 * KIB || method == null
                || responseLimit <= 0) {
            throw invalid();
        }
        final URI uri;
        try {
            uri = new URI(path);
        } catch (URISyntaxException error) {
            throw invalid();
        }
        // The path must be relative with no authority or fragment, start with /me/, and contain no
        // percent escapes, so each route regex below is matched against the literal path text.
        String encodedPath = uri.getRawPath();
        if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null
                || encodedPath == null || !path.startsWith("/me/") || encodedPath.indexOf('%') >= 0) {
            throw invalid();
        }
        // Ids are 1–16 digits without a leading zero; selected narrows detail to templates, the
        // only collection accepting PATCH and DELETE.
        boolean list = encodedPath.matches("/me/(templates|public-templates|cuts)");
        boolean detail = encodedPath.matches("/me/(templates|public-templates|cuts)/[1-9][0-9]{0,15}");
        boolean selected = encodedPath.matches("/me/templates/[1-9][0-9]{0,15}");
        // A query string is allowed only on GET list routes.
        if (uri.getRawQuery() != null && (!method.equals("GET") || !list)) throw invalid();
        int limit;
        int timeout;
        // Route table, tried in order: GET /me/cuts gets 32 MiB and 20 s, while GET /me/templates
        // gets 1 MiB; GET /me/cuts/7 gets 36 MiB and 90 s; thumbnail routes get 36 MiB plus 64
        // KiB. Anything unmatched throws INVALID_REQUEST.
        if (method.equals("GET") && list && body == null) {
            limit = encodedPath.equals("/me/cuts") ? 32 * MIB : MIB;
            timeout = 20_000;
        } else if (method.equals("POST") && body != null
                && encodedPath.matches("/me/catalog/(options|items)")) {
            limit = MIB;
            timeout = 20_000;
        } else if ((method.equals("GET") && body == null && detail)
                || (method.equals("POST") && body != null
                && (encodedPath.equals("/me/templates/shared")
                || encodedPath.equals("/me/catalog/open")))) {
            limit = 36 * MIB;
            timeout = 90_000;
        } else if ((method.equals("GET") && body == null
                && encodedPath.matches("/me/(templates|public-templates|cuts)/[1-9][0-9]{0,15}/thumbnail"))
                || (method.equals("POST") && body != null
                && encodedPath.equals("/me/catalog/thumbnail"))) {
            limit = 36 * MIB + 64 * KIB;
            timeout = 90_000;
        } else if (method.equals("POST") && body != null && encodedPath.equals("/me/templates")) {
            limit = MIB;
            timeout = 90_000;
        } else if (selected && ((method.equals("PATCH") && body != null)
                || (method.equals("DELETE") && body == null))) {
            limit = MIB;
            timeout = 20_000;
        } else {
            throw invalid();
        }
        // Only creating a template allows the 36 MiB TEMPLATE body; every other body is capped at
        // 64 KiB.
        Upload upload = method.equals("POST") && encodedPath.equals("/me/templates")
                ? Upload.TEMPLATE : Upload.STANDARD;
        // For example, responseLimit 4096 on GET /me/cuts lowers the 32 MiB cap to 4096 bytes.
        return request(method, path, body, bearerToken, Math.min(limit, responseLimit), timeout, upload, active);
    }

    /**
     * Waits up to limit milliseconds, the same value exchange uses as its connect and read
     * timeouts. A Failure from the worker is rethrown as it is; any other execution error becomes
     * NETWORK_ERROR/transport.
     */
    private Reply request(String method, String path, JSONObject body, String token,
                          int responseLimit, int timeout, Upload upload, BooleanSupplier active) throws Failure {
        if (!active.getAsBoolean()) throw cancelled();
        // For example, login's 15000 with the default cap of 90000 gives 15000, while a cap of
        // 5000 gives 5000 for every call.
        int limit = Math.min(timeout, timeoutCap);
        Exchange exchange = new Exchange();
        // Completed in the worker's finally, whether the task ran, failed or had been cancelled
        // before it started.
        CompletableFuture<Void> completed = new CompletableFuture<>();
        FutureTask<Reply> task = new FutureTask<>(() ->
                exchange(exchange, method, path, body, token, responseLimit, limit, upload, active));
        try {
            IO.execute(() -> {
                try {
                    task.run();
                } finally {
                    completed.complete(null);
                }
            });
        } catch (RejectedExecutionException error) {
            throw new Failure("NETWORK_ERROR", "transport", 0);
        }
        try {
            return task.get(limit, TimeUnit.MILLISECONDS);
        } catch (TimeoutException error) {
            // stop marks the exchange abandoned and disconnects; the status seen so far (0 if
            // none) is reported.
            exchange.stop(task);
            throw new Failure("NETWORK_ERROR", "timeout", exchange.status);
        } catch (InterruptedException error) {
            exchange.stop(task);
            Thread.currentThread().interrupt();
            throw new Failure("NETWORK_ERROR", "aborted", exchange.status);
        } catch (ExecutionException error) {
            if (error.getCause() instanceof Failure) throw (Failure) error.getCause();
            throw new Failure("NETWORK_ERROR", "transport", exchange.status);
        } finally {
            // Thumbnail calls wait here until the worker has finished, including its disconnect;
            // other calls return at once and leave the worker to finish alone.
            if (path.endsWith("/thumbnail")) completed.join();
        }
    }

    private Reply exchange(Exchange exchange, String method, String path, JSONObject body, String token,
                           int responseLimit, int timeout, Upload upload, BooleanSupplier active) throws Failure {
        // The reason kept for I/O errors other than timeouts once a status has been received.
        String reason = "response-read";
        HttpURLConnection connection = null;
        try {
            // Refuse to send while a process-wide cookie handler could alter the request.
            if (CookieHandler.getDefault() != null) throw new Failure("NETWORK_ERROR", "transport", 0);
            final byte[] payload;
            if (body != null) {
                // The char check rejects oversize text before encoding, because UTF-8 never takes
                // fewer bytes than the UTF-16 chars. The byte check then catches multibyte text:
                // 40,000 'é' chars pass the first check but encode to 80,000 bytes, over
                // STANDARD's 65,536.
                String text = body.toString();
                if (text == null || text.length() > upload.maxBytes) throw invalid();
                payload = text.getBytes(StandardCharsets.UTF_8);
                if (payload.length > upload.maxBytes) throw invalid();
            } else {
                payload = null;
            }
            // Repeated before configuring, before writing and before reading, so a cancellation or
            // a stop from the waiting thread takes effect at the next step.
            if (exchange.abandoned || !active.getAsBoolean()) throw cancelled();
            connection = opener.open(new URL(base + path));
            // Published so that stop can disconnect it from the waiting thread.
            exchange.conn = connection;
            // Redirects are not followed; 3xx statuses become a failure below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // Identity encoding keeps the body uncompressed, so Content-Length and the counted
            // bytes describe the same data.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (payload != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Fixed-length streaming sends the body with a Content-Length header instead of
                // having HttpURLConnection buffer it first.
                if (upload.oneShot || payload.length > SMALL_LIMIT) {
                    connection.setFixedLengthStreamingMode(payload.length);
                }
            }
            if (exchange.abandoned || !active.getAsBoolean()) throw cancelled();
            if (payload != null) {
                try (OutputStream output = connection.getOutputStream()) {
                    if (exchange.abandoned || !active.getAsBoolean()) throw cancelled();
                    output.write(payload);
                }
            }
            BooleanSupplier responseActive =
                    upload == Upload.ADMISSION ? () -> true : active; // uninterruptible boundary
            if (exchange.abandoned || !responseActive.getAsBoolean()) throw cancelled();
            int status = connection.getResponseCode();
            // getResponseCode gives -1 for an unparseable status line, which this range check
            // turns into a transport failure with status 0.
            if (status < 100 || status > 599) throw new Failure("NETWORK_ERROR", "transport", 0);
            // Stored only after the range check, so a later failure or a timeout reports this
            // code; the redirect failure itself still carries 0.
            exchange.status = status;
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                throw new Failure("NETWORK_ERROR", "redirect", 0);
            }
            boolean ok = status >= 200 && status < 300;
            // Non-2xx bodies are capped at 64 KiB whatever the caller allowed.
            int limit = ok ? responseLimit : SMALL_LIMIT;
            // -1 when the length is unknown; then only the running count below limits the body.
            long declared = connection.getContentLengthLong();
            if (declared > limit) throw new Failure("BAD_RESPONSE", "response-too-large", status);
            // 4xx and 5xx bodies come from the error stream, which may be null; a null stream is
            // read as empty.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int count;
                while (input != null && (count = input.read(chunk)) != -1) {
                    if (exchange.abandoned || !responseActive.getAsBoolean()) throw cancelled();
                    // Checked before writing, so the buffer never holds more than limit bytes:
                    // with limit 65,536 and 61,440 already read, an 8,192-byte chunk fails.
                    if (output.size() + count > limit) {
                        throw new Failure("BAD_RESPONSE", "response-too-large", status);
                    }
                    output.write(chunk, 0, count);
                }
                // A body shorter or longer than its declared length fails as response-read.
                if (declared >= 0 && output.size() != declared) {
                    throw new Failure("NETWORK_ERROR", "response-read", status);
                }
                Object parsed = null;
                try {
                    // An empty or malformed error body fails to parse and is treated as carrying
                    // no error code.
                    parsed = new Json(output.toString("UTF-8")).parse();
                } catch (JSONException | IllegalArgumentException error) {
                    if (ok) throw new Failure("BAD_RESPONSE", "invalid-json", status);
                }
                // A successful reply must be an object; arrays, strings and numbers fail.
                if (ok && !(parsed instanceof JSONObject)) {
                    throw new Failure("BAD_RESPONSE", "invalid-shape", status);
                }
                if (!ok) {
                    // Only a lowercase error string matching the pattern survives, and every other
                    // field is dropped: "not_found" is kept, "Not Found" is discarded.
                    Object code = parsed instanceof JSONObject ? ((JSONObject) parsed).opt("error") : null;
                    if (!(code instanceof String) || !((String) code).matches("[a-z][a-z_-]{0,63}")) {
                        code = null;
                    }
                    return new Reply(status, code == null ? new JSONObject() : object("error", code));
                }
                return new Reply(status, (JSONObject) parsed);
            }
        } catch (IOException | IllegalArgumentException error) {
            // Timeouts are named whenever they occur; other errors are classified only before a
            // status was read. ConnectException and NoRouteToHostException extend SocketException,
            // so they are tested before it.
            if (error instanceof SocketTimeoutException) reason = "timeout";
            else if (exchange.status == 0) reason = error instanceof UnknownHostException ? "dns"
                    : error instanceof SSLException ? "tls"
                    : error instanceof ConnectException ? "connection-refused"
                    : error instanceof NoRouteToHostException ? "offline"
                    : error instanceof SocketException ? "connection-reset"
                    : "transport";
            throw new Failure("NETWORK_ERROR", reason, exchange.status);
        } finally {
            // Clearing conn here means a later stop finds no connection to close.
            if (connection != null) connection.disconnect();
            exchange.conn = null;
        }
    }

    /**
     * Strict recursive-descent parser: one value per text, only whitespace after it, and every
     * number returned as a Double. index is the read position that all the methods advance.
     */
    private static final class Json {
        private static final Pattern NUMBER = Pattern.compile(
                "-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");
        private final String text;
        private int index;

        Json(String text) {
            this.text = text;
        }

        Object parse() throws JSONException {
            Object value = value(0);
            ws();
            if (index != text.length()) throw bad();
            return value;
        }

        private JSONException bad() {
            return new JSONException("Invalid JSON");
        }

        /**
         * Only the four JSON whitespace characters count.
         */
        private void ws() {
            while (index < text.length() && " \n\r\t".indexOf(text.charAt(index)) >= 0) index++;
        }

        private boolean take(char expected) {
            if (index < text.length() && text.charAt(index) == expected) {
                index++;
                return true;
            }
            return false;
        }

        private Object value(int depth) throws JSONException {
            ws();
            // Depth counts open containers from 0 at the top, so a value at depth 65 fails: 65
            // nested empty arrays parse, 66 do not. The end-of-text test also guards the charAt
            // calls below.
            if (depth > 64 || index == text.length()) throw bad();
            if (take('{')) {
                JSONObject object = new JSONObject();
                ws();
                if (take('}')) return object;
                do {
                    ws();
                    String key = string();
                    ws();
                    if (!take(':')) throw bad();
                    // JSONObject.put replaces an existing key, so the last duplicate wins.
                    object.put(key, value(depth + 1));
                    ws();
                } while (take(','));
                if (!take('}')) throw bad();
                return object;
            }
            if (take('[')) {
                JSONArray array = new JSONArray();
                ws();
                if (take(']')) return array;
                do {
                    array.put(value(depth + 1));
                    ws();
                } while (take(','));
                if (!take(']')) throw bad();
                return array;
            }
            if (text.charAt(index) == '"') return string();
            // Literals are matched as prefixes; text such as "trueish" then fails as trailing
            // content.
            if (text.startsWith("true", index)) {
                index += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", index)) {
                index += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", index)) {
                index += 4;
                return JSONObject.NULL;
            }
            // Matches from the current index only, leaving the rest for the caller to check.
            Matcher matcher = NUMBER.matcher(text).region(index, text.length());
            if (!matcher.lookingAt()) throw bad();
            index = matcher.end();
            // A huge exponent such as 1e999 yields Infinity rather than failing here.
            return Double.parseDouble(matcher.group());
        }

        /**
         * Returns the raw substring when there is no escape, and builds into a StringBuilder only
         * after the first backslash; start marks the first char not yet copied. For a\nb written
         * with a backslash, 'a' is copied, a newline appended, then 'b' copied at the closing
         * quote.
         */
        private String string() throws JSONException {
            if (!take('"')) throw bad();
            int start = index;
            StringBuilder output = null;
            while (index < text.length()) {
                char value = text.charAt(index++);
                if (value == '"') {
                    return output == null ? text.substring(start, index - 1)
                            : output.append(text, start, index - 1).toString();
                }
                // Raw control characters below 0x20 are rejected inside strings.
                if (value < 0x20) throw bad();
                if (value != '\\') continue;
                if (index == text.length()) throw bad();
                if (output == null) output = new StringBuilder();
                output.append(text, start, index - 1);
                char escape = text.charAt(index++);
                // Exactly four hex digits are read; the >0x7F test rejects non-ASCII digits that
                // Character.digit would accept. Each escape becomes one UTF-16 unit, so a
                // surrogate pair takes two consecutive escapes.
                if (escape == 'u') {
                    int unit = 0;
                    for (int digit = 0; digit < 4; digit++) {
                        if (index == text.length()) throw bad();
                        char hexChar = text.charAt(index++);
                        int numeric = Character.digit(hexChar, 16);
                        if (hexChar > 0x7F || numeric < 0) throw bad();
                        unit = unit * 16 + numeric;
                    }
                    output.append((char) unit);
                } else {
                    // The two strings are aligned position by position, mapping each escape letter
                    // to its character.
                    int mapped = "\"\\/bfnrt".indexOf(escape);
                    if (mapped < 0) throw bad();
                    output.append("\"\\/\b\f\n\r\t".charAt(mapped));
                }
                start = index;
            }
            // The text ended before a closing quote.
            throw bad();
        }
    }
}
