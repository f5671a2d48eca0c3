/*
 * Holds the signed-in session and coordinates password login, a one-time restore from remembered
 * credentials, logout, and token-bearing calls through ApiTransport. A rising generation counter
 * acts as the cancellation token. Every login, logout, install or invalidatePending advances it,
 * and each network call gets a check that its captured generation is still current, so superseded
 * work reports CANCELLED and is never installed. Two monitors are used: credentialIo for
 * RememberedLogin storage and the store itself for state, always taken in that order when both are
 * held. Callers read generation() first and pass it to the generation-taking overloads to tie
 * their work to the session they saw.
 */
package com.calsaren.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionStore {
    private final ApiTransport api;
    private final RememberedLogin remember;
    /**
     * Guards every RememberedLogin read and write so that preparing, publishing, loading and
     * clearing never interleave; when the store lock is also needed it is taken inside this one.
     */
    private final Object credentialIo = new Object();
    /**
     * A captured value stays valid only until the next advance(), after which every check against
     * it fails.
     */
    private long gen;
    private Active session;
    /**
     * The restore attempt in flight, if any; other getSession callers wait on it instead of
     * starting their own.
     */
    private Restore restoring;
    /**
     * The generation a successful restore started from, kept so callers that captured it before
     * the restore's own advance can still read the restored session; the next advance clears it.
     */
    private Long sharedRestoreSource;
    /**
     * Counts installed sessions; logout uses it to detect a newer login, and the storage-key
     * overload of authorizedRequest works only while it is exactly one.
     */
    private long publications;
    /**
     * Restore from remembered credentials runs at most once per store, and never after an explicit
     * login or logout.
     */
    private boolean restoreAllowed = true;

    SessionStore(Context context, String configuredBaseUrl) {
        // The transport is told whether the app is debuggable, read from the application flags.
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        api = new ApiTransport(configuredBaseUrl, debug);
        remember = new RememberedLogin(context, api.base);
    }

    SessionStore(ApiTransport api, RememberedLogin remember) {
        this.api = api;
        this.remember = remember;
    }

    synchronized long generation() { return gen; }

    synchronized String storageKey() { return session == null ? null : session.key; }

    /**
     * Cancels every in-flight login, restore and request but leaves the session installed; callers
     * must re-read the generation.
     */
    synchronized void invalidatePending() {
        advance();
    }

    /**
     * Bumping the counter invalidates all captured generations, dropping the restore marker
     * releases its waiters, and notifyAll wakes threads blocked in getSessionImpl. Callers must
     * hold this lock.
     */
    private void advance() {
        gen++;
        restoring = null;
        sharedRestoreSource = null;
        notifyAll();
    }

    boolean rememberSupported() {
        synchronized (credentialIo) { return remember.supported(); }
    }

    private synchronized boolean current(long generation) { return generation == gen; }

    private static LoginResult fail(Code code) {
        return new LoginResult(code, 0, null);
    }

    private static LoginResult bad(int status, String reason) {
        return new LoginResult(Code.BAD_RESPONSE, status, reason);
    }

    /**
     * Only finite numbers above zero pass; strings, booleans, NaN and infinities fail.
     */
    private static boolean positive(Object value) {
        return value instanceof Number && ((Number) value).doubleValue() > 0
            && Double.isFinite(((Number) value).doubleValue());
    }

    /**
     * Requires whole seconds within DomainService.SAFE: 120 passes, 1.5 fails because its long
     * value differs, and non-numbers fail through positive.
     */
    private static boolean seconds(Object value) {
        return positive(value) && ((Number) value).doubleValue() <= DomainService.SAFE
            && ((Number) value).doubleValue() == ((Number) value).longValue();
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /**
     * Numbers lose any trailing ".0" and switch to exponent form outside the range from 1e-6
     * inclusive to 1e21 exclusive, so 42.0 gives "42" and 1e21 gives "1e+21". Non-numbers fall
     * back to string(), so a string id is kept and anything else becomes empty.
     */
    private static String idString(Object value) {
        if (!(value instanceof Number)) return string(value);
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number)) return "";
        if (number == 0) return "0";
        BigDecimal decimal = BigDecimal.valueOf(number).stripTrailingZeros();
        if (Math.abs(number) >= 1e-6 && Math.abs(number) < 1e21) return decimal.toPlainString();
        // This is the power of ten of the leading digit: for 1.5e-7 the stripped decimal has
        // precision 2 and scale 8, so 2 - 1 - 8 = -7, giving "1.5e-7".
        int exponent = decimal.precision() - 1 - decimal.scale();
        return decimal.movePointLeft(exponent).toPlainString() + "e" + (exponent >= 0 ? "+" : "") + exponent;
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of base URL and account identity in
     * array-shaped text, so one account on two servers gets two keys.
     */
    private static String key(String base, String accountIdentity) {
        String input = "[\"" + base + "\",\"" + accountIdentity + "\"]";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            // Each byte becomes two hex digits, high nibble first.
            for (byte value : hash) out.append("0123456789abcdef".charAt((value & 255) >>> 4)).append("0123456789abcdef".charAt(value & 15));
            return out.toString();
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }

    /**
     * The transport gets a check against the captured generation so a superseded login can be cut
     * short. Transport failures keep their code, status and reason. Non-2xx replies map to a
     * specific Code only for the listed status and error pairs, and to SERVER_ERROR otherwise.
     */
    private LoginResult request(String username, String password, long generation) {
        ApiTransport.Reply response;
        try {
            response = api.login(username, password, () -> current(generation));
        } catch (ApiTransport.Failure failure) {
            return new LoginResult(Code.valueOf(failure.code), failure.status, failure.reason);
        }
        JSONObject json = response.body;
        int status = response.status;
        if (status < 200 || status >= 300) {
            Object error = json.opt("error");
            Code code = Code.SERVER_ERROR;
            if (status == 401 && "invalid_credentials".equals(error)) code = Code.INVALID_CREDENTIALS;
            else if (status == 403 && "account_expired".equals(error)) code = Code.ACCOUNT_INACTIVE;
            else if (status == 403 && "device_not_allowed".equals(error)) code = Code.DEVICE_NOT_ALLOWED;
            else if (status == 400 && "invalid_request".equals(error)) code = Code.INVALID_REQUEST;
            // Mapped HTTP errors carry the status but no reason.
            return new LoginResult(code, status, null);
        }
        String token = string(json.opt("token"));
        String accountIdentity = string(json.opt("accountIdentity"));
        // A 2xx reply needs a non-empty token, a user object, a 64-character lowercase hex
        // accountIdentity, a non-empty id and username, and a well-formed subscription; each
        // failure is BAD_RESPONSE with a reason string.
        if (token.isEmpty()) return bad(status, "missing-token");
        JSONObject user = json.optJSONObject("user");
        if (user == null || !accountIdentity.matches("[0-9a-f]{64}")) return bad(status, "invalid-account");
        String identity = idString(user.opt("id")), accountUsername = string(user.opt("username"));
        if (identity.isEmpty() || accountUsername.isEmpty()) return bad(status, "invalid-account");
        JSONObject subscription = user.optJSONObject("subscription");
        // The subscription needs whole-second startsAt and endsAt with endsAt later, positive
        // days, status "active", and endedAt present as explicit JSON null; a missing endedAt
        // gives plain null from opt and fails.
        if (subscription == null || !seconds(subscription.opt("startsAt"))
                || !seconds(subscription.opt("endsAt")) || subscription.optLong("endsAt") <= subscription.optLong("startsAt")
                || !positive(subscription.opt("days")) || !"active".equals(subscription.opt("status"))
                || subscription.opt("endedAt") != JSONObject.NULL) return bad(status, "invalid-subscription");
        String storageKey = key(api.base, accountIdentity);
        // This projection is what callers see; createdAt is copied only when positive, otherwise
        // it is JSON null.
        JSONObject account = ApiTransport.object("id", identity, "storageKey", storageKey, "username", accountUsername,
            "createdAt", positive(user.opt("createdAt")) ? user.opt("createdAt") : JSONObject.NULL,
            "subscription", ApiTransport.object("startsAt", subscription.optLong("startsAt"),
                "endsAt", subscription.optLong("endsAt"), "days", subscription.opt("days")));
        return new LoginResult(new Active(token, storageKey, account));
    }

    private static boolean jsSpace(char value) {
        // Trimming whitespace: the byte-order mark, Unicode space separators, and the controls
        // from tab through carriage return.
        return value == 0xFEFF || Character.isSpaceChar(value) || (value >= 9 && value <= 13);
    }

    JSONObject login(JSONObject body) { return loginImpl(body, null); }

    /**
     * Returns CANCELLED without any network call when the given generation is stale.
     */
    JSONObject login(JSONObject body, long expectedGeneration) { return loginImpl(body, expectedGeneration); }

    /**
     * Checks run under the store lock, the network call runs with no lock held, and the outcome is
     * committed under credentialIo and then this. Starting disables restore and advances the
     * generation, cancelling any in-flight restore or request.
     */
    private JSONObject loginImpl(JSONObject body, Long expectedGeneration) {
        Credentials credentials = Credentials.parse(body);
        // Only a boolean true asks to remember; the string "true" or a missing field does not.
        boolean remember = body != null && Boolean.TRUE.equals(body.opt("remember"));
        long generation;
        synchronized (this) {
            // The generation check comes first, so a stale caller gets CANCELLED even with a
            // malformed body.
            if (expectedGeneration != null && gen != expectedGeneration) return fail(Code.CANCELLED).json();
            if (credentials == null) return fail(Code.INVALID_REQUEST).json();
            restoreAllowed = false;
            advance();
            generation = gen;
        }
        LoginResult result = request(credentials.username, credentials.password, generation);
        if (result.active == null) {
            // A failure still reads CANCELLED if anything advanced the generation during the call.
            synchronized (this) { return (gen != generation ? fail(Code.CANCELLED) : result).json(); }
        }
        synchronized (credentialIo) {
            if (!current(generation)) return fail(Code.CANCELLED).json();
            File pending = null;
            try {
                // The remembered file is prepared before taking the store lock, keeping that I/O
                // outside it; if preparing fails the login still succeeds, just without
                // remembering.
                if (remember) {
                    try {
                        pending = this.remember.prepare(credentials.username, credentials.password);
                    } catch (Exception ignored) {
                        pending = null;
                    }
                }
                synchronized (this) {
                    // Rechecked because prepare ran without the store lock.
                    if (gen != generation) return fail(Code.CANCELLED).json();
                    try {
                        // Without a prepared file any older remembered login is cleared, so stored
                        // credentials match the latest successful login; a publish error also
                        // falls back to clearing.
                        if (pending == null) this.remember.clear();
                        else this.remember.publish(pending);
                    } catch (Exception exception) {
                        this.remember.clear();
                    }
                    // Installing advances again, so the caller's generation is stale afterwards
                    // and must be re-read.
                    install(result.active);
                    return result.json();
                }
            } finally {
                // Runs on every exit, including after publish and on cancellation.
                RememberedLogin.discard(pending);
            }
        }
    }

    /**
     * Advancing here cancels requests captured against the previous session. Caller holds this
     * lock.
     */
    private void install(Active active) {
        session = active;
        publications++;
        advance();
    }

    JSONObject getSession() {
        return getSessionImpl(null);
    }

    /**
     * Returns null unless owner is the current generation or the one a completed restore started
     * from.
     */
    JSONObject getSession(long owner) {
        return getSessionImpl(owner);
    }

    /**
     * Returns a fresh account copy when signed in. Otherwise it joins an in-flight restore or, if
     * still allowed, starts the only restore this store will run. Null means signed out,
     * cancelled, interrupted or restore failed.
     */
    private JSONObject getSessionImpl(Long owner) {
        Restore attempt;
        long generation;
        synchronized (this) {
            if (owner != null && gen != owner && !owner.equals(sharedRestoreSource)) return null;
            if (session != null) return session.account();
            Restore existing = restoring;
            // Waiting releases the store lock; the loop ends when the attempt's finally block or
            // any advance() replaces restoring.
            if (existing != null) {
                try {
                    while (restoring == existing) wait();
                } catch (InterruptedException ignored) {
                    // The interrupt flag is restored before returning null.
                    Thread.currentThread().interrupt();
                    return null;
                }
                // The joined attempt counts only if it installed a session and nothing advanced or
                // replaced it since; a logout during the wait makes gen differ from finishedAt and
                // yields null.
                return existing.result != null && gen == existing.finishedAt && session == existing.result ? session.account() : null;
            }
            // Once a login, logout or earlier restore has cleared this, no further restore runs.
            if (!restoreAllowed) return null;
            restoreAllowed = false;
            attempt = new Restore();
            restoring = attempt;
            generation = gen;
        }
        try {
            Credentials credentials;
            synchronized (credentialIo) {
                // An unsupported store or a cancelled attempt ends quietly with null.
                if (!current(generation) || !remember.supported()) return null;
                credentials = Credentials.parse(remember.load());
            }
            if (credentials == null || !current(generation)) return null;
            // The network call holds neither lock, so other callers are not blocked.
            LoginResult result = request(credentials.username, credentials.password, generation);
            synchronized (credentialIo) {
                synchronized (this) {
                    if (gen != generation) return null;
                    if (result.active != null) {
                        attempt.result = result.active;
                        install(result.active);
                        // Set after install because install's advance() clears it, so callers
                        // holding the pre-restore generation can still read the session.
                        sharedRestoreSource = generation;
                        // Waiters compare this with gen to tell whether anything advanced after
                        // this install.
                        attempt.finishedAt = gen;
                        return session.account();
                    }
                    // Only a 401 or 403 discards remembered credentials; network and other
                    // failures keep them.
                    if (result.status == 401 || result.status == 403) remember.clear();
                    return null;
                }
            }
        } finally {
            synchronized (this) {
                // Cleared only if advance() has not already replaced it, then waiters are woken.
                if (restoring == attempt) {
                    restoring = null;
                    notifyAll();
                }
            }
        }
    }

    void logout() {
        logoutImpl(null);
    }

    /**
     * Throws IllegalStateException("CANCELLED") on a stale generation, leaving the session
     * untouched.
     */
    void logout(long expectedGeneration) {
        logoutImpl(expectedGeneration);
    }

    /**
     * The session goes and restore is disabled at once; remembered credentials are cleared later
     * under credentialIo. The publication count taken first keeps that clear from wiping
     * credentials that a login finishing in between just saved.
     */
    private void logoutImpl(Long expectedGeneration) {
        long publication;
        synchronized (this) {
            if (expectedGeneration != null && gen != expectedGeneration) throw new IllegalStateException("CANCELLED");
            restoreAllowed = false;
            session = null;
            advance();
            publication = publications;
        }
        synchronized (credentialIo) {
            synchronized (this) {
                if (publication == publications) remember.clear();
            }
        }
    }

    /**
     * Uses the token of the session current at the given generation and returns status and body.
     * If the generation advanced or the session changed during the call, CANCELLED is thrown in
     * place of both a reply and a transport failure.
     */
    JSONObject authorizedRequest(long generation, String method, String path, JSONObject body, int maxResponseBytes)
        throws DomainBackend.Failure {
        Active current = capture(generation);
        ApiTransport.Reply reply;
        try {
            reply = api.authorized(method, path, body, maxResponseBytes, current.token, () -> current(generation));
        } catch (ApiTransport.Failure failure) {
            synchronized (this) {
                if (gen != generation || session != current) throw domainCancelled();
            }
            throw new DomainBackend.Failure(failure.code, failure.reason, failure.status);
        }
        synchronized (this) {
            if (gen != generation || session != current) throw domainCancelled();
        }
        return ApiTransport.object("status", reply.status, "body", reply.body);
    }

    /**
     * Unlike authorizedRequest, a 4xx outcome is returned even after cancellation, and a transport
     * failure with a 4xx status becomes a reply with that status and an empty body. Any other
     * outcome after cancellation throws CANCELLED. Only the generation is rechecked.
     */
    JSONObject admitSaCut(long generation, JSONObject body) throws DomainBackend.Failure {
        Active current = capture(generation);
        try {
            ApiTransport.Reply reply = api.admitSaCut(body, current.token, () -> current(generation));
            if (!current(generation) && !definiteRejection(reply.status)) throw new DomainBackend.Failure("CANCELLED", null, reply.status);
            return ApiTransport.object("status", reply.status, "body", reply.body);
        } catch (ApiTransport.Failure failure) {
            if (definiteRejection(failure.status)) return ApiTransport.object("status", failure.status, "body", new JSONObject());
            throw new DomainBackend.Failure(failure.code, failure.reason, failure.status);
        }
    }

    /**
     * Same capture and recheck as authorizedRequest, but through the given transport, returning
     * the raw reply.
     */
    ApiTransport.Reply nestingStart(long generation, ApiTransport nesting, String pdb, JSONObject options)
        throws DomainBackend.Failure {
        Active current = capture(generation);
        ApiTransport.Reply reply;
        try {
            reply = nesting.nestingStart(pdb, options, current.token, () -> current(generation));
        } catch (ApiTransport.Failure failure) {
            synchronized (this) {
                if (gen != generation || session != current) throw domainCancelled();
            }
            throw new DomainBackend.Failure(failure.code, failure.reason, failure.status);
        }
        synchronized (this) {
            if (gen != generation || session != current) throw domainCancelled();
            return reply;
        }
    }

    /**
     * A stale generation throws CANCELLED; no session throws NOT_SIGNED_IN with status 0.
     */
    private synchronized Active capture(long generation) throws DomainBackend.Failure {
        if (gen != generation) throw domainCancelled();
        Active current = session;
        if (current == null) throw new DomainBackend.Failure("NOT_SIGNED_IN", null, 0);
        return current;
    }

    /**
     * Goes straight to the transport with the job's result token; no session or generation is
     * involved.
     */
    boolean reportSaCut(String jobId, String resultToken, JSONObject result) {
        return api.reportSaCut(jobId, resultToken, result);
    }

    private static DomainBackend.Failure domainCancelled() {
        return new DomainBackend.Failure("CANCELLED", null, 0);
    }

    /**
     * Accepted only while exactly one session has ever been installed and its key matches; after a
     * second login or a restore, publications exceeds 1 and every call is cancelled.
     */
    JSONObject authorizedRequest(String storageKey, String method, String path, JSONObject body,
            int maxResponseBytes) throws DomainBackend.Failure {
        long generation;
        synchronized (this) {
            if (session == null || publications != 1 || !session.key.equals(storageKey)) throw domainCancelled();
            generation = gen;
        }
        return authorizedRequest(generation, method, path, body, maxResponseBytes);
    }

    /**
     * Any 4xx status is a definite rejection.
     */
    private static boolean definiteRejection(int status) {
        return status >= 400 && status < 500;
    }

    private enum Code { INVALID_REQUEST, CANCELLED, INVALID_CREDENTIALS, ACCOUNT_INACTIVE, DEVICE_NOT_ALLOWED,
        SERVER_ERROR, BAD_RESPONSE, NETWORK_ERROR }

    /**
     * The account is kept as JSON text and reparsed by account(), so each caller gets its own copy
     * and cannot change the stored projection.
     */
    private static final class Active {
        final String token, key;
        final String projection;
        Active(String token, String key, JSONObject account) { this.token = token; this.key = key; projection = account.toString(); }
        JSONObject account() {
            try { return new JSONObject(projection); } catch (JSONException exception) {
                throw new IllegalStateException("Invalid account projection");
            }
        }
    }

    /**
     * Both fields are written and read under the store lock.
     */
    private static final class Restore { Active result; long finishedAt; }

    private static final class Credentials {
        final String username, password;
        Credentials(String username, String password) { this.username = username; this.password = password; }
        /**
         * Trims jsSpace from both ends of the username but not the password. A null body,
         * non-string fields, an empty or over-254-character trimmed username, or an empty or
         * over-1024-character password give null; lengths count UTF-16 units.
         */
        static Credentials parse(JSONObject body) {
            if (body == null) return null;
            String username = string(body.opt("username")), password = string(body.opt("password"));
            int start = 0, end = username.length();
            while (start < end && jsSpace(username.charAt(start))) start++;
            while (end > start && jsSpace(username.charAt(end - 1))) end--;
            if (end == start || end - start > 254 || password.isEmpty() || password.length() > 1024) return null;
            return new Credentials(username.substring(start, end), password);
        }
    }

    private static final class LoginResult {
        final Active active;
        final Code code;
        final int status;
        final String reason;
        LoginResult(Active active) { this.active = active; code = null; status = 0; reason = null; }
        LoginResult(Code code, int status, String reason) { active = null; this.code = code; this.status = status; this.reason = reason; }
        /**
         * Failure output carries the code name and a context with httpStatus (null when status is
         * 0) and reason; context itself becomes null when it has no entries.
         */
        JSONObject json() {
            if (active != null) return ApiTransport.object("ok", true, "account", active.account());
            JSONObject context = ApiTransport.object("httpStatus", status == 0 ? null : status, "reason", reason);
            return ApiTransport.object("ok", false, "code", code.name(), "context", context.length() == 0 ? null : context);
        }
    }
}
