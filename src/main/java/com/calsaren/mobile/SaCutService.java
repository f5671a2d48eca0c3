/*
 * Runs one cutting job at a time for a signed-in owner, from a prepared plan through backend
 * admission and a chunked write to the device, then files a history receipt. A caller first
 * prepares: the host's reply is checked in full and kept as a ticket that expires after the TTL.
 * Start turns that ticket into a job on its own daemon thread. The thread checks the device is
 * ready, admits the job with the backend, optionally verifies head travel, writes the bytes,
 * closes the output and reports the outcome. The active job, the last job's state, the unsaved
 * receipts and the generation counter are static and guarded by LOCK.
 */
package com.calsaren.mobile;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The job slot, the last state and the receipts are shared by every instance, so only one job runs
 * process-wide. The ticket belongs to one instance, so each instance holds at most one prepared
 * plan.
 */
public final class SaCutService {
    /**
     * Limits in bytes: 64 MiB for the decoded payload and 16 MiB for the snapshot string length.
     */
    private static final int MAX_BYTES = 64 * 1048576, MAX_SNAPSHOT = 16 * 1048576;
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The single daemon thread only runs ticket expiry tasks, and being a daemon it does not keep
     * the process alive.
     */
    private static final ScheduledThreadPoolExecutor EXPIRY = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "sa-cut-expiry");
        thread.setDaemon(true);
        return thread;
    });
    static {
        // Cancelled expiry tasks leave the queue at once instead of waiting out their delay, so
        // repeated prepares do not pile them up.
        EXPIRY.setRemoveOnCancelPolicy(true);
    }
    private static final long TTL_MS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Receipts whose history report is not yet saved, keyed by job id; insertion order makes
     * getState list ids oldest first.
     */
    private static final LinkedHashMap<String, Receipt> pending = new LinkedHashMap<>();
    private static final String[] LINE_KEYS = {"pen", "points", "frameIndex"},
            POINT_KEYS = {"x", "y"};
    /**
     * The running job, or null; start refuses with BUSY while set.
     */
    private static Job active;
    /**
     * State of the most recently started job; it outlives the job so getState and cancel can still
     * see it.
     */
    private static State last;
    /**
     * Incremented on each start; a preparation records it and fails if it changes before commit.
     */
    private static long jobGeneration;
    private final long ttlMs;
    private Ticket ticket;
    private static JSONObject failure(String code) { return ApiTransport.object("ok", false, "code", code); }
    /**
     * Requires exactly the given keys and no others; with no keys it accepts only an empty object.
     */
    private static void exact(JSONObject object, String... keys) throws DomainService.Shape {
        DomainService.check(object.length() == keys.length);
        for (String key : keys) DomainService.check(object.has(key));
    }
    public SaCutService() { this(TTL_MS); }
    SaCutService(long ttlMs) { this.ttlMs = ttlMs; }
    public interface Host {
        String ownerKey();
        boolean current();
        JSONObject prepare(JSONObject body) throws Exception;
        JSONObject admit(JSONObject body) throws Exception;
        boolean report(String jobId, String token, JSONObject body) throws Exception;
        boolean ready(String target);
        Out open(String target) throws Exception;
    }
    public interface Out extends AutoCloseable {
        int read(byte[] buffer, int timeout) throws Exception;
        int write(byte[] buffer, int offset, int length, int timeout) throws Exception;
        boolean canRead();
        void close() throws Exception;
    }
    public static final class Failure extends Exception {
        public final String code;
        public Failure(String code) { super(code); this.code = code; }
    }
    private static Object nullable(String value) { return value == null ? JSONObject.NULL : value; }
    /**
     * A RuntimeException from the host counts as not owned rather than escaping.
     */
    private static boolean owned(Host host, String owner) {
        try { return host.current() && owner.equals(host.ownerKey()); } catch (RuntimeException ignored) { return false; }
    }
    /**
     * Callers hold LOCK. Another owner's job is shown as idle with zero bytes, but pendingHistory
     * still lists this owner's unsaved receipts.
     */
    private static JSONObject stateFor(String owner) {
        State visible = last != null && owner.equals(last.owner) ? last : null;
        JSONArray history = new JSONArray();
        for (Receipt receipt : pending.values()) if (owner.equals(receipt.state.owner)) history.put(receipt.state.id);
        return ApiTransport.object("jobId", visible == null ? JSONObject.NULL : visible.id,
                "phase", visible == null ? "idle" : visible.phase,
                "bytesSent", visible == null ? 0 : visible.sent,
                "totalBytes", visible == null ? 0 : visible.total,
                "errorCode", visible == null ? JSONObject.NULL : nullable(visible.error),
                "historySync", visible == null ? JSONObject.NULL : nullable(visible.sync),
                "pendingHistory", history);
    }
    /**
     * Callers hold LOCK. The expiry task is cancelled without interrupting it, and the task itself
     * only clears a ticket that is still the same one.
     */
    private void clearTicket() {
        if (ticket != null && ticket.expiry != null) ticket.expiry.cancel(false);
        ticket = null;
    }

    /**
     * Hosts are matched by identity. The running job is only flagged; its thread fails with
     * CANCELLED at its next currency check.
     */
    public void invalidate(Host host) {
        synchronized (LOCK) {
            if (ticket != null && ticket.host.get() == host) clearTicket();
            if (active != null && active.host == host) active.cancelled = true;
        }
    }
    private JSONObject prepare(Host host, String owner, JSONObject body) throws Exception {
        exact(body, "name", "geometry", "deviceId");
        String name = DomainService.str(body.opt("name"), 1, 512);
        DomainService.check(!name.trim().isEmpty());
        // A JSON null device id is stored as null; start then answers DEVICE_MISSING while keeping
        // the ticket.
        String device = body.opt("deviceId") == JSONObject.NULL ? null
                : DomainService.str(body.opt("deviceId"), 1, 512);
        JSONObject payload = ApiTransport.object("name", name, "geometry", DomainService.obj(body.opt("geometry")));
        Ticket next = new Ticket(host, owner, device);
        long generation;
        // A new ticket replaces any earlier one for this instance before the host call, so only
        // the newest prepare can be started.
        synchronized (LOCK) {
            if (active != null) return failure("BUSY");
            clearTicket();
            ticket = next;
            generation = jobGeneration;
        }
        // Until commit, the finally block drops the ticket on any failure, but only if it is still
        // this one; a newer prepare's ticket stays.
        boolean committed = false;
        try {
            // Checked on both sides of the host call because it may take long: sign-out, a newer
            // prepare or a job start in between each aborts it.
            checkPreparation(next, host, generation);
            JSONObject response = host.prepare(payload);
            checkPreparation(next, host, generation);
            if (response == null) throw new Failure("BAD_RESPONSE");
            // An explicit ok of false forwards the host's code through preparationCode; any other
            // value but true fails the shape check.
            if (Boolean.FALSE.equals(response.opt("ok"))) throw new Failure(preparationCode(response.opt("code")));
            DomainService.check(Boolean.TRUE.equals(response.opt("ok")));
            JSONObject summary = DomainService.obj(response.opt("summary"));
            Data data = new Data(name, response, summary);
            JSONObject result = publicSummary(data, summary);
            if (!owned(host, owner)) throw new Failure("CANCELLED");
            synchronized (LOCK) {
                // Rechecked under the lock that commits, so a start or newer prepare that landed
                // after the last check still wins.
                if (ticket != next || generation != jobGeneration) throw new Failure("PREPARATION_EXPIRED");
                next.data = data;
                // The deadline is kept as well as the task because start compares it directly; a
                // ticket whose expiry task has not yet run is still refused. With the default TTL
                // of 30 minutes both are set 1,800,000 ms ahead.
                next.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ttlMs);
                next.expiry = EXPIRY.schedule(() -> { synchronized (LOCK) { if (ticket == next) clearTicket(); } },
                        ttlMs, TimeUnit.MILLISECONDS);
                committed = true;
            }
            return ApiTransport.object("ok", true, "preparedId", next.id, "summary", result);
        } finally {
            if (!committed) synchronized (LOCK) { if (ticket == next) clearTicket(); }
        }
    }
    private void checkPreparation(Ticket expected, Host host, long generation) throws Failure {
        if (!owned(host, expected.owner)) throw new Failure("CANCELLED");
        synchronized (LOCK) {
            if (ticket != expected || generation != jobGeneration)
                throw new Failure("PREPARATION_EXPIRED");
        }
    }
    /**
     * Validates the host's summary and rebuilds the outward summary from checked fields only. Each
     * preview line must have exactly pen, points and frameIndex, be frame 1, use pen up or down,
     * and hold two or more points with finite x and y.
     */
    private static JSONObject publicSummary(Data data, JSONObject summary) throws DomainService.Shape {
        JSONArray preview = DomainService.arr(summary.opt("preview"));
        DomainService.check(preview.length() > 0);
        for (int line = 0; line < preview.length(); line++) {
            JSONObject item = DomainService.obj(preview.opt(line));
            exact(item, LINE_KEYS);
            DomainService.integer(item.opt("frameIndex"), 1, 1);
            DomainService.check("up".equals(item.opt("pen")) || "down".equals(item.opt("pen")));
            JSONArray points = DomainService.arr(item.opt("points"));
            DomainService.check(points.length() >= 2);
            for (int point = 0; point < points.length(); point++) {
                JSONObject one = DomainService.obj(points.opt(point));
                exact(one, POINT_KEYS);
                DomainService.finite(one.opt("x"));
                DomainService.finite(one.opt("y"));
            }
        }
        JSONObject bounds = DomainService.obj(summary.opt("bounds"));
        exact(bounds, "minX", "minY", "maxX", "maxY");
        DomainService.check(DomainService.finite(bounds.opt("minX")) <= DomainService.finite(bounds.opt("maxX"))
                && DomainService.finite(bounds.opt("minY")) <= DomainService.finite(bounds.opt("maxY")));
        double length = DomainService.finite(summary.opt("cutLengthMm"));
        DomainService.check(length >= 0);
        return ApiTransport.object("name", data.name, "preview", preview, "bounds", bounds,
                "cutLengthMm", length, "estimatedFilmM2", data.area, "totalBytes", data.bytes.length,
                "filmSpanMm", DomainService.finite(summary.opt("filmSpanMm")));
    }
    /**
     * Dispatches by method name and never throws: every exception becomes an ok false object with
     * a code. Every method first needs a non-empty owner from a current host.
     */
    public JSONObject call(Host host, String method, Object value) {
        try {
            String owner = host == null ? null : host.ownerKey();
            if (owner == null || owner.isEmpty() || !owned(host, owner)) return failure("NOT_SIGNED_IN");
            if ("saCut.getState".equals(method)) {
                // getState takes no arguments: null, JSON null or an empty object.
                if (value != null && value != JSONObject.NULL) exact(DomainService.obj(value));
                synchronized (LOCK) { return ApiTransport.object("ok", true, "state", stateFor(owner)); }
            }
            JSONObject body = DomainService.obj(value);
            if ("saCut.prepare".equals(method)) return prepare(host, owner, body);
            if ("saCut.release".equals(method)) {
                exact(body, "preparedId");
                String id = DomainService.str(body.opt("preparedId"), 1, 64);
                // Release answers ok even when the id matches no ticket, so repeated or late
                // releases are harmless.
                synchronized (LOCK) { if (matches(host, owner, id)) clearTicket(); }
                return ApiTransport.object("ok", true);
            }
            if ("saCut.start".equals(method)) {
                exact(body, "preparedId", "verifyHeadTravel");
                String id = DomainService.str(body.opt("preparedId"), 1, 64);
                DomainService.check(body.opt("verifyHeadTravel") instanceof Boolean);
                synchronized (LOCK) {
                    if (active != null) return failure("BUSY");
                    if (!matches(host, owner, id)) return failure("PREPARATION_EXPIRED");
                    // Comparing the difference with zero stays correct when nanoTime wraps past
                    // Long.MAX_VALUE.
                    if (System.nanoTime() - ticket.deadline >= 0) {
                        clearTicket();
                        return failure("PREPARATION_EXPIRED");
                    }
                    if (ticket.device == null) return failure("DEVICE_MISSING");
                    // The ticket's data moves into the job and the ticket is cleared, which
                    // cancels its expiry. Bumping the generation makes any preparation still in
                    // flight, on any instance, fail with PREPARATION_EXPIRED.
                    Job job = new Job(host, ticket, (Boolean) body.opt("verifyHeadTravel"));
                    clearTicket();
                    active = job;
                    last = job.state;
                    ++jobGeneration;
                    Thread thread = new Thread(() -> run(job), "sa-cut-transfer");
                    thread.setDaemon(true);
                    thread.start();
                    return ApiTransport.object("ok", true, "jobId", job.state.id);
                }
            }
            if ("saCut.cancel".equals(method)) {
                exact(body, "jobId");
                String id = DomainService.str(body.opt("jobId"), 1, 64);
                synchronized (LOCK) {
                    // Only the owner's most recent job id is accepted. If that job has already
                    // finished, ok is returned and nothing changes.
                    if (last == null || !owner.equals(last.owner) || !id.equals(last.id))
                        return failure("INVALID_REQUEST");
                    if (active != null) {
                        // While the job runs, only the host that started it may cancel it.
                        if (active.host != host) return failure("INVALID_REQUEST");
                        active.cancelled = true;
                    }
                }
                return ApiTransport.object("ok", true);
            }
            if ("saCut.retryHistory".equals(method)) {
                exact(body, "jobId");
                String id = DomainService.str(body.opt("jobId"), 1, 64);
                Receipt receipt;
                boolean launch;
                CompletableFuture<Boolean> flight;
                synchronized (LOCK) {
                    receipt = pending.get(id);
                    if (receipt == null || !receipt.state.owner.equals(owner))
                        return failure("INVALID_REQUEST");
                    // A non-null flight means a report is already running; this caller waits on
                    // the same future instead of sending a second one.
                    launch = receipt.flight == null;
                    if (launch) {
                        receipt.flight = new CompletableFuture<>();
                        receipt.state.sync = "pending";
                    }
                    flight = receipt.flight;
                }
                // The launching caller sends the report on its own thread, and every caller then
                // blocks on the shared result.
                if (launch) report(host, receipt, true);
                boolean saved = flight.get();
                if (!owned(host, owner)) return failure("CANCELLED");
                if (saved) return ApiTransport.object("ok", true);
                return failure("HISTORY_UPDATE_FAILED");
            }
            return failure("INVALID_REQUEST");
        } catch (Failure failure) {
            // Only prepare passes PART_CROSSES_FILM through; every other code is limited to the
            // known list, with INVALID_REQUEST as fallback.
            return failure("saCut.prepare".equals(method) ? preparationCode(failure.code)
                    : bounded(failure.code, "INVALID_REQUEST"));
        } catch (Exception ignored) {
            return failure("INVALID_REQUEST");
        }
    }
    /**
     * Callers hold LOCK. A ticket without data is still preparing and cannot be started or
     * released. A host that has been garbage collected never matches.
     */
    private boolean matches(Host host, String owner, String id) {
        return ticket != null && ticket.data != null && ticket.host.get() == host
                && owner.equals(ticket.owner) && id.equals(ticket.id);
    }
    private static String preparationCode(Object value) {
        return "PART_CROSSES_FILM".equals(value) ? "PART_CROSSES_FILM" : bounded(value,
                "INVALID_REQUEST");
    }
    /**
     * Keeps only codes on the known list; non-strings and unknown codes get the fallback, so
     * "DISK_FULL" with fallback "NETWORK_ERROR" yields "NETWORK_ERROR".
     */
    private static String bounded(Object value, String fallback) {
        boolean known = value instanceof String && switch ((String) value) {
            case "NOT_SIGNED_IN", "PROFILE_CONFLICT", "ACCOUNT_INACTIVE", "EMPTY_GEOMETRY",
                    "INVALID_FRAMES", "GEOMETRY_LIMIT", "BUSY",
                    "PREPARATION_EXPIRED", "DEVICE_MISSING", "DRIVER_UNAVAILABLE",
                    "DEVICE_NOT_READY", "DEVICE_BUSY", "OPEN_FAILED", "OUTSIDE_FILM",
                    "HEAD_TRAVEL_UNVERIFIED", "HEAD_TRAVEL_INSUFFICIENT", "CANCELLED",
                    "WRITE_FAILED", "CLOSE_FAILED", "STATUS_FAILED", "TOO_LARGE",
                    "NETWORK_ERROR", "SESSION_REJECTED", "SERVER_ERROR",
                    "BAD_RESPONSE", "INVALID_REQUEST" -> true;
            default -> false;
        };
        return known ? (String) value : fallback;
    }
    private static final class Data {
        final String name, snapshot, options;
        final byte[] bytes;
        final double area;
        final int chunk, min, max;
        /**
         * Accepts only a single-frame, whole, unsegmented job for the fixed profile and machine
         * settings; any other value fails the shape check.
         */
        Data(String name, JSONObject root, JSONObject summary) throws Exception {
            this.name = name;
            exact(root, "ok", "summary", "payloadBase64", "snapshotPdb", "travelEnvelope");
            DomainService.check(name.equals(summary.opt("name")) && "sa-star".equals(summary.opt("profileKey"))
                    && "Sa*".equals(summary.opt("profileName")));
            DomainService.integer(summary.opt("frameCount"), 1, 1);
            int total = (int) DomainService.integer(summary.opt("totalBytes"), 1, MAX_BYTES);
            // The Base64 text is capped at the padded length for total bytes: 10 bytes gives (12 /
            // 3) * 4 = 16 characters. The decoded length must then equal total exactly.
            String payload = DomainService.str(root.opt("payloadBase64"), 1, ((total + 2) / 3) * 4);
            bytes = Base64.getDecoder().decode(payload);
            DomainService.check(bytes.length == total);
            snapshot = DomainService.str(root.opt("snapshotPdb"), 1, MAX_SNAPSHOT);
            // The snapshot must begin with the fixed marker and carry content after it.
            DomainService.check(snapshot.startsWith("SUPRNST001") && snapshot.length() > 10);
            area = DomainService.finite(summary.opt("estimatedFilmM2"));
            DomainService.check(area >= 0);
            JSONObject opt = DomainService.obj(summary.opt("options"));
            exact(opt, "segmented", "frameLengthMm", "overlapMm", "feedExtentMm", "deliveryMode",
                    "range", "endPosition", "endExtraMm", "effectiveMachine", "frameByteTotals");
            DomainService.check(Boolean.FALSE.equals(opt.opt("segmented"))
                    && "whole".equals(opt.opt("deliveryMode"))
                    && opt.opt("frameLengthMm") == JSONObject.NULL);
            DomainService.integer(opt.opt("overlapMm"), 0, 0);
            DomainService.integer(opt.opt("endExtraMm"), 0, 0);
            DomainService.check("end".equals(opt.opt("endPosition")));
            double extent = DomainService.finite(opt.opt("feedExtentMm"));
            // The feed extent must lie between 0.025 and 200000 and equal filmSpanMm exactly.
            DomainService.check(extent >= 0.025 && extent <= 200000
                    && extent == DomainService.finite(summary.opt("filmSpanMm")));
            JSONObject range = DomainService.obj(opt.opt("range"));
            exact(range, "startFrame", "endFrame");
            DomainService.integer(range.opt("startFrame"), 1, 1);
            DomainService.integer(range.opt("endFrame"), 1, 1);
            JSONArray totals = DomainService.arr(opt.opt("frameByteTotals"));
            DomainService.check(totals.length() == 1);
            DomainService.integer(totals.opt(0), total, total);
            JSONObject machine = DomainService.obj(opt.opt("effectiveMachine"));
            exact(machine, "overcutMm", "toolOffsetMm", "precut", "flatness", "chunkSize",
                    "chunkDelayMs", "serial");
            DomainService.check(machine.opt("serial") == JSONObject.NULL
                    && Boolean.FALSE.equals(machine.opt("precut"))
                    && DomainService.finite(machine.opt("overcutMm")) == 2.5
                    && DomainService.finite(machine.opt("toolOffsetMm")) == 0
                    && DomainService.finite(machine.opt("flatness")) == 1.2);
            // Only a chunk size of 256 is accepted, and run uses it as its write size.
            chunk = (int) DomainService.integer(machine.opt("chunkSize"), 256, 256);
            DomainService.integer(machine.opt("chunkDelayMs"), 0, 0);
            // Options are kept as text and parsed anew in each submission, so a submission never
            // shares the validated object.
            options = opt.toString();
            JSONObject envelope = DomainService.obj(root.opt("travelEnvelope"));
            exact(envelope, "minLateralUnits", "maxLateralUnits");
            // Max is bounded below by min, so min is never above max; both fit in an int for the
            // casts.
            min = (int) DomainService.integer(envelope.opt("minLateralUnits"), 0, 8000000L);
            max = (int) DomainService.integer(envelope.opt("maxLateralUnits"), min, 8000000L);
        }
        /**
         * The job id and result token sent here are the same ones report later sends, so the
         * backend can pair the receipt with this admission.
         */
        JSONObject submission(State job, String token) throws Exception {
            return ApiTransport.object("jobId", job.id, "resultToken", token, "name", name,
                    "data", snapshot, "profileKey", "sa-star", "profileName", "Sa*",
                    "options", new JSONObject(options), "areaM2", area, "frameStart", 1,
                    "frameEnd", 1, "frameCount", 1, "totalBytes", bytes.length);
        }
    }
    /**
     * The host is weakly held so a waiting ticket does not keep it alive. Data, deadline and
     * expiry stay unset until the preparation commits.
     */
    private static final class Ticket {
        final String id = UUID.randomUUID().toString(), owner, device;
        final WeakReference<Host> host;
        Data data;
        ScheduledFuture<?> expiry;
        long deadline;
        Ticket(Host host, String owner, String device) {
            this.host = new WeakReference<>(host);
            this.owner = owner;
            this.device = device;
        }
    }
    private static final class State {
        final String id = UUID.randomUUID().toString(), owner;
        final int total;
        /**
         * Phase moves from admitting, through verifyingTravel when requested and transmitting, to
         * transmitted, failed or cancelled. Sync is null, pending, saved or failed; both change
         * under LOCK.
         */
        String phase = "admitting", error, sync;
        int sent;
        State(String owner, int total) {
            this.owner = owner;
            this.total = total;
        }
    }
    private static final class Job {
        final Host host;
        final String token, device;
        final Data data;
        final State state;
        final boolean verify;
        /**
         * Volatile because other threads set it under LOCK while the transfer thread reads it
         * without the lock.
         */
        volatile boolean cancelled;
        /**
         * Written and read only on the transfer thread, by admit and then by finish.
         */
        boolean receiptRequired;
        Job(Host host, Ticket prepared, boolean verify) {
            this.host = host;
            device = prepared.device;
            data = prepared.data;
            state = new State(prepared.owner, data.bytes.length);
            this.verify = verify;
            byte[] entropy = new byte[32];
            RANDOM.nextBytes(entropy);
            // 32 random bytes encode to 43 URL-safe characters without padding.
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(entropy);
        }
        boolean current() { return !cancelled && owned(host, state.owner) && !cancelled; }
        void checkCurrent() throws Failure { if (!current()) throw new Failure("CANCELLED"); }
        /**
         * Currency is checked on both sides because the host's readiness probe may block while the
         * job is cancelled.
         */
        void ready() throws Failure {
            checkCurrent();
            boolean ready = host.ready(device);
            checkCurrent();
            if (!ready) throw new Failure("DEVICE_NOT_READY");
        }
    }
    private static final class Receipt {
        final State state;
        final String token, json;
        CompletableFuture<Boolean> flight;
        Receipt(Job job) {
            state = job.state;
            token = job.token;
            // The report body is fixed when the receipt is made, so retries resend the same
            // outcome. lastCompletedFrame is 1 only on success.
            json = ApiTransport.object("status", state.phase, "bytesSent", state.sent,
                    "lastCompletedFrame", state.error == null ? 1 : JSONObject.NULL,
                    "errorCode", nullable(state.error)).toString();
        }
    }
    private static void admit(Job job) throws Exception {
        JSONObject body = job.data.submission(job.state, job.token);
        job.checkCurrent();
        // Set before the call, so if the host throws anything else, a receipt is still filed
        // because the backend may have taken the job.
        job.receiptRequired = true;
        JSONObject envelope;
        try {
            envelope = job.host.admit(body);
        } catch (DomainBackend.Failure e) {
            // A receipt is skipped for client errors (4xx), or at status 0 for the three local
            // codes. Status 0 with a timeout code, or 503, still needs one; 404, or status 0 with
            // CANCELLED, does not.
            job.receiptRequired = (e.status != 0
                    || (!"NOT_SIGNED_IN".equals(e.code) && !"INVALID_REQUEST".equals(e.code)
                    && !"CANCELLED".equals(e.code))) && (e.status < 400 || e.status >= 500);
            throw new Failure(bounded(e.code, "NETWORK_ERROR"));
        }
        if (envelope == null) throw new Failure("BAD_RESPONSE");
        int status = (int) DomainService.integer(envelope.opt("status"), 100, 599);
        job.receiptRequired = status < 400 || status >= 500;
        JSONObject reply = envelope.optJSONObject("body");
        if (status == 401 && reply != null && "unauthorized".equals(reply.opt("error")))
            throw new Failure("SESSION_REJECTED");
        if (status == 403 && reply != null && "account_expired".equals(reply.opt("error")))
            throw new Failure("ACCOUNT_INACTIVE");
        // Only 201 admits the job; a 200 is treated as malformed.
        if (status != 201) throw new Failure(status == 200 ? "BAD_RESPONSE" : "SERVER_ERROR");
        if (reply == null || !job.state.id.equals(reply.opt("jobId"))
                || !"accepted".equals(reply.opt("status"))) throw new Failure("BAD_RESPONSE");
        // Exact key checks run after the status and echo checks, so an extra field still fails
        // with BAD_RESPONSE.
        exact(envelope, "status", "body");
        exact(reply, "cutId", "jobId", "status");
        DomainService.integer(reply.opt("cutId"), 1, DomainService.SAFE);
    }
    private static void run(Job job) {
        Out out = null;
        // Stage holds the code reported for the step in progress when an exception carries no
        // known code.
        String stage = "DEVICE_NOT_READY";
        String failure = null;
        try {
            job.ready();
            stage = "NETWORK_ERROR";
            admit(job);
            job.checkCurrent();
            synchronized (LOCK) { job.state.sync = "pending"; }
            stage = "DEVICE_NOT_READY";
            // Readiness is checked again because admission is a network call and the device may
            // have changed meanwhile.
            job.ready();
            stage = "OPEN_FAILED";
            out = job.host.open(job.device);
            if (out == null) throw new Failure("OPEN_FAILED");
            job.checkCurrent();
            if (job.verify) {
                stage = "HEAD_TRAVEL_UNVERIFIED";
                synchronized (LOCK) { job.state.phase = "verifyingTravel"; }
                SaTravel.verify(out, job.data.min, job.data.max, job::current);
                job.checkCurrent();
            }
            stage = "WRITE_FAILED";
            synchronized (LOCK) { job.state.phase = "transmitting"; }
            // One buffer is reused for every chunk. Partial writes move the offset by what was
            // written: 600 bytes take writes of 256, 256 and 88 when each write completes fully.
            byte[] chunk = new byte[job.data.chunk];
            int offset = 0;
            while (offset < job.data.bytes.length) {
                int length = Math.min(chunk.length, job.data.bytes.length - offset);
                System.arraycopy(job.data.bytes, offset, chunk, 0, length);
                job.checkCurrent();
                int written = out.write(chunk, 0, length, 5000);
                // A count outside 1 to length, including a timed-out zero, ends the transfer.
                if (written <= 0 || written > length) throw new Failure("WRITE_FAILED");
                offset += written;
                synchronized (LOCK) { job.state.sent = offset; }
            }
        } catch (Exception e) {
            // Cancellation or sign-out outranks whatever the exception said. A shape error from
            // admission reads as BAD_RESPONSE.
            failure = !job.current() ? "CANCELLED"
                    : e instanceof Failure ? bounded(((Failure) e).code, stage)
                    : e instanceof DomainService.Shape ? "BAD_RESPONSE" : stage;
        } finally {
            if (out != null) try { out.close(); } catch (Exception closeError) {
                // A failed close replaces the result unless head travel was already the cause;
                // device-level codes reported by close only fill in a missing result.
                if (!"HEAD_TRAVEL_UNVERIFIED".equals(failure) && !"HEAD_TRAVEL_INSUFFICIENT".equals(failure)) {
                    // A close error that is not a Failure has no code and so becomes CLOSE_FAILED.
                    // For example, a Failure with DEVICE_NOT_READY from close after a clean
                    // transfer becomes the result, but after WRITE_FAILED the result stays
                    // WRITE_FAILED.
                    String code = closeError instanceof Failure ? ((Failure) closeError).code : null;
                    if (!"DEVICE_MISSING".equals(code)
                            && !"DEVICE_NOT_READY".equals(code)
                            && !"CANCELLED".equals(code) && !"WRITE_FAILED".equals(code)
                            && !"STATUS_FAILED".equals(code)) failure = "CLOSE_FAILED";
                    else if (failure == null) failure = code;
                }
            }
        }
        // Called after close so the recorded outcome includes close errors.
        finish(job, failure);
    }
    /**
     * Under LOCK the final phase is set and any receipt is filed with its flight already set, so a
     * retry arriving meanwhile joins this report. Clearing active allows the next start; the
     * report itself runs outside the lock.
     */
    private static void finish(Job job, String failure) {
        Receipt receipt;
        synchronized (LOCK) {
            job.state.error = failure;
            job.state.phase = failure == null ? "transmitted" : "CANCELLED".equals(failure) ? "cancelled" : "failed";
            if (job.receiptRequired) {
                receipt = new Receipt(job);
                pending.put(job.state.id, receipt);
                receipt.flight = new CompletableFuture<>();
                job.state.sync = "pending";
            } else receipt = null;
            active = null;
        }
        if (receipt != null) report(job.host, receipt, false);
    }
    /**
     * An automatic report only needs the owner to match; a user-requested retry also needs the
     * host to be current. Any exception counts as unsaved.
     */
    private static void report(Host host, Receipt receipt, boolean explicit) {
        boolean saved = false;
        try {
            saved = receipt.state.owner.equals(host.ownerKey())
                    && (!explicit || host.current())
                    && host.report(receipt.state.id, receipt.token, new JSONObject(receipt.json));
        } catch (Exception ignored) {
        }
        synchronized (LOCK) {
            CompletableFuture<Boolean> flight = receipt.flight;
            // Flight is cleared before completion so the next retry starts a fresh attempt. A
            // failed receipt stays in pending for that retry, and a saved one leaves it.
            receipt.flight = null;
            receipt.state.sync = saved ? "saved" : "failed";
            if (saved) pending.remove(receipt.state.id);
            flight.complete(saved);
        }
    }
}
