/*
 * Routes actions from a web page's JavaScript bridge to the session, account files, catalog and
 * library, cutting, nesting and local SVG import, running the work on bounded thread pools and
 * posting each result back on the main looper. Each page gets a fresh token from activatePage. run
 * drops work and results once that token no longer owns the bridge, and Scope also ties service
 * calls to the session generation and storage key that were current when it was built. Login,
 * logout and session reads go through one process-wide single-thread pool and are tracked as an
 * AuthAttempt. While an attempt is pending, other signed-in actions are refused, and once an
 * attempt commits, the scope is discarded and outstanding thumbnails are dropped.
 */
package com.calsaren.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the JavaScript bridge lifetime for one Activity. Asynchronous calls
 * re-check the page token and session generation before delivering results.
 */
final class UiChannel {
    /**
     * Identity marker for a generic failure. run substitutes it when the work throws or the pool
     * rejects the task, and it is passed through to replies unchanged.
     */
    static final Object BRIDGE_ERROR = new Object();
    /**
     * One store per process, shared by every channel and created lazily by sessionFor.
     */
    private static SessionStore processSession;
    /**
     * Static single-thread pool with a 64-slot queue, shared by all channels, so auth,
     * remember-support and settings/workspace work runs one task at a time in submission order.
     */
    private static final ThreadPoolExecutor serial = pool(1, 64);

    /**
     * Class-level synchronization ensures concurrent first calls create only one store. Any
     * context passed after the first call is ignored.
     */
    private static synchronized SessionStore sessionFor(Context context) {
        if (processSession == null) {
            processSession = new SessionStore(context, context.getString(R.string.api_origin));
        }
        return processSession;
    }
    /**
     * The flag is true only when authenticate delivers the result of an attempt that committed.
     * Every other reply passes false.
     */
    interface Reply { void accept(Object result, boolean maintainOrigin); }

    /**
     * Serves as the backend for the catalog, library and nesting services, so every request they
     * make is checked against the page token, generation and key captured here.
     */
    private final class Scope implements DomainBackend.SettledPreviews, NestingService.Bound {
        /**
         * Field initializer reads the outer channel's page at construction, freezing the token
         * this scope belongs to.
         */
        final Object doc = page;
        final long gen;
        final String key;
        final CatalogService catalog;
        final LibraryService library;
        final NestingService jobs;

        Scope(long gen, String key) {
            this.gen = gen;
            this.key = key;
            catalog = new CatalogService(this);
            library = new LibraryService(this);
            jobs = new NestingService(nestingTransport, this);
        }

        /**
         * Fails as soon as another page takes the bridge or the session moves to a new generation
         * or storage key. For example, a logout that advances the generation turns every later
         * call from this scope into a failure.
         */
        public boolean valid() {
            return owns(doc) && gen == session.generation() &&
                    key.equals(session.storageKey());
        }

        @Override
        public ApiTransport.Reply start(String type1Pdb, JSONObject options)
                throws DomainBackend.Failure {
            // Reports staleness as a CANCELLED failure because this interface signals errors
            // through DomainBackend.Failure.
            if (!valid()) throw new DomainBackend.Failure("CANCELLED", null, 0);
            return session.nestingStart(gen, nestingTransport, type1Pdb, options);
        }

        /**
         * Also throws when the thread is interrupted, which Preview.cancel and shutdownNow use to
         * abort work in progress.
         */
        private void check() throws InterruptedException {
            if (!valid() || Thread.currentThread().isInterrupted())
                throw new InterruptedException();
        }

        @Override
        public JSONObject request(String method, String path, JSONObject body, int responseLimit)
                throws Exception {
            // Checking both before and after the backend call means a session change during the
            // request discards its response instead of returning it.
            check();
            JSONObject response = session.authorizedRequest(gen, method, path, body, responseLimit);
            check();
            return response;
        }

        @Override
        public Object geometry(String conversion, String payload) throws Exception {
            check();
            // Passes valid as a callback, so the conversion itself can notice that the scope went
            // stale.
            Object converted = processor.convert(conversion, payload, this::valid);
            check();
            return converted;
        }

        Object call(String action, Object args) throws Exception {
            check();
            // Routes by prefix: only "catalog." actions go to the catalog, and every other action,
            // including all userFiles.* actions, goes to the library.
            JSONObject result = action.startsWith("catalog.")
                    ? catalog.call(action, args) : library.call(action, args);
            check();
            return result;
        }
    }

