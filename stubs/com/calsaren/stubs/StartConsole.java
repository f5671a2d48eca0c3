/*
 * The start console (the README's start command, stubs/run): runs MainActivity under Robolectric
 * as a device would and plays the UI page and the device's user on stdin and stdout. Host
 * stand-in code, not part of the app. Each stdin line is one command:
 *   {...}       a request, sent as the page sends it; waits up to 60 s for its reply, or until
 *               the app shows something that the next lines answer (a "# " line);
 *   back, pause, resume, crash, sleep MS;
 *   send, cancel: tap the open dialog's Send / Cancel button; unplug, plug: the Sa* cutter;
 *   tap-update taps the update banner; restart ends the app's process and opens the app again;
 *   offline, online: the device's network drops (the API and nesting stand-ins refuse
 *   connections) and comes back;
 *   pick PATH   picks that file in the open document picker (pick alone cancels it), then waits
 *               for the reply as a request does; PATH is absolute or relative to the project;
 *   end of input destroys the activity and ends the console.
 * stdout: each message the app sends to the page, one a line; what the screen shows as "# " lines
 * (the notice, a dialog's title and message, the cutter's receipt, the update banner's text, the
 * open document picker). The user allows installs from the app when the app opens the
 * unknown-sources screen, and confirms the installer's question, which then reports success.
 * Settings: PROCUT_WEBVIEW, the installed WebView version (default 124.0.0.0); PROCUT_STUB_DATA,
 * the API stand-in's data folder (default stubs/data); PROCUT_CUTTER_TRAVEL, the cutter's lateral
 * travel "MIN,MAX" in plotter units (default 0,24000).
 */
