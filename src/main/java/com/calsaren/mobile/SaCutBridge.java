/*
 * Routes saCut requests from the UI channel to USB listing, permission, preparation, a
 * confirmation dialog and the shared SaCutService, tying each call to a Lease that goes stale when
 * the authority changes, the screen leaves the foreground or sign-in ends. dispatch checks each
 * request's exact keys, then answers at once or queues the work on one of three single-thread
 * pools through async, whose results return on the main looper only while the lease is current.
 * Ids from the last list are remembered in offered and are the only ones later calls accept. A
 * successful prepare publishes to the consent gate, and start needs that ticket plus a tap on
 * send.
 */
package com.calsaren.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaCutBridge {
    /**
     * Static, so every bridge instance hands its leases to the same job service.
     */
    private static final SaCutService JOBS = new SaCutService();
    private final Activity activity;
    private final SessionStore session;
    private final GeometryProcessor processor;
    private final SaUsb usb;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each pool has one worker and a bounded queue: preparations and reports hold two waiting
     * jobs, control thirty-two, and an overflow surfaces as BUSY through async.
     */
    private final ThreadPoolExecutor preparations = pool(2);
    private final ThreadPoolExecutor control = pool(32);
    private final ThreadPoolExecutor reports = pool(2);
    private final SaConsentGate gate = new SaConsentGate();
    /**
     * Maps a device id from the last list to the text shown in the confirmation dialog, e.g. label
     * Cutter with vid 1234 and pid 5678 becomes Cutter (1234:5678).
     */
    private final Map<String, String> offered = new HashMap<>();
    private Lease lease;
    private AlertDialog prompt;
    /**
     * Bumped by invalidate, prepare and a successful release; a prepare result or a confirmed
     * start whose captured value no longer matches is answered CANCELLED.
     */
    private volatile long previewRevision;
    private volatile boolean foreground;

    SaCutBridge(Activity activity, SessionStore session, GeometryProcessor processor) {
        this.activity = activity;
        this.session = session;
        this.processor = processor;
        this.usb = new SaUsb(activity.getApplicationContext());
    }

    /**
     * One thread and a queue of the given size; once the queue is full, execute throws
     * RejectedExecutionException.
     */
    private static ThreadPoolExecutor pool(int queue) {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queue));
    }

    /**
     * Nulls prompt before dismissing, so the dismiss listener in confirm finds no live prompt to
     * clear; that listener still answers an unanswered start with CANCELLED.
     */
    private void dismissPrompt() {
        gate.clear();
        AlertDialog visible = prompt;
        if (visible != null) {
            prompt = null;
            visible.dismiss();
        }
    }

    /**
     * Retiring the lease turns its current() false, which makes queued and in-flight async work
     * answer CANCELLED; listed devices are forgotten and any pending confirmation is closed.
     */
    void invalidate() {
        previewRevision++;
        Lease old = lease;
        lease = null;
        if (old != null) {
            old.retired = true;
            JOBS.invalidate(old);
        }
        offered.clear();
        dismissPrompt();
    }

    void foreground(boolean active) {
        foreground = active;
        if (!active) {
            invalidate();
        }
    }

    /**
     * shutdownNow interrupts the preparation and control workers and drops their queues, while
     * shutdown lets already queued retryHistory reports run to the end.
     */
    void close() {
        foreground(false);
        usb.close();
        preparations.shutdownNow();
        control.shutdownNow();
        reports.shutdown();
    }

    private static JSONObject failure(String code) {
        return UiChannel.error(code);
    }

    /**
     * True only when value has exactly the given keys and no others; null never passes.
     */
    private static boolean only(JSONObject value, String... names) {
        if (value == null || value.length() != names.length) return false;
        for (String name : names) if (!value.has(name)) return false;
        return true;
    }

    /**
     * A SaCutService.Failure keeps its code; any other exception collapses to DEVICE_NOT_READY.
     */
    private static JSONObject perform(Callable<JSONObject> job) {
        try { return job.call(); } catch (SaCutService.Failure failure) { return failure(failure.code); } catch (Exception ignored) { return failure("DEVICE_NOT_READY"); }
    }

    /**
     * Checks the lease on the worker before running and again on the main looper before
     * delivering, so a result finishing after invalidation still arrives as CANCELLED. A full
     * queue answers BUSY synchronously on the calling thread.
     */
    private void async(
        ThreadPoolExecutor pool,
        Lease owner,
        Callable<JSONObject> job,
        Consumer<JSONObject> done) {
        try {
            pool.execute(
                () -> {
                    JSONObject value = owner.current() ? perform(job) : failure("CANCELLED");
                    main.post(() -> done.accept(owner.current() ? value : failure("CANCELLED")));
                });
        } catch (RejectedExecutionException ignored) {
            done.accept(failure("BUSY"));
        }
    }

    /**
     * Each request gets one answer through done, either synchronously or later on the main looper.
     * A different authority object, compared by identity, replaces the lease and invalidates all
     * state tied to the old one.
     */
    void dispatch(
        Object authority,
        long generation,
        String storageKey,
        BooleanSupplier signedIn,
        String method,
        Object value,
        Consumer<Object> done) {
        if (!foreground || !signedIn.getAsBoolean()) {
            done.accept(failure("CANCELLED"));
            return;
        }
        if (lease == null || lease.authority != authority) {
            invalidate();
            lease = new Lease(authority, generation, storageKey, signedIn);
        }
        Lease current = lease;
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
        switch (method) {
            case "saCut.list":
                if (value != null && value != JSONObject.NULL) {
                    done.accept(failure("INVALID_REQUEST"));
                    return;
                }
                // Listing runs on the calling thread; offered is cleared even when the listing
                // fails, so earlier ids stop being accepted.
                JSONObject reply = perform(usb::list);
                offered.clear();
                JSONArray devices = reply.optJSONArray("devices");
                if (reply.optBoolean("ok") && devices != null) {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject item = devices.optJSONObject(i);
                        if (item != null) {
                            String label = displayText(item.optString("label"));
                            offered.put(
                                item.optString("id"),
                                label
                                    + " ("
                                    + item.optString("vid")
                                    + ":"
                                    + item.optString("pid")
                                    + ")");
                        }
                    }
                }
                done.accept(reply);
                return;
            case "saCut.requestPermission":
                if (!only(object, "deviceId") || !(object.opt("deviceId") instanceof String)) {
                    done.accept(failure("INVALID_REQUEST"));
                    return;
                }
                String id = object.optString("deviceId");
                // Only ids from the last successful list may be asked for.
                if (!offered.containsKey(id)) {
                    done.accept(failure("DEVICE_MISSING"));
                    return;
                }
                // The delivered result is rechecked against sign-in only, not against the whole
                // lease.
                usb.permission(
                    id,
                    signedIn,
                    result ->
                        main.post(
                            () ->
                                done.accept(
                                    signedIn.getAsBoolean() ? result : failure("CANCELLED"))));
                return;
            case "saCut.prepare":
                // Bumped and the prompt closed before validation, so even a malformed prepare
                // supersedes earlier previews and any pending confirmation.
                long revision = ++previewRevision;
                dismissPrompt();
                if (!only(object, "name", "geometry", "deviceId")) {
                    done.accept(failure("INVALID_REQUEST"));
                    return;
                }
                Object destination = object.opt("deviceId");
                // deviceId may be JSONObject.NULL to prepare without a device; otherwise it must
                // be an offered id.
                if (destination != JSONObject.NULL
                    && (!(destination instanceof String)
                        || !offered.containsKey((String) destination))) {
                    done.accept(failure("DEVICE_MISSING"));
                    return;
                }
                async(
                    preparations,
                    current,
                    () -> JOBS.call(current, method, object),
                    prepared -> {
                        // A newer prepare, release or invalidation since this one started makes
                        // its result CANCELLED.
                        if (revision != previewRevision || !current.current()) {
                            done.accept(failure("CANCELLED"));
                            return;
                        }
                        if (prepared.optBoolean("ok")) {
                            JSONObject summary = prepared.optJSONObject("summary");
                            if (summary == null) {
                                done.accept(failure("BAD_RESPONSE"));
                                return;
                            }
                            // Only successful preparations reach the gate; the ticket that start
                            // later asks for comes from this publication.
                            gate.publish(
                                current,
                                prepared.optString("preparedId"),
                                destination == JSONObject.NULL ? null : (String) destination,
                                summary.optString("name"),
                                summary.optInt("totalBytes"));
                        }
                        done.accept(prepared);
                    });
                return;
            case "saCut.start":
                confirm(current, object, done);
                return;
            case "saCut.getState":
            case "saCut.cancel":
            case "saCut.retryHistory":
                async(
                    method.equals("saCut.retryHistory") ? reports : control,
                    current,
                    () -> JOBS.call(current, method, value),
                    done::accept);
                return;
            case "saCut.release":
                if (!only(object, "preparedId") || !(object.opt("preparedId") instanceof String)) {
                    done.accept(failure("INVALID_REQUEST"));
                    return;
                }
                String released = object.optString("preparedId");
                // When the gate drops a matching preparation, pending previews and the open dialog
                // are cancelled, and the dialog's listener answers the waiting start with
                // CANCELLED.
                if (gate.release(current, released)) {
                    previewRevision++;
                    if (prompt != null) prompt.dismiss();
                }
                async(control, current, () -> JOBS.call(current, method, object), done::accept);
                return;
            default:
                done.accept(failure("INVALID_REQUEST"));
        }
    }

    /**
     * Validates the request, takes a gate ticket for the prepared id and shows a dialog naming the
     * job, device, size and travel check; the start job is queued only after a send tap and a
     * recheck.
     */
    private void confirm(Lease current, JSONObject object, Consumer<Object> done) {
        if (!only(object, "preparedId", "verifyHeadTravel")
            || !(object.opt("preparedId") instanceof String)
            || !(object.opt("verifyHeadTravel") instanceof Boolean)) {
            done.accept(failure("INVALID_REQUEST"));
            return;
        }
        // Only one confirmation at a time; a second start while one is open is BUSY.
        if (prompt != null) {
            done.accept(failure("BUSY"));
            return;
        }
        SaConsentGate.Ticket ticket = gate.begin(
            current,
            object.optString("preparedId"),
            object.optBoolean("verifyHeadTravel"));
        if (ticket == null) {
            done.accept(failure("PREPARATION_EXPIRED"));
            return;
        }
        // The ticket goes back to the gate on every path that doesn't show the dialog.
        if (activity.isFinishing()
            || activity.isDestroyed()
            || !activity.hasWindowFocus()
            || !current.ready(ticket.deviceId)
            || !offered.containsKey(ticket.deviceId)) {
            gate.dismiss(ticket);
            done.accept(failure("DEVICE_NOT_READY"));
            return;
        }
        String name = displayText(ticket.name);
        String travel =
            activity.getString(
                ticket.verifyHeadTravel
                    ? R.string.sa_travel_on
                    : R.string.sa_travel_off);
        AlertDialog dialog =
            new AlertDialog.Builder(activity)
                .setTitle(R.string.sa_confirm_title)
                .setMessage(
                    activity.getString(
                        R.string.sa_confirm_message,
                        name,
                        offered.get(ticket.deviceId),
                        ticket.totalBytes,
                        travel))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.sa_confirm_send, null)
                .create();
        // Shared by the click handler, the dismiss listener and the failure path so done runs
        // exactly once.
        final boolean[] answered = new boolean[1];
        dialog.setCanceledOnTouchOutside(false);
        // Covers cancel, back and programmatic dismissal; after a send tap answered is already
        // true, so only the ticket is released.
        dialog.setOnDismissListener(
            closed -> {
                if (prompt == dialog) prompt = null;
                gate.dismiss(ticket);
                if (!answered[0]) {
                    answered[0] = true;
                    done.accept(failure("CANCELLED"));
                }
            });
        try {
            prompt = dialog;
            dialog.show();
            // The button exists only after show; replacing its click listener keeps the dialog
            // open until the checks below have run, and touches arriving while another window
            // covers it are dropped.
            Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            send.setFilterTouchesWhenObscured(true);
            send.setOnClickListener(
                button -> {
                    if (answered[0]) return;
                    answered[0] = true;
                    send.setEnabled(false);
                    // Rechecks everything that may have changed while the dialog was open;
                    // gate.take consumes the ticket so it can't start twice.
                    if (prompt != dialog
                        || !current.current()
                        || !current.ready(ticket.deviceId)
                        || !gate.take(ticket)) {
                        done.accept(failure("DEVICE_NOT_READY"));
                    } else {
                        // Captured on the main looper and compared again on the worker, so a
                        // prepare or release handled in between cancels the start.
                        long expected = previewRevision;
                        async(
                            control,
                            current,
                            () ->
                                expected == previewRevision
                                    ? JOBS.call(current, "saCut.start", object)
                                    : failure("CANCELLED"),
                            done::accept);
                    }
                    dialog.dismiss();
                });
        } catch (RuntimeException ui) {
            gate.dismiss(ticket);
            prompt = null;
            if (!answered[0]) {
                answered[0] = true;
                done.accept(failure("DEVICE_NOT_READY"));
            }
        }
    }

    /**
     * Replaces control and format characters with spaces and cuts to 80 characters plus an
     * ellipsis; a 90-character label shows its first 80 characters followed by the ellipsis.
     */
    private static String displayText(String value) {
        String collapsed = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ");
        return collapsed.length() > 80 ? collapsed.substring(0, 80) + "\u2026" : collapsed;
    }

    /**
     * Host handed to SaCutService for one authority; its device and conversion calls are gated on
     * current().
     */
    private final class Lease implements SaCutService.Host {
        final Object authority;
        final long generation;
        final String storageKey;
        final BooleanSupplier authorized;
        volatile boolean retired;

        Lease(
            Object authority,
            long generation,
            String storageKey,
            BooleanSupplier authorized) {
            this.authority = authority;
            this.generation = generation;
            this.storageKey = storageKey;
            this.authorized = authorized;
        }

        @Override
        public boolean current() {
            // False once invalidated, when the bridge leaves the foreground, or when the sign-in
            // supplier reports false.
            return !retired && foreground && authorized.getAsBoolean();
        }

        @Override
        public String ownerKey() {
            return storageKey;
        }

        private void check() throws SaCutService.Failure {
            if (!current()) throw new SaCutService.Failure("CANCELLED");
        }

        @Override
        public JSONObject prepare(JSONObject options) throws Exception {
            check();
            Object converted = processor.convert("prepareSa", options.toString(), this::current);
            check();
            if (!(converted instanceof JSONObject)) {
                throw new SaCutService.Failure("INVALID_REQUEST");
            }
            return (JSONObject) converted;
        }

        @Override
        public boolean ready(String deviceId) {
            return current() && usb.ready(deviceId);
        }

        @Override
        public SaCutService.Out open(String deviceId) throws Exception {
            check();
            return usb.open(deviceId, this::current);
        }

        @Override
        public JSONObject admit(JSONObject summary) throws Exception {
            if (!current()) throw new DomainBackend.Failure("CANCELLED", null, 0);
            return session.admitSaCut(generation, summary);
        }

        /**
         * Delegates without the currency check the other calls make.
         */
        @Override
        public boolean report(String jobId, String token, JSONObject body)
            throws Exception {
            return session.reportSaCut(jobId, token, body);
        }
    }
}