    /**
     * Records which auth operation was admitted and the session generation at that moment.
     */
    private static final class AuthAttempt {
        final String op;
        final long admitted;
        AuthAttempt(String op, long admitted) {
            this.op = op;
            this.admitted = admitted;
        }
        boolean committed(long current) {
            // Login counts as committed two generations after admission, other operations one. For
            // example, admitted at 5, a login is committed at 7 and a logout at 6. Any other value
            // means not yet committed.
            return current == admitted + ("auth.login".equals(op) ? 2 : 1);
        }
    }

    /**
     * One thumbnail request, registered in live under its key. finish removes that exact entry
     * before calling back, so the callback fires at most once.
     */
    private final class Preview {
        final String key;
        final Scope scope;
        final Consumer<Object> callback;
        final Runnable task;
        volatile boolean cancelled;
        /**
         * Guarded by this Preview's monitor, so cancel interrupts only while the worker is still
         * inside this task.
         */
        Thread running;

        Preview(String key, Scope scope, String method, Object args, Consumer<Object> callback) {
            this.key = key;
            this.scope = scope;
            this.callback = callback;
            task = () -> {
                Object thumbnail;
                // Inside the lambda, this is the enclosing Preview, so the worker and cancel share
                // one lock.
                synchronized (this) { running = Thread.currentThread(); }
                try {
                    // A preview cancelled while still queued skips the backend call.
                    thumbnail = cancelled ? unavailable() : scope.call(method, args);
                } catch (Exception failure) {
                    thumbnail = unavailable();
                } finally {
                    synchronized (this) {
                        running = null;
                        // Clears any interrupt left by cancel under the same lock, so the pooled
                        // thread does not carry it into its next task.
                        Thread.interrupted();
                    }
                }
                Object result = thumbnail;
                main.post(() -> finish(result));
            };
        }

        void cancel() {
            if (cancelled) return;
            cancelled = true;
            // If the task was still queued, removing it means it will never run, so finish
            // delivers here. Otherwise the running thread is interrupted and its own posted finish
            // delivers the empty thumbnail, since cancelled is now set.
            if (previews.remove(task)) finish(unavailable());
            else synchronized (this) {
                if (running != null) running.interrupt();
            }
        }

        void finish(Object result) {
            // Removes only if the key still maps to this instance. This blocks a second delivery
            // and leaves a newer preview with the same key untouched.
            if (!live.remove(key, this)) return;
            // A cancelled or stale preview resolves to an empty thumbnail rather than an error.
            callback.accept(cancelled || !scope.valid() ? unavailable() : result);
        }
    }