package com.calsaren.stubs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.calsaren.mobile.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public final class StartConsole {
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartConsole.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private ActivityController<MainActivity> controller;
    private UiPage page;
    private String notice;
    private String banner;
    /** The last update session the installer has asked the user about. */
    private int asked = -1;
    private boolean finished;
    /** Set when a "# " line asks the user for an answer, which ends a request's wait. */
    private boolean prompted;
    /** The last request's id, and the document picker request last shown. */
    private long lastRequest = -1;
    private Intent picker;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        Device.boot(System.getenv().getOrDefault("PROCUT_WEBVIEW", "124.0.0.0"));
        String[] travel = System.getenv().getOrDefault("PROCUT_CUTTER_TRAVEL", "0,24000").split(",");
        Cutter.travel(Integer.parseInt(travel[0].trim()), Integer.parseInt(travel[1].trim()));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add(END);
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();
        open();
        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            UiPage.settle(this::watch, 0);
            if (line == null) continue;
            if (line == END) break;
            command(line.trim());
        }
        close();
    }

    /** The launcher opens the app: MainActivity starts and the page binds. */
    private void open() {
        page = new UiPage(out::println);
        controller = Device.launch();
        UiPage.settle(() -> page.bound() || watch(), 10_000);
    }

    private void close() {
        controller.pause().stop().destroy();
        UiPage.settle(this::watch, 200);
    }

    private void command(String line) {
        String[] words = line.split("\\s+", 2);
        if (line.startsWith("{")) {
            request(line);
            return;
        }
        switch (words[0]) {
            case "":
                break;
            case "back":
                back(controller.get());
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "crash":
                Renderer.crash();
                break;
            case "send":
            case "cancel":
                tap(words[0].equals("send") ? DialogInterface.BUTTON_POSITIVE
                        : DialogInterface.BUTTON_NEGATIVE);
                break;
            case "unplug":
                Cutter.unplug();
                break;
            case "plug":
                Cutter.plug();
                break;
            case "restart":
                restart();
                break;
            case "offline":
            case "online":
                network(words[0].equals("online"));
                break;
            case "pick":
                File file = words.length > 1 ? new File(words[1].trim()) : null;
                if (!Documents.answer(controller.get(), file)) {
                    out.println("# no document picker is open");
                    break;
                }
                prompted = false;
                awaitReply();
                break;
            case "tap-update":
                TextView bar = banner();
                if (bar != null && bar.getVisibility() == View.VISIBLE) bar.performClick();
                else out.println("# no update banner is shown");
                break;
            case "sleep":
                long ms = Long.parseLong(words[1].trim());
                UiPage.settle(() -> {
                    watch();
                    return false;
                }, ms);
                break;
            default:
                out.println("# unknown command: " + words[0]);
        }
        UiPage.settle(this::watch, 50);
    }

    /**
     * The app's process ends and the launcher opens the app again on this device: the app's files
     * and the keystore's keys stay, the page binds again.
     */
    private void restart() {
        close();
        Device.restartProcess();
        notice = banner = null;
        finished = false;
        open();
    }

    /** The device's network drops or comes back: the API and nesting stand-ins keep their state. */
    private void network(boolean online) {
        try {
            if (online) {
                ApiServer.start();
                NestingServer.start();
            } else {
                ApiServer.stop();
                NestingServer.stop();
            }
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    private void request(String line) {
        long id;
        try {
            id = new JSONObject(line).optLong("id", -1);
        } catch (Exception malformed) {
            id = -1;
        }
        if (!page.bound() || finished || notice != null) {
            out.println("# the page is not connected");
            return;
        }
        prompted = false;
        page.send(line);
        lastRequest = id;
        awaitReply();
    }

    /** Lets the app run until the last request's reply, or until a "# " line asks the user. */
    private void awaitReply() {
        UiPage.settle(() -> watch() || prompted || page.reply(lastRequest) != null, 60_000);
    }

    /** Taps a button of the open dialog, then waits on for the reply the dialog held up. */
    private void tap(int button) {
        if (dialog == null || !dialog.isShowing()) {
            out.println("# no dialog is open");
            return;
        }
        prompted = false;
        dialog.getButton(button).performClick();
        awaitReply();
    }

    /** The back gesture, as the system delivers it: to the window's top back callback. */
    public static void back(MainActivity activity) {
        OnBackInvokedCallback top = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        if (top != null) {
            top.onBackInvoked();
            return;
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Prints what the screen newly shows; answers true once the activity has finished. */
    private boolean watch() {
        MainActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View shown = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
        if (shown instanceof TextView && !(shown instanceof WebView)) {
            String text = ((TextView) shown).getText().toString();
            if (!text.equals(notice)) {
                notice = text;
                out.println("# " + text);
            }
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            ShadowAlertDialog question = Shadow.extract(latest);
            out.println("# " + question.getTitle());
            out.println("# " + question.getMessage());
            prompted = true;
        }
        String receipt = Cutter.takeReceipt();
        if (receipt != null) out.println("# " + receipt);
        Intent open = Documents.open(activity);
        if (open != null && open != picker) {
            picker = open;
            prompted = true;
            out.println("# the document picker is open: pick PATH chooses a file, pick cancels");
        }
        TextView bar = banner();
        String update = bar != null && bar.getVisibility() == View.VISIBLE
                ? bar.getText().toString() : null;
        if (!Objects.equals(update, banner)) {
            if (update != null) out.println("# " + update);
            else if (bar != null) out.println("# the update banner is gone");
            banner = update;
        }
        install(activity);
        if (!finished && activity.isFinishing()) {
            finished = true;
            out.println("# the activity finished");
        }
        return finished;
    }

    /** The update banner above the page, or null while the page is not shown. */
    private TextView banner() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        View shown = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
        View top = shown instanceof ViewGroup && !(shown instanceof WebView)
                ? ((ViewGroup) shown).getChildAt(0) : null;
        return top instanceof TextView ? (TextView) top : null;
    }

    /** The user and the installer on the screens an update opens. */
    private void install(MainActivity activity) {
        ShadowActivity screen = Shadows.shadowOf(activity);
        Intent opened = screen.peekNextStartedActivity();
        String action = opened != null ? opened.getAction() : null;
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(action)) {
            screen.getNextStartedActivity();
            out.println("# the settings screen: installs from Pro-Cut allowed");
            Installer.allowInstalls();
            controller.pause().resume();
        } else if (PackageInstaller.ACTION_CONFIRM_INSTALL.equals(action)) {
            screen.getNextStartedActivity();
            out.println("# the installer: install this update? Install");
            Installer.status(asked, PackageInstaller.STATUS_SUCCESS);
        }
        int committed = Installer.committed();
        if (committed > asked) {
            asked = committed;
            Installer.status(committed, PackageInstaller.STATUS_PENDING_USER_ACTION);
        }
    }
}
