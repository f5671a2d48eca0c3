package com.calsaren.mobile;

import com.calsaren.stubs.ApiServer;
import com.calsaren.stubs.Device;
import com.calsaren.stubs.UiPage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as the start console starts it, with UiPage playing the page. */
final class App {
    final UiPage page = new UiPage(message -> {});
    final ActivityController<MainActivity> controller;
    private long id;

    App(String webView) {
        // A new process: the app's process-wide session starts empty.
        Device.restartProcess();
        Device.boot(webView);
        controller = Device.launch();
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

    /**
     * Loads into the API stand-in a copy of the shipped data whose accounts.json holds one paid
     * account, "paid" with password "secret", active from yesterday for 30 days.
     */
    static Path paidData() throws IOException {
        Path shipped = Paths.get("stubs/data"), folder = Files.createTempDirectory("procut-data");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folder.resolve(shipped.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        Files.writeString(folder.resolve("accounts.json"), "[{\"username\":\"paid\",\"password\":"
                + "\"secret\",\"subscription\":{\"startsAt\":" + (now - 86_400) + ",\"endsAt\":"
                + (now + 30 * 86_400) + ",\"days\":30,\"status\":\"active\",\"endedAt\":null}}]");
        ApiServer.start(folder);
        return folder;
    }

    /** A new App signed in with the paid account of new paidData(). */
    static App signedIn() throws Exception {
        paidData();
        App app = new App();
        app.call("auth.login", new JSONObject().put("username", "paid").put("password", "secret"));
        return app;
    }
}