    /**
     * Fixed-size pool with a bounded queue. Once the workers are busy and the queue is full,
     * execute throws RejectedExecutionException, which run and the thumbnail path handle.
     */
    private static ThreadPoolExecutor pool(int size, int queue) {
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue));
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor remote = pool(1, 32);
    /**
     * Two workers plus 20 queued thumbnails. Any request beyond that resolves immediately as
     * unavailable.
     */
    private final ThreadPoolExecutor previews = pool(2, 20);
    /**
     * One worker and one queue slot for local imports.
     */
    private final ThreadPoolExecutor imports = pool(1, 1);
    private final ThreadPoolExecutor nesting = pool(1, 8);
    private final SessionStore session;
    private final AccountFiles files;
    private final GeometryProcessor processor;
    private final SaCutBridge cuts;
    private final MainActivity host;
    private final Map<String, Preview> live = new HashMap<>();
    private final ApiTransport nestingTransport;
    /**
     * Volatile because worker threads read it in run and in Scope.valid.
     */
    private volatile Object page;
    // Token of the page currently allowed to use the bridge. Only that page's
    // token may clear the slot, and callers compare their token before trusting it.
    private static volatile Object activeDocument;
    private Scope currentScope;
    private AuthAttempt auth;
    private boolean importing;

    UiChannel(Activity activity) {
        session = sessionFor(activity.getApplicationContext());
        files = new AccountFiles(activity.getApplicationContext());
        processor = new GeometryProcessor(activity);
        cuts = new SaCutBridge(activity, session, processor);
        // Left null for other activity types, in which case localSvg.import answers CANCELLED.
        host = activity instanceof MainActivity ? (MainActivity) activity : null;
        // The second argument tells the transport whether this is a debuggable build.
        nestingTransport = ApiTransport.nesting(
                activity.getString(R.string.nesting_origin),
                (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    void foreground(boolean visible) {
        cuts.foreground(visible);
    }

    /**
     * Drops pending session state from the earlier page, then installs a new token. Because
     * activeDocument is static, this also takes ownership away from any other channel's page.
     */
    void activatePage() {
        synchronized (session) {
            session.invalidatePending();
            page = new Object();
            activeDocument = page;
        }
    }

    /**
     * Requires both this channel's own token and the process-wide slot to match, so a page
     * displaced by another channel loses ownership.
     */
    private boolean owns(Object token) {
        return token != null && page == token && activeDocument == token;
    }
    boolean ownsPage() { return owns(page); }

    /**
     * True from the moment an auth attempt commits until its completion runs on the main thread.
     * During that window, dispatch drops requests without replying.
     */
    boolean replacingPort() {
        AuthAttempt current = auth;
        return current != null && current.committed(session.generation());
    }

    private void authenticate(String action, Object args, Reply reply) {
        // Login requires a JSON object of credentials.
        if ("auth.login".equals(action) && !(args instanceof JSONObject)) {
            reply.accept(error("INVALID_REQUEST"), false);
            return;
        }
        final AuthAttempt attempt;
        synchronized (session) {
            // Drops the call without replying while a committed attempt awaits delivery.
            if (replacingPort()) return;
            if ("auth.getSession".equals(action)) {
                // Another authentication attempt is still in flight.
                if (auth != null) {
                    reply.accept(BRIDGE_ERROR, false);
                    return;
                }
                // An already stored session is answered directly under the
                // session lock; otherwise the read runs as a pending attempt.
                if (session.storageKey() != null) {
                    reply.accept(session.getSession(session.generation()), false);
                    return;
                }
            } else {
                // Login and logout discard any pending session state.
                session.invalidatePending();
            }
            // Capturing the generation under the session lock fixes the baseline that committed
            // later compares against.
            attempt = new AuthAttempt(action, session.generation());
            auth = attempt;
        }
        // Only login and logout reset the cut bridge. A session read leaves it untouched.
        if (!"auth.getSession".equals(action)) cuts.invalidate();
        run(serial, () -> {
            switch (action) {
                case "auth.getSession": return session.getSession(attempt.admitted);
                case "auth.login":
                    return session.login((JSONObject) args, attempt.admitted);
                case "auth.logout":
                    session.logout(attempt.admitted);
                    return JSONObject.NULL;
                default: return session.getSession(attempt.admitted);
            }
        }, result -> {
            // A newer attempt or invalidatePage has replaced this one. A login then gets CANCELLED
            // and other operations get BRIDGE_ERROR, unless another commit is pending.
            if (auth != attempt) {
                if (!replacingPort())
                    reply.accept("auth.login".equals(action)
                            ? error("CANCELLED") : BRIDGE_ERROR, false);
                return;
            }
            // Computed before auth is cleared, because clearing it ends replacingPort for every
            // later request.
            boolean replace = attempt.committed(session.generation());
            auth = null;
            // Forces scope() to build fresh services for the new session.
            if (replace) currentScope = null;
            reply.accept(result, replace);
            // Runs after the reply. cancelAll empties live first, so old previews end without
            // calling back.
            if (replace) cancelAll();
        });
    }

    void dispatch(String action, Object args, Consumer<Object> reply) {
        dispatch(action, args, (result, ignored) -> reply.accept(result));
    }

    void dispatch(String action, Object args, Reply reply) {
        if ("auth.getSession".equals(action) || "auth.login".equals(action)
                || "auth.logout".equals(action)) {
            // Auth actions need page ownership. Without it they get BRIDGE_ERROR.
            if (ownsPage()) authenticate(action, args, reply);
            else reply.accept(BRIDGE_ERROR, false);
            return;
        }
        if (replacingPort()) return;
        long gen = session.generation();
        // Wraps the reply so results arriving while a commit is pending are dropped.
        Consumer<Object> current = result -> {
            if (!replacingPort()) reply.accept(result, false);
        };
        switch (action) {
            case "auth.getRememberSupport":
                run(serial, session::rememberSupported, current);
                break;
            case "settings.loadDevice":
                run(serial, () -> files.call(action, args, null), current);
                break;
            case "settings.save":
            case "settings.loadAccount":
            case "workspace.load":
            case "workspace.save": {
                if (auth != null) { current.accept(BRIDGE_ERROR); return; }
                String key = session.storageKey();
                // Only a settings.save whose scope is "device" may run without a signed-in key, in
                // which case files receives a null key.
                boolean global = "settings.save".equals(action) && args instanceof JSONObject
                        && "device".equals(((JSONObject) args).opt("scope"));
                if (key == null && !global) {
                    current.accept(error("NOT_SIGNED_IN"));
                    return;
                }
                // The generation is checked on the worker before touching files and again when
                // delivering, so a logout in between yields NOT_SIGNED_IN. The key is captured at
                // dispatch time.
                run(serial, () -> session.generation() == gen
                        ? files.call(action, args, key) : error("NOT_SIGNED_IN"),
                        value -> current.accept(session.generation() != gen
                                ? error("NOT_SIGNED_IN") : value));
                break;
            }
            case "catalog.getItems":
            case "catalog.getOptions":
            case "catalog.openPattern":
            case "userFiles.list":
            case "userFiles.open":
            case "userFiles.openShared":
            case "userFiles.saveTemplate":
            case "userFiles.updateTemplate":
            case "userFiles.deleteTemplate": {
                if (auth != null) { current.accept(BRIDGE_ERROR); return; }
                Scope scope = scope();
                if (scope == null) {
                    current.accept(error("NOT_SIGNED_IN"));
                    return;
                }
                run(remote, () -> scope.call(action, args), value ->
                        current.accept(scope.valid() ? value : error("NOT_SIGNED_IN")));
                break;
            }
            case "saCut.list":
            case "saCut.getState":
            case "saCut.requestPermission":
            case "saCut.prepare":
            case "saCut.start":
            case "saCut.retryHistory":
            case "saCut.release":
            case "saCut.cancel": {
                // Cut actions answer CANCELLED during auth and also require a valid scope up
                // front.
                if (auth != null) { current.accept(error("CANCELLED")); return; }
                Scope scope = scope();
                if (scope == null || !scope.valid()) {
                    current.accept(error("NOT_SIGNED_IN"));
                    return;
                }
                // Passes the scope together with its generation, key and validity check, so the
                // cut bridge can detect staleness itself.
                cuts.dispatch(scope, scope.gen, scope.key, scope::valid, action, args, current);
                break;
            }
            case "nesting.start":
            case "nesting.status":
            case "nesting.cancel":
            case "nesting.result": {
                if (auth != null) { current.accept(BRIDGE_ERROR); return; }
                Scope scope = scope();
                if (scope == null) { current.accept(error("NOT_SIGNED_IN")); return; }
                run(nesting, () -> scope.jobs.call(action, args), value ->
                        current.accept(scope.valid() ? value : error("NOT_SIGNED_IN")));
                break;
            }
            case "localSvg.import": {
                if (auth != null) { current.accept(BRIDGE_ERROR); return; }
                // Import takes no arguments: only null or JSON null is accepted.
                if (args != null && args != JSONObject.NULL) {
                    current.accept(error("INVALID_REQUEST"));
                    return;
                }
                Scope scope = scope();
                if (scope == null) { current.accept(error("NOT_SIGNED_IN")); return; }
                // Allows one import at a time. The flag is cleared on every completion path and by
                // invalidatePage.
                if (importing) { current.accept(error("BUSY")); return; }
                if (host == null) { current.accept(error("CANCELLED")); return; }
                importing = true;
                // A null URI in the callback ends the import as CANCELLED. A non-null return value
                // is taken as an error code and ends it immediately.
                String pending = host.pickSvg(uri -> {
                    if (uri == null || !scope.valid()) {
                        importing = false;
                        current.accept(error("CANCELLED"));
                        return;
                    }
                    run(imports, () -> importLocal(scope, uri), value -> {
                        importing = false;
                        current.accept(scope.valid() ? value : error("CANCELLED"));
                    });
                });
                if (pending != null) {
                    importing = false;
                    current.accept(error(pending));
                }
                break;
            }
            case "catalog.getThumbnail":
            case "catalog.cancelThumbnail":
            case "userFiles.getThumbnail":
            case "userFiles.cancelThumbnail": {
                if (auth != null) { current.accept(BRIDGE_ERROR); return; }
                Scope scope = scope();
                if (scope == null) { current.accept(error("NOT_SIGNED_IN")); return; }
                Object id = args instanceof JSONObject ? ((JSONObject) args).opt("requestId") : null;
                // requestId must be 1 to 64 letters, digits, underscores or hyphens.
                if (!(id instanceof String) || !((String) id).matches("[A-Za-z0-9_-]{1,64}")) {
                    current.accept(error("INVALID_REQUEST"));
                    return;
                }
                // Namespaces ids by action prefix. For example, "catalog.getThumbnail" with id
                // "a1" yields "catalog:a1", so a catalog cancel can only reach catalog previews.
                String key = action.substring(0, action.indexOf('.')) + ":" + id;
                // Cancel always answers ok, even for an unknown or finished id.
                if (action.endsWith(".cancelThumbnail")) {
                    Preview thumbnail = live.get(key);
                    if (thumbnail != null) thumbnail.cancel();
                    current.accept(json("ok", true));
                    break;
                }
                if (live.containsKey(key)) {
                    current.accept(error("INVALID_REQUEST"));
                    break;
                }
                Preview thumbnail = new Preview(key, scope, action, args, current);
                // Registered before execute so that the rejection path's finish can find and
                // remove it.
                live.put(key, thumbnail);
                try {
                    previews.execute(thumbnail.task);
                } catch (RejectedExecutionException busy) {
                    // With a full queue, the caller gets an empty thumbnail rather than an error.
                    thumbnail.finish(unavailable());
                }
                break;
            }
            default: current.accept(error("INVALID_REQUEST"));
        }
    }

    /**
     * Reads the chosen file, then parses it through the scope so staleness aborts the work.
     * Exceptions other than those caught here reach run as BRIDGE_ERROR.
     */
    private JSONObject importLocal(Scope scope, Uri uri) throws Exception {
        final String svg;
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null for a provider that has no stream.
            if (in == null) return error("IO_ERROR");
            svg = LocalSvgReader.read(in, scope::valid);
        } catch (LocalSvgReader.Failure problem) {
            return LocalSvgReader.failure(problem.code, problem.detail);
        } catch (IOException | RuntimeException problem) {
            return error("IO_ERROR");
        }
        try {
            // An InterruptedException from the scope's check, meaning it went stale or was
            // interrupted, maps to CANCELLED.
            return LocalSvgReader.result(scope.geometry("parseLocal", svg));
        } catch (InterruptedException problem) {
            return error("CANCELLED");
        }
    }

    /**
     * Reuses the current scope while it is valid and builds a new one after any page, generation
     * or key change. Returns null when signed out.
     */
    private Scope scope() {
        String key = session.storageKey();
        long gen = session.generation();
        if (key == null) return null;
        if (currentScope == null || !currentScope.valid()) {
            currentScope = new Scope(gen, key);
        }
        return currentScope;
    }

    /**
     * Captures the page token at submission. Work is skipped if the page changed before it starts,
     * and complete is never called if the page changed before delivery. Rejection calls complete
     * synchronously on the caller's thread.
     */
    private void run(ThreadPoolExecutor pool, Callable<Object> work, Consumer<Object> complete) {
        Object doc = page;
        try {
            pool.execute(() -> {
                if (!owns(doc)) return;
                Object value;
                try { value = work.call(); }
                catch (Exception e) { value = BRIDGE_ERROR; }
                Object result = value;
                main.post(() -> {
                    if (owns(doc)) complete.accept(result);
                });
            });
        } catch (RejectedExecutionException busy) {
            complete.accept(BRIDGE_ERROR);
        }
    }

    /**
     * Failure shape: {"ok": false, "code": code}.
     */
    static JSONObject error(String code) { return json("ok", false, "code", code); }
    /**
     * Success carrying a null thumbnail, used for cancelled, failed and stale previews.
     */
    private static JSONObject unavailable() { return json("ok", true, "thumbnail", JSONObject.NULL); }

    /**
     * Takes alternating key/value arguments. A JSONException is rethrown unchecked.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Copies and clears live before cancelling, so each cancelled preview's finish finds no entry
     * and fires no callback.
     */
    private void cancelAll() {
        ArrayList<Preview> cancelled = new ArrayList<>(live.values());
        live.clear();
        for (Preview operation : cancelled) operation.cancel();
    }

    /**
     * Only the owning page clears the shared slot, so another channel's newer token is left
     * intact. page is nulled either way, which stops this channel's pending run completions.
     */
    void invalidatePage() {
        synchronized (session) {
            if (ownsPage()) {
                activeDocument = null;
                session.invalidatePending();
            }
            page = null;
        }
        // Clearing auth makes any in-flight attempt count as superseded.
        auth = null;
        currentScope = null;
        importing = false;
        cuts.invalidate();
        cancelAll();
    }

    /**
     * Shuts down only this channel's pools. The static serial pool keeps running for other
     * channels.
     */
    void close() {
        invalidatePage();
        cuts.close();
        remote.shutdownNow();
        previews.shutdownNow();
        imports.shutdownNow();
        nesting.shutdownNow();
    }
}
