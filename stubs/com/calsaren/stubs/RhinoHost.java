/*
 * Stand-in for the system WebView's script engine, the Renderer's ScriptHost (set by Device.boot):
 * runs the scripts of pages outside the UI origin (the processor page) in Rhino, with just the
 * window and message port members they use: addEventListener("message"), a MessageEvent's data
 * and ports, and a port's onmessage, postMessage and close. Only same-origin <script src> tags run,
 * as the processor page's CSP allows. UI pages are served but not scripted: the console and the
 * tests play them. run() answers one processor op outside a WebView, for stand-ins (the nesting
 * server) that need the app's own geometry.
 */
package com.calsaren.stubs;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;

public final class RhinoHost implements Renderer.ScriptHost {
    private static final String UI_HOST = "appassets.androidplatform.net";
    private static final String PROCESSOR_PAGE = "processor/processor.html";
    private static final Pattern SCRIPT =
            Pattern.compile("<script\\b[^>]*\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /** The window and message port members that page scripts use. */
    private static final String WINDOW = String.join("\n",
            "var window = this, self = this, __listeners = [];",
            "function addEventListener(type, listener) { if (type === 'message') __listeners.push(listener); }",
            "function __event(data, ports) { return {type: 'message', data: data, ports: ports, origin: '', source: null}; }",
            "function __dispatch(data, ports) {",
            "  var event = __event(data, ports);",
            "  __listeners.slice().forEach(function (listener) { listener.call(window, event); });",
            "}",
            "function __port(end) {",
            "  return {onmessage: null, postMessage: function (data) { end.post(String(data)); },",
            "    start: function () {}, close: function () { end.close(); }};",
            "}",
            "function __receive(port, data) { if (typeof port.onmessage === 'function') port.onmessage(__event(data, [])); }");
    private static final Map<String, Script> compiled = new ConcurrentHashMap<>();

    @Override
    public Renderer.Script load(WebView view, String url, String html, Renderer.Fetch fetch)
            throws IOException {
        if (UI_HOST.equals(URI.create(url).getHost())) return null;
        Page page = new Page();
        for (String source : scripts(url, html)) {
            String code = fetch.get(source);
            if (code != null) page.run(code, source);
        }
        return page;
    }

    /**
     * Runs one processor op on a payload as the processor page answers it, outside a WebView, on
     * the calling thread; answers the reply's value as org.json gives it (a JSONObject).
     */
    public static Object run(String op, String payload) throws IOException, JSONException {
        String page = "file:///" + PROCESSOR_PAGE;
        Page processor = new Page();
        for (String source : scripts(page, asset(PROCESSOR_PAGE))) {
            processor.run(asset(URI.create(source).getPath().substring(1)), source);
        }
        String reply = within(cx -> {
            ScriptableObject.putProperty(processor.scope, "__op", op);
            ScriptableObject.putProperty(processor.scope, "__payload", payload);
            return Context.toString(cx.evaluateString(processor.scope,
                    "JSON.stringify(geometryProcessor.convert(__op, __payload))", "run", 1, null));
        });
        return new JSONTokener(reply).nextValue();
    }

    private static String asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page's same-origin script URLs, in order. */
    private static List<String> scripts(String url, String html) {
        URI page = URI.create(url);
        List<String> found = new ArrayList<>();
        Matcher tag = SCRIPT.matcher(html);
        while (tag.find()) {
            URI source = page.resolve(tag.group(1).trim());
            if (Objects.equals(source.getScheme(), page.getScheme())
                    && Objects.equals(source.getRawAuthority(), page.getRawAuthority())) {
                found.add(source.toString());
            }
        }
        return found;
    }

    private static <T> T within(ContextAction<T> action) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(false);
            return action.run(cx);
        } finally {
            Context.exit();
        }
    }

    /** One loaded page: its global scope, the window. */
    private static final class Page implements Renderer.Script {
        final Scriptable scope;

        Page() {
            scope = within(cx -> {
                Scriptable global = cx.initStandardObjects();
                cx.evaluateString(global, WINDOW, "window", 1, null);
                return global;
            });
        }

        void run(String code, String name) {
            within(cx -> compiled.computeIfAbsent(code, text -> cx.compileString(text, name, 1, null))
                    .exec(cx, scope));
        }

        /** A message posted to the window, with its ports. */
        @Override
        public void deliver(WebMessage message) {
            WebMessagePort[] ports = message.getPorts() == null ? new WebMessagePort[0] : message.getPorts();
            event(cx -> {
                Object[] wrapped = new Object[ports.length];
                for (int i = 0; i < ports.length; i++) wrapped[i] = port(cx, ports[i]);
                return call(cx, "__dispatch", message.getData(), cx.newArray(scope, wrapped));
            });
        }

        private Object port(Context cx, WebMessagePort end) {
            Object port = call(cx, "__port", Context.javaToJS(new End(end), scope));
            end.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort from, WebMessage message) {
                    event(c -> call(c, "__receive", port, message.getData()));
                }
            });
            return port;
        }

        private Object call(Context cx, String name, Object... args) {
            return ((Function) ScriptableObject.getProperty(scope, name)).call(cx, scope, scope, args);
        }

        /** Runs an event handler; as in a browser, an error in it is reported and the page goes on. */
        private void event(ContextAction<Object> handler) {
            try {
                within(handler);
            } catch (RhinoException error) {
                System.err.println("page script error: " + error.details() + "\n" + error.getScriptStackTrace());
            }
        }
    }

    /** A page's end of a message channel, as its script reaches it. */
    public static final class End {
        private final WebMessagePort port;

        End(WebMessagePort port) {
            this.port = port;
        }

        public void post(String data) {
            port.postMessage(new WebMessage(data));
        }

        public void close() {
            port.close();
        }
    }
}
