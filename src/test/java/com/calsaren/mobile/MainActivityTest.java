/*
 * Checks the activity's page bridge under Robolectric. It covers settings saved and loaded through
 * App, the refusal of unknown operations, and the error notice that replaces the content when the
 * bridge fails, the WebView is too old or the renderer crashes. It also checks the back and
 * background events forwarded to the page. shown reads the first child of the content view and
 * returns its text only when that child is a TextView, so null means the notice is not up yet.
 */
package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsaren.stubs.Renderer;
import com.calsaren.stubs.StartConsole;
import com.calsaren.stubs.UiPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String shown(App app) {
        View view = ((ViewGroup) app.controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static String notice(App app) {
        // The expected text is the app's webview_error string resource, so these tests follow any
        // change to its wording.
        return app.controller.get().getString(R.string.webview_error);
    }

    @Test
    public void deviceSettingsAreSavedAndLoadedThroughThePage() throws Exception {
        App app = new App();
        JSONObject saved = (JSONObject) app.call("settings.save",
                new JSONObject().put("scope", "device").put("json", "{\"units\":\"mm\"}"));
        assertTrue(saved.getBoolean("ok"));
        JSONObject loaded = (JSONObject) app.call("settings.loadDevice", null);
        assertEquals("{\"units\":\"mm\"}", loaded.getString("json"));
        // Malformed JSON in the json field is refused as INVALID_REQUEST instead of being stored.
        JSONObject bad = (JSONObject) app.call("settings.save",
                new JSONObject().put("scope", "device").put("json", "{oops"));
        assertEquals("INVALID_REQUEST", bad.getString("code"));
    }

    @Test
    public void unknownOperationIsAnInvalidRequest() throws Exception {
        App app = new App();
        assertEquals("INVALID_REQUEST", ((JSONObject) app.call("nope", null)).getString("code"));
    }

    @Test
    public void malformedFrameFailsTheBridgeAndShowsTheNotice() {
        App app = new App();
        // Sends a raw frame instead of a JSON request, so the bridge receives text it cannot
        // parse.
        app.page.sendFrame("?garbage");
        UiPage.settle(() -> shown(app) != null, 5_000);
        assertEquals(notice(app), shown(app));
    }

    @Test
    public void oldWebViewShowsTheNotice() {
        App app = new App("122.0.6261.64");
        // With this version string the page is never bound, and the notice is already shown
        // without any waiting.
        assertFalse(app.page.bound());
        assertEquals(notice(app), shown(app));
    }

    @Test
    public void rendererCrashShowsTheNotice() {
        App app = new App();
        Renderer.crash();
        UiPage.settle(() -> shown(app) != null, 5_000);
        assertEquals(notice(app), shown(app));
    }

    @Test
    public void backIsForwardedAndAppExitFinishesOnlyAfterIt() throws Exception {
        App app = new App();
        // Before any back event has reached the page, app.exit is refused with the error
        // unavailable and the activity keeps running.
        assertEquals("unavailable", app.reply("app.exit", null).getString("error"));
        assertFalse(app.controller.get().isFinishing());
        StartConsole.back(app.controller.get());
        UiPage.settle(() -> app.page.messages.contains("{\"event\":\"back\"}"), 5_000);
        assertTrue(app.page.messages.contains("{\"event\":\"back\"}"));
        // Once the back event has reached the page, app.exit answers with a null value and the
        // activity is finishing.
        assertTrue(app.reply("app.exit", null).isNull("value"));
        assertTrue(app.controller.get().isFinishing());
    }

    @Test
    public void pauseSendsBackground() {
        App app = new App();
        app.controller.pause();
        UiPage.settle(() -> app.page.messages.contains("{\"event\":\"background\"}"), 5_000);
        assertTrue(app.page.messages.contains("{\"event\":\"background\"}"));
    }
}
