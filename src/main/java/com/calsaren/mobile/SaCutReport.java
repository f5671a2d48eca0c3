/*
 * Records job stages as JSON events with bounded size and filtered details, for export as one
 * report object. event drops detail keys that look sensitive, redacts or shortens text, and counts
 * every dropped or shortened item in truncatedCount. When the log is full, evict removes one event
 * outside the first STARTUP_EVENTS, preferring non-milestone stages. snapshot copies the events
 * into a report with fixed profile and USB endpoint fields, and event, size and snapshot
 * synchronize on the instance.
 */
package com.calsaren.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SaCutReport {
    interface Clock {
        long now();
    }

    /**
     * Cap on stored events; event evicts one before adding, so the list never exceeds 512.
     */
    static final int MAX_EVENTS = 512;
    static final int STARTUP_EVENTS = 64;
    static final int MAX_DETAILS = 12;
    /**
     * Matched anywhere in a detail key, so "metadata" is rejected because it contains "data".
     */
    static final Pattern FORBIDDEN = Pattern.compile(
        "path|instance|user|account|storage|server|token|jwt|auth|receipt" +
        "|geometry|svg|pdb|payload|command|reply|response|data",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern UNSAFE_TEXT =
        Pattern.compile("[\\\\/]|Bearer\\s|eyJ[A-Za-z0-9_-]+\\.",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MILESTONE = Pattern.compile(
        "^(job|admission|connection|transfer|membrane|usb)\\." +
        "|^travel\\.(begin|target|arrived|passed|rejected|failed|poll-summary" +
        "|late-input|no-feedback|observed|awaiting-operator" +
        "|operator-confirmed)$");

    private final Clock clock;
    private final long started;
    private final String jobId;
    private final List<JSONObject> events = new ArrayList<>();
    private boolean truncated;
    private int truncatedCount;

    SaCutReport(String jobId, Clock clock) {
        this.clock = clock;
        this.jobId = safeText(jobId, 64);
        started = clock.now();
    }

    /**
     * Replaces the whole value with "[redacted]" when the pattern matches anywhere, otherwise cuts
     * to maximum chars, e.g. a 600-char string keeps its first 512.
     */
    static String safeText(String value, int maximum) {
        if (UNSAFE_TEXT.matcher(value).find()) return "[redacted]";
        return value.length() > maximum ? value.substring(0, maximum) : value;
    }

    private void truncate() {
        truncated = true;
        truncatedCount++;
    }

    synchronized void event(String stage, Object... values) {
        try {
            JSONObject details = new JSONObject();
            boolean safeStage = !(stage.length() > 96);
            if (!safeStage) truncate();
            // Reads values as key, value pairs; a trailing unpaired value is skipped and counted
            // below.
            for (int index = 0; index + 1 < values.length; index += 2) {
                String key = String.valueOf(values[index]);
                Object value = values[index + 1];
                boolean identifierSafe = !key.isEmpty()
                    && key.length() <= 96
                    && !FORBIDDEN.matcher(key).find();
                // Once twelve details are stored, further keys are dropped and counted, as are
                // rejected keys.
                if (details.length() >= MAX_DETAILS || !identifierSafe) {
                    truncate();
                    continue;
                }
                if (value == null || value == JSONObject.NULL) {
                    details.put(key, JSONObject.NULL);
                } else if (value instanceof String) {
                    String text = (String) value;
                    // Only over-length text is counted; a short string that gets redacted is not.
                    if (text.length() > 512) truncate();
                    details.put(key, safeText(text, 512));
                } else if (value instanceof Boolean) {
                    details.put(key, value);
                } else if (value instanceof Integer || value instanceof Long) {
                    details.put(key, value);
                } else if (value instanceof Number
                    && Double.isFinite(((Number) value).doubleValue())) {
                    // Other finite numbers are stored as double; NaN, infinities and unsupported
                    // types reach the final branch and are only counted.
                    details.put(key, ((Number) value).doubleValue());
                } else {
                    truncate();
                }
            }
            if (values.length % 2 != 0) truncate();
            if (events.size() >= MAX_EVENTS) evict();
            JSONObject event = new JSONObject();
            event.put("timestamp", clock.now());
            event.put("stage", safeText(stage, 96));
            event.put("details", details);
            events.add(event);
        } catch (JSONException | RuntimeException ignored) {
            // A JSON or runtime failure loses the whole event and is counted.
            truncate();
        }
    }

    /**
     * Removes the first event from index STARTUP_EVENTS on whose stage is not a milestone, else
     * index 64 itself; e.g. with 64 to 70 milestones and 71 not, 71 goes. Index 64 exists because
     * this runs only at 512 events.
     */
    private void evict() {
        int remove = STARTUP_EVENTS;
        for (int index = STARTUP_EVENTS; index < events.size(); index += 1) {
            if (!MILESTONE.matcher(events.get(index).optString("stage")).find()) {
                remove = index;
                break;
            }
        }
        events.remove(remove);
        truncate();
    }

    synchronized int size() {
        return events.size();
    }

    synchronized JSONObject snapshot(String usbVendorId, String usbProductId)
        throws JSONException {
        // Deep-copy each event so the snapshot is independent of the recorder.
        JSONArray copy = new JSONArray();
        for (JSONObject item : events) {
            copy.put(new JSONObject(item.toString()));
        }
        // Profile values are fixed constants; vid and pid become JSON null when not given.
        JSONObject profile = new JSONObject()
            .put("key", "sa-star").put("legacyId", 10).put("type", 0);
        JSONObject endpoint = new JSONObject()
            .put("transport", "android-usb")
            .put("vid", usbVendorId == null
                ? JSONObject.NULL : usbVendorId)
            .put("pid", usbProductId == null
                ? JSONObject.NULL : usbProductId)
            .put("interfaceGuid", JSONObject.NULL)
            .put("driver", JSONObject.NULL);
        return new JSONObject()
            .put("version", 1).put("jobId", jobId)
            .put("timestamp", started).put("profile", profile)
            .put("endpoint", endpoint).put("events", copy)
            .put("truncated", truncated)
            .put("truncatedCount", truncatedCount);
    }
}
