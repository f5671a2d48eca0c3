/*
 * Plays the UI page's side of the bridge (assets/ui/index.html), for the start console and the
 * tests, since Robolectric runs no page script: it takes the port of the procut.ui message, speaks
 * ChunkChannel frames on it, follows a session rotation (takes the new port, answers
 * procut.ready on it) and keeps every message the app sends, in order.
 */
package com.calsaren.stubs;

import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import com.calsaren.mobile.ChunkChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

public final class UiPage {
    public static final String SESSION = "procut.session:";
    /** Every message from the app: reply or event JSON, or the raw session line. */
    public final List<String> messages = new ArrayList<>();
    private final Consumer<String> shown;
    private WebMessagePort port;
    private ChunkChannel wire;

    public UiPage(Consumer<String> shown) {
        this.shown = shown;
        Renderer.uiPage = this::posted;
    }

    public boolean bound() {
        return wire != null;
    }

    private void posted(WebMessage message) {
        WebMessagePort[] ports = message.getPorts();
        if ("procut.ui".equals(message.getData()) && ports != null && ports.length == 1) {
            bind(ports[0]);
        }
    }

    private void bind(WebMessagePort next) {
        if (wire != null) wire.close();
        port = next;
        ChunkChannel channel = new ChunkChannel(frame -> next.postMessage(new WebMessage(frame)),
                this::arrived);
        wire = channel;
        next.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort from, WebMessage message) {
                String data = message.getData();
                WebMessagePort[] ports = message.getPorts();
                if (data != null && data.startsWith(SESSION) && ports != null && ports.length == 1) {
                    arrived(data);
                    bind(ports[0]);
                    ports[0].postMessage(new WebMessage("procut.ready"));
                } else if (wire == channel) {
                    channel.receive(data);
                }
            }
        });
    }

    private void arrived(String message) {
        messages.add(message);
        shown.accept(message);
    }

    /** Sends one request as the page does. */
    public void send(String json) {
        wire.send(json);
    }

    /** Sends one raw frame, as a faulty page would. */
    public void sendFrame(String frame) {
        port.postMessage(new WebMessage(frame));
    }

    /** The reply with this id (or the session line that carries it), else null. */
    public String reply(long id) {
        for (String message : messages) {
            String json = message.startsWith(SESSION) ? message.substring(SESSION.length()) : message;
            try {
                JSONObject parsed = new JSONObject(json);
                if (parsed.has("id") && parsed.getLong("id") == id) return message;
            } catch (Exception ignored) {
                // not JSON: not a reply
            }
        }
        return null;
    }

    private static long last = System.nanoTime();

    /**
     * Runs the main looper, its clock following real time, until done holds or ms pass; answers
     * done's last value.
     */
    public static boolean settle(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            long now = System.nanoTime();
            ShadowLooper main = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
            main.idleFor(Duration.ofNanos(Math.max(0, now - last)));
            last = now;
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
    }
}
