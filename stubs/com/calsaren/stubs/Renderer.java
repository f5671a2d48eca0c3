/*
 * Stand-in for the system WebView's renderer, a Robolectric shadow of android.webkit.WebView
 * (registered in robolectric.properties for every test and the console). Each loadUrl goes
 * through the page's own WebViewClient as a device would: onPageStarted, shouldInterceptRequest
 * (so LocalAssets serves or refuses the page), then onPageFinished, all on the main looper. Pages
 * of the UI origin are served but not scripted: the console and the tests play that page through
 * UiPage, which receives what the app posts to it. Pages that a ScriptHost takes (the processor
 * page) run their scripts there. Message ports are delivered on the main looper and carry the
 * ports sent with a message. crash() ends the renderer of every live view.
 */
package com.calsaren.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Renderer extends ShadowWebView {
    /** Runs the scripts of a page it takes; null runs none. */
    public interface ScriptHost {
        /** Returns the running page, or null when this host does not script that page. */
        Script load(WebView view, String url, String html, Fetch fetch) throws Exception;
    }

    public interface Script {
        void deliver(WebMessage message);
    }

    /** Loads a subresource of the page through the page's WebViewClient; null when refused. */
    public interface Fetch {
        String get(String url) throws IOException;
    }

    /** Told of each message that the app posts to a loaded, unscripted (UI) page. */
    public static volatile Consumer<WebMessage> uiPage;
    public static volatile ScriptHost scripts;
    private static final List<WebView> live = Collections.synchronizedList(new ArrayList<>());

    @RealObject private WebView real;
    private Script script;
    private boolean gone;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!live.contains(real)) live.add(real);
        script = null;
        WebViewClient client = getWebViewClient();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (gone || client == null) return;
            client.onPageStarted(real, url, null);
            String html = fetch(client, url, true);
            if (html != null && scripts != null) {
                try {
                    script = scripts.load(real, url, html, sub -> fetch(client, sub, false));
                } catch (Exception failure) {
                    throw new IllegalStateException("page script failed: " + url, failure);
                }
            }
            if (!gone) client.onPageFinished(real, url);
        });
    }

    private String fetch(WebViewClient client, String url, boolean mainFrame) {
        WebResourceResponse response = client.shouldInterceptRequest(real, request(url, mainFrame));
        if (response == null || response.getStatusCode() != 200 || response.getData() == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException failure) {
            return null;
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Implementation
    @Override
    protected WebMessagePort[] createWebMessageChannel() {
        return Port.pair();
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        if (gone) return;
        Script current = script;
        Consumer<WebMessage> page = uiPage;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) current.deliver(message);
            else if (page != null) page.accept(message);
        });
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        gone = true;
        live.remove(real);
    }

    /** Ends the renderer of every live view: each client hears onRenderProcessGone. */
    public static void crash() {
        List<WebView> views;
        synchronized (live) {
            views = new ArrayList<>(live);
        }
        for (WebView view : views) {
            Renderer shadow = org.robolectric.shadow.api.Shadow.extract(view);
            if (shadow.gone) continue;
            shadow.gone = true;
            live.remove(view);
            WebViewClient client = shadow.getWebViewClient();
            if (client != null) client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            });
        }
    }

    /** One end of a message channel; messages, with their ports, arrive on the receiver's handler. */
    public static final class Port extends WebMessagePort {
        private Port other;
        private WebMessageCallback callback;
        private Handler handler;
        private boolean closed;

        static WebMessagePort[] pair() {
            Port a = new Port(), b = new Port();
            a.other = b;
            b.other = a;
            return new WebMessagePort[] { a, b };
        }

        @Override public void postMessage(WebMessage message) {
            Port to = other;
            if (closed || to.closed) return;
            Handler target = to.handler != null ? to.handler : new Handler(Looper.getMainLooper());
            target.post(() -> {
                WebMessageCallback receiver;
                synchronized (to) {
                    receiver = to.closed ? null : to.callback;
                }
                if (receiver != null) receiver.onMessage(to, message);
            });
        }

        @Override public synchronized void close() {
            closed = true;
        }

        public synchronized boolean closed() {
            return closed;
        }

        @Override public void setWebMessageCallback(WebMessageCallback callback) {
            setWebMessageCallback(callback, null);
        }

        @Override public synchronized void setWebMessageCallback(WebMessageCallback callback,
                Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }
}
