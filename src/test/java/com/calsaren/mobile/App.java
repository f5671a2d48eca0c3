package com.calsaren.mobile;

import com.calsaren.stubs.Device;
import com.calsaren.stubs.UiPage;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as the start console starts it, with UiPage playing the page. */
final class App {
    final UiPage page = new UiPage(message -> {});
    final ActivityController<MainActivity> controller;
    private long id;

    App(String webView) {
        // A new process: the app's process-wide session starts empty.
        restartProcess();
        Device.boot(webView);
        // The window manager gives the resumed activity's window focus, which Robolectric does not.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        UiPage.settle(page::bound, 10_000);
    }

    App() {
        this("124.0.0.0");
    }

    /** Sends a request; answers its reply ({id, value} or {id, error}), or null after 60 s. */
    JSONObject reply(String op, Object payload) throws Exception {
        long sent = ++id;
        JSONObject request = new JSONObject().put("id", sent).put("op", op);
        if (payload != null) request.put("payload", payload);
        page.send(request.toString());
        UiPage.settle(() -> page.reply(sent) != null, 60_000);
        String reply = page.reply(sent);
        if (reply == null) return null;
        return new JSONObject(reply.startsWith(UiPage.SESSION)
                ? reply.substring(UiPage.SESSION.length()) : reply);
    }

    /** The value of the reply to this request. */
    Object call(String op, Object payload) throws Exception {
        return reply(op, payload).opt("value");
    }

    /** Forgets the process-wide session, as a restarted process would. */
    static void restartProcess() {
        try {
            Field session = UiChannel.class.getDeclaredField("processSession");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
