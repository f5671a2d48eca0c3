/*
 * Drives the saCut operations of a signed-in App against the stub cutter and API server. These
 * cover listing and permitting the cutter, preparing a 40 by 20 mm rectangle, starting a job
 * through the consent dialog, and polling its state until the job and its history report have
 * settled. signIn or useCutter must run first, because they set the app and device fields that
 * prepare, start and the state helpers read. asked keeps the last prompt text. The tests cover
 * consent and busy rules, expired preparations, unplugging, head travel checks, history retries
 * and an account refused at admission.
 */
package com.calsaren.mobile;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Build;

import com.calsaren.stubs.ApiServer;
import com.calsaren.stubs.Cutter;
import com.calsaren.stubs.UiPage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaCutTest {
    /** A 40 x 20 mm rectangle as parsePattern gives it: 1600 units of lateral travel. */
    private static final String RECT = "{\"units\":{\"mmPerUnit\":1},\"nodes\":[{\"tag\":\"rect\","
            + "\"attrs\":{\"x\":\"0\",\"y\":\"0\",\"width\":\"40\",\"height\":\"20\"},\"children\":[]}]}";
    private App app;
    private String device;
    private String asked;
    /**
     * Ids for requests sent straight to the page count up from 1001.
     */
    private long id = 1000;

    /** Signs in the paid account; the cutter is listed, and allowed after the prompt. */
    private void signIn() throws Exception {
        useCutter(App.signedIn());
    }

    private void useCutter(App signedIn) throws Exception {
        app = signedIn;
        // The listed cutter starts without permission, and the second listing after the request
        // shows it granted.
        JSONObject cutter = cutter();
        assertFalse(cutter.getBoolean("permission"));
        device = cutter.getString("id");
        assertTrue(((JSONObject) app.call("saCut.requestPermission",
                new JSONObject().put("deviceId", device))).getBoolean("ok"));
        assertTrue(cutter().getBoolean("permission"));
    }

    private JSONObject cutter() throws Exception {
        // Only the first listed device is used, so each test works with the single stub cutter.
        return ((JSONObject) app.call("saCut.list", null)).getJSONArray("devices").getJSONObject(0);
    }

    private JSONObject prepare() throws Exception {
        return (JSONObject) app.call("saCut.prepare", new JSONObject().put("name", "Rect")
                .put("geometry", new JSONObject(RECT)).put("deviceId", device));
    }

    private static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog counts only while it is still showing, so a prompt that was already
        // answered is not clicked again.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private long send(String op, Object payload) throws Exception {
        long sent = ++id;
        // Sends without waiting for the reply, so the caller can act on the consent dialog first.
        app.page.send(new JSONObject().put("id", sent).put("op", op).put("payload", payload).toString());
        return sent;
    }

    private JSONObject value(long sent) throws Exception {
        UiPage.settle(() -> app.page.reply(sent) != null, 60_000);
        return new JSONObject(app.page.reply(sent)).getJSONObject("value");
    }

    private JSONObject start(String prepared, boolean verify, int button) throws Exception {
        long sent = send("saCut.start",
                new JSONObject().put("preparedId", prepared).put("verifyHeadTravel", verify));
        // Waits for whichever comes first, the reply or the dialog; a start refused before any
        // prompt replies without a dialog.
        UiPage.settle(() -> app.page.reply(sent) != null || shown() != null, 5_000);
        AlertDialog dialog = shown();
        if (dialog != null) {
            ShadowAlertDialog prompt = Shadow.extract(dialog);
            // Keeps the prompt text so a test can check the name and byte count it showed.
            asked = prompt.getMessage().toString();
            // Clicking the chosen button answers the prompt, and the reply is then awaited for up
            // to 60 s.
            dialog.getButton(button).performClick();
        }
        return value(sent);
    }

    private JSONObject state(Predicate<JSONObject> until) throws Exception {
        // Polls getState every 50 ms for up to 30 s. When the predicate never holds it returns the
        // last state anyway, so the caller's assertions report what was seen.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            JSONObject state = ((JSONObject) app.call("saCut.getState", null)).getJSONObject("state");
            if (until.test(state) || System.currentTimeMillis() > end) return state;
            UiPage.settle(() -> false, 50);
        }
    }

    /** The state once the job has ended and its history report is settled. */
    private JSONObject ended(String job) throws Exception {
        // Checking jobId first skips states that still belong to an earlier job. opt yields null
        // when the key is absent, which never equals a job id or pending.
        return state(s -> job.equals(s.opt("jobId"))
                && !s.optString("phase").matches("admitting|verifyingTravel|transmitting")
                && !"pending".equals(s.opt("historySync")));
    }

    private void transmitting(String job) throws Exception {
        state(s -> job.equals(s.opt("jobId")) && "transmitting".equals(s.opt("phase")));
    }

    private JSONObject lastCut() throws Exception {
        // The newest cut file is expected to come first on page 1 of an empty search.
        JSONObject files = (JSONObject) app.call("userFiles.list",
                new JSONObject().put("kind", "cut").put("page", 1).put("search", ""));
        return files.getJSONArray("files").getJSONObject(0);
    }

    private static String code(Object reply) {
        // optString gives an empty string when the reply carries no code.
        return ((JSONObject) reply).optString("code");
    }

    @Test
    public void consentedJobCutsThePatternAndFilesItsHistory() throws Exception {
        signIn();
        JSONObject prepared = prepare();
        JSONObject summary = prepared.getJSONObject("summary");
        // totalBytes is the figure that both the prompt text and the cutter's received byte count
        // are checked against.
        int total = summary.getInt("totalBytes");
        assertTrue(summary.has("preview") && summary.has("bounds"));
        String job = start(prepared.getString("preparedId"), true, BUTTON_POSITIVE).getString("jobId");
        assertTrue(asked, asked.contains("\"Rect\"") && asked.contains(total + " bytes"));
        JSONObject state = ended(job);
        assertEquals("transmitted", state.getString("phase"));
        assertEquals(total, state.getInt("bytesSent"));
        assertEquals("saved", state.getString("historySync"));
        // The cutter answered the head travel check, then received exactly the job's bytes.
        String received = new String(Cutter.received(), StandardCharsets.US_ASCII);
        // Taking the text after the last OE; drops the head travel exchange that came before it;
        // the + 3 skips the marker itself.
        String cut = received.substring(received.lastIndexOf("OE;") + 3);
        assertEquals(total, cut.length());
        assertTrue(cut, cut.startsWith("IN;") && cut.contains(";PD"));
        JSONObject row = lastCut();
        assertEquals("Rect", row.getString("name"));
        assertEquals(job, row.getJSONObject("job").getString("jobId"));
        assertEquals("transmitted", row.getJSONObject("job").getString("status"));
    }

    @Test
    public void startNeedsConsentAPreparationAndAListedDevice() throws Exception {
        signIn();
        String prepared = prepare().getString("preparedId");
        // Declining the prompt answers CANCELLED.
        assertEquals("CANCELLED", code(start(prepared, false, BUTTON_NEGATIVE)));
        // The preparation outlives a cancelled prompt; while a prompt is open, a start is BUSY.
        JSONObject again = new JSONObject().put("preparedId", prepared).put("verifyHeadTravel", false);
        // Sent without waiting, so this start's prompt stays open while a second start is tried.
        long open = send("saCut.start", again);
        UiPage.settle(() -> shown() != null, 5_000);
        assertEquals("BUSY", code(app.call("saCut.start", again)));
        shown().getButton(BUTTON_NEGATIVE).performClick();
        assertEquals("CANCELLED", code(value(open)));
        // Neither cancelled start sent any bytes to the cutter.
        assertEquals(0, Cutter.received().length);
        assertTrue(((JSONObject) app.call("saCut.release",
                new JSONObject().put("preparedId", prepared))).getBoolean("ok"));
        // After release the preparation id is refused the same way as an id that was never
        // prepared.
        assertEquals("PREPARATION_EXPIRED", code(start(prepared, false, BUTTON_POSITIVE)));
        assertEquals("PREPARATION_EXPIRED", code(start("unknown", false, BUTTON_POSITIVE)));
        assertEquals("DEVICE_MISSING", code(app.call("saCut.requestPermission",
                new JSONObject().put("deviceId", "never-listed"))));
        device = "never-listed";
        // prepare checks the device id too, and fails with DEVICE_MISSING for a device that is not
        // listed.
        assertEquals("DEVICE_MISSING", code(prepare()));
    }

    @Test
    public void permissionReplyEndsThePromptBeforeAndroid13() throws Exception {
        app = App.signedIn();
        device = cutter().getString("id");
        int sdk = Build.VERSION.SDK_INT;
        // Sets the SDK level to S_V2 so the older permission path runs; the finally block restores
        // the real level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            long sent = send("saCut.requestPermission", new JSONObject().put("deviceId", device));
            // The reply comes at once, not from the prompt's 60 s timeout.
            assertTrue(UiPage.settle(() -> app.page.reply(sent) != null, 10_000));
            assertTrue(value(sent).getBoolean("ok"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void unplugDuringTheTransferFailsTheJobAndStillFilesItsReceipt() throws Exception {
        signIn();
        // Stalling the cutter holds the job in transmitting long enough to unplug it mid-transfer.
        Cutter.stall(true);
        String job = start(prepare().getString("preparedId"), false, BUTTON_POSITIVE)
                .getString("jobId");
        transmitting(job);
        // While a job is transmitting, a new preparation is refused as BUSY.
        assertEquals("BUSY", code(prepare()));
        Cutter.unplug();
        JSONObject state = ended(job);
        assertEquals("failed", state.getString("phase"));
        assertEquals("DEVICE_MISSING", state.getString("errorCode"));
        // The failed job's history is still saved, and the file list shows the same status and
        // error code.
        assertEquals("saved", state.getString("historySync"));
        JSONObject history = lastCut().getJSONObject("job");
        assertEquals("failed", history.getString("status"));
        assertEquals("DEVICE_MISSING", history.getString("errorCode"));
        // Plugged in again, it is a new device that needs permission again.
        Cutter.plug();
        assertNotEquals(device, cutter().getString("id"));
        assertFalse(cutter().getBoolean("permission"));
    }

    @Test
    public void headTravelIsCheckedBeforeCutting() throws Exception {
        signIn();
        // A travel range of 0 to 1000 is shorter than the rectangle's 1600 units, so the check
        // fails; 0 to 24000 covers it.
        Cutter.travel(0, 1000);
        String job = start(prepare().getString("preparedId"), true, BUTTON_POSITIVE)
                .getString("jobId");
        assertEquals("HEAD_TRAVEL_INSUFFICIENT", ended(job).getString("errorCode"));
        Cutter.travel(0, 24000);
        // A muted cutter never answers the check, so the travel stays unverified, no byte is sent,
        // and the job is still filed as failed.
        Cutter.mute(true);
        job = start(prepare().getString("preparedId"), true, BUTTON_POSITIVE).getString("jobId");
        JSONObject state = ended(job);
        assertEquals("HEAD_TRAVEL_UNVERIFIED", state.getString("errorCode"));
        assertEquals(0, state.getInt("bytesSent"));
        assertEquals("failed", lastCut().getJSONObject("job").getString("status"));
    }

    @Test
    public void failedHistoryReportIsRetried() throws Exception {
        signIn();
        Cutter.stall(true);
        String job = start(prepare().getString("preparedId"), false, BUTTON_POSITIVE)
                .getString("jobId");
        transmitting(job);
        // Stopping the API server while the job transmits makes its history report fail once the
        // transfer finishes.
        ApiServer.stop();
        Cutter.stall(false);
        JSONObject state = ended(job);
        assertEquals("transmitted", state.getString("phase"));
        assertEquals("failed", state.getString("historySync"));
        // The job stays in pendingHistory until a retry succeeds.
        assertEquals(job, state.getJSONArray("pendingHistory").getString(0));
        ApiServer.start();
        JSONObject retry = new JSONObject().put("jobId", job);
        // The retry is accepted for a job in pendingHistory; ended then waits for its report to
        // settle again.
        assertTrue(((JSONObject) app.call("saCut.retryHistory", retry)).getBoolean("ok"));
        state = ended(job);
        assertEquals("saved", state.getString("historySync"));
        assertEquals(0, state.getJSONArray("pendingHistory").length());
        assertEquals("transmitted", lastCut().getJSONObject("job").getString("status"));
    }

    @Test
    public void rejectedAdmissionFilesNoReceipt() throws Exception {
        // A paid account whose subscription ends in 12 s: the server then refuses with 403.
        Path data = Files.createTempDirectory("procut-data");
        // now is in seconds, like startsAt and endsAt. The subscription began a day ago and ends
        // 12 s from now.
        long now = System.currentTimeMillis() / 1000;
        Files.writeString(data.resolve("accounts.json"), "[{\"username\":\"ending\",\"password\":"
                + "\"secret\",\"subscription\":{\"startsAt\":" + (now - 86_400) + ",\"endsAt\":"
                + (now + 12) + ",\"days\":30,\"status\":\"active\",\"endedAt\":null}}]");
        // The stub server runs on this data directory, so the login below is checked against this
        // account list.
        ApiServer.start(data);
        App ending = new App();
        ending.call("auth.login", new JSONObject().put("username", "ending").put("password", "secret"));
        useCutter(ending);
        String prepared = prepare().getString("preparedId");
        // Waits past endsAt, for up to 20 s, so the account is active at login and preparation but
        // has lapsed when the job starts.
        UiPage.settle(() -> System.currentTimeMillis() / 1000 > now + 12, 20_000);
        String job = start(prepared, false, BUTTON_POSITIVE).getString("jobId");
        JSONObject state = ended(job);
        assertEquals("ACCOUNT_INACTIVE", state.getString("errorCode"));
        // A job refused at admission has no history sync and no pending report, and nothing
        // reached the cutter.
        assertTrue(state.isNull("historySync"));
        assertEquals(0, state.getJSONArray("pendingHistory").length());
        assertEquals(0, Cutter.received().length);
        // With no pending report for this job, retryHistory is an invalid request.
        assertEquals("INVALID_REQUEST",
                code(app.call("saCut.retryHistory", new JSONObject().put("jobId", job))));
    }
}
