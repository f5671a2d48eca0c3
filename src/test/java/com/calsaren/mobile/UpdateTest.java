/*
 * Robolectric tests of the app's update flow, driven through stub update server and installer
 * classes. A banner TextView in the running activity offers an update. A click either sends the
 * user to the unknown-sources settings screen or downloads the file and commits an install
 * session. Session status reports then move the banner on. The helpers find that banner, read it
 * only while it is visible, and wait for the main looper or for a wanted text. The last test
 * checks UpdateFeed.parse directly on hand-built JSON.
 */
package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsaren.stubs.Installer;
import com.calsaren.stubs.UiPage;
import com.calsaren.stubs.UpdateServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Assumes the banner is the first child of the activity's first content child; a change to
     * that layout order breaks every test here.
     */
    private static TextView banner(App app) {
        ViewGroup content = app.controller.get().findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String shown(TextView banner) {
        // Gives null for a hidden banner, so an assertion can tell a banner that is gone apart
        // from one showing some text.
        return banner.getVisibility() == View.VISIBLE ? banner.getText().toString() : null;
    }

    /** Runs the app until the banner shows this text, or 10 s; answers what it shows. */
    private static String await(TextView banner, int text) {
        String wanted = banner.getContext().getString(text);
        UiPage.settle(() -> wanted.equals(shown(banner)), 10_000);
        // Returns what is shown rather than wanted, so the caller's assertEquals compares against
        // the real banner text.
        return shown(banner);
    }

    private static String text(App app, int text) {
        return app.controller.get().getString(text);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so that work a status report posted there is
        // done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerOffersTheUpdateWhichIsDownloadedAndInstalled() throws Exception {
        App app = new App();
        ShadowActivity screen = shadowOf(app.controller.get());
        TextView banner = banner(app);
        assertEquals(text(app, R.string.update_available), await(banner, R.string.update_available));
        // Installs are not allowed yet, so the click is expected to show the permission text and
        // start the unknown-sources settings screen.
        banner.performClick();
        assertEquals(text(app, R.string.update_permission), shown(banner));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                screen.getNextStartedActivity().getAction());
        Installer.allowInstalls();
        // Pausing and resuming after the grant is what the test expects to continue the update to
        // the installing state.
        app.controller.pause().resume();
        assertEquals(text(app, R.string.update_installing), await(banner, R.string.update_installing));
        int session = Installer.committed();
        // Pending user action is expected to start the install-confirmation activity; success then
        // hides the banner.
        Installer.status(session, PackageInstaller.STATUS_PENDING_USER_ACTION);
        idle();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL,
                screen.getNextStartedActivity().getAction());
        Installer.status(session, PackageInstaller.STATUS_SUCCESS);
        idle();
        assertNull(shown(banner));
    }

    /** What a new updater's banner shows once its feed check has run. */
    private static String offer(App app) throws Exception {
        // The banner here is not attached to any layout; only its text and visibility are read.
        TextView banner = new TextView(app.controller.get());
        AppUpdater updater = new AppUpdater(app.controller.get(), banner);
        updater.start();
        // Reads the private executor field "io" by reflection, so renaming that field fails this
        // test at runtime.
        Field io = AppUpdater.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(updater)).submit(() -> {}).get();
        // The empty task's get() blocks until the task has run on io, and idle() then runs what io
        // posted to the main thread.
        idle();
        updater.close();
        return shown(banner);
    }

    @Test
    public void onlyAHigherVersionSignedWithTheSameCertificateIsOffered() throws Exception {
        App app = new App();
        assertEquals(text(app, R.string.update_available), offer(app));
        // Republishing 1.0.0 with the app's own certificate, and then 1.0.1 with other certificate
        // bytes, must both leave the banner hidden.
        UpdateServer.publish(Installer.UPDATE, "1.0.0", Installer.certificate());
        assertNull(offer(app));
        UpdateServer.publish(Installer.UPDATE, "1.0.1", "another".getBytes(StandardCharsets.UTF_8));
        assertNull(offer(app));
    }

    @Test
    public void sizeOrDigestMismatchFailsTheDownload() throws Exception {
        App app = new App();
        TextView banner = banner(app);
        await(banner, R.string.update_available);
        Installer.allowInstalls();
        Path served = UpdateServer.file("Pro-Cut-1.0.1.apk");
        byte[] archive = Files.readAllBytes(served);
        // One appended byte makes the served size differ.
        Files.write(served, Arrays.copyOf(archive, archive.length + 1));
        banner.performClick();
        assertEquals(text(app, R.string.update_failed), await(banner, R.string.update_failed));
        // Flipping the low bit of the middle byte keeps the size but changes the SHA-256 digest.
        archive[archive.length / 2] ^= 1;
        Files.write(served, archive);
        banner.performClick();
        // Clicking from the failed state is expected to start a new download at once.
        assertEquals(text(app, R.string.update_downloading), shown(banner));
        assertEquals(text(app, R.string.update_failed), await(banner, R.string.update_failed));
        // -1 is what the test expects from committed() when no session was ever committed.
        assertEquals(-1, Installer.committed());
    }

    @Test
    public void otherSessionsAreIgnoredAbortOffersAgainFailureFails() throws Exception {
        App app = new App();
        TextView banner = banner(app);
        await(banner, R.string.update_available);
        Installer.allowInstalls();
        banner.performClick();
        await(banner, R.string.update_installing);
        int session = Installer.committed();
        // session + 1 names another session, so its success must leave the banner at installing.
        Installer.status(session + 1, PackageInstaller.STATUS_SUCCESS);
        idle();
        assertEquals(text(app, R.string.update_installing), shown(banner));
        Installer.status(session, PackageInstaller.STATUS_FAILURE_ABORTED);
        idle();
        assertEquals(text(app, R.string.update_available), shown(banner));
        banner.performClick();
        await(banner, R.string.update_installing);
        Installer.status(Installer.committed(), PackageInstaller.STATUS_FAILURE);
        idle();
        assertEquals(text(app, R.string.update_failed), shown(banner));
    }

    @Test
    public void feedMetadataNeedsExactlyItsKeysAndAStableMatchingVersion() throws Exception {
        // 64 hex digits, the length of a SHA-256 digest in hex.
        String digest = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        // The code follows major·1000000 + minor·1000 + patch: 2·1000000 + 5·1000 + 13 = 2005013.
        // The file name is "Pro-Cut-" plus the version plus ".apk".
        JSONObject good = new JSONObject().put("version", "2.5.13").put("versionCode", 2005013)
                .put("file", "Pro-Cut-2.5.13.apk").put("size", 10).put("sha256", digest)
                .put("certSha256", digest);
        assertEquals(2005013, UpdateFeed.parse(good.toString()).versionCode);
        // These cases are an extra key; a missing sha256 (org.json's put with null removes the
        // key); a mismatched code; a leading zero; a pre-release suffix; 2100.0.0, whose code
        // 2100000000 the test expects refused; and a file name for another version.
        JSONObject[] bad = {
            new JSONObject(good.toString()).put("channel", "beta"),
            new JSONObject(good.toString()).put("sha256", null),
            new JSONObject(good.toString()).put("versionCode", 2005014),
            new JSONObject(good.toString()).put("version", "2.05.13").put("file", "Pro-Cut-2.05.13.apk"),
            new JSONObject(good.toString()).put("version", "2.5.13-beta").put("file", "Pro-Cut-2.5.13-beta.apk"),
            new JSONObject(good.toString()).put("version", "2100.0.0").put("versionCode", 2100000000L)
                    .put("file", "Pro-Cut-2100.0.0.apk"),
            new JSONObject(good.toString()).put("file", "Pro-Cut-2.5.14.apk"),
        };
        for (JSONObject release : bad) {
            // The JSON text is the assertion message, so a failure names the case that was
            // accepted.
            assertThrows(release.toString(), IOException.class, () -> UpdateFeed.parse(release.toString()));
        }
    }
}
