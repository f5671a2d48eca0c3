/*
 * Covers sign-in, sign-out and remembered logins, both through the page and directly on
 * SessionStore, RememberedLogin and AccountFiles. The page tests check that login and logout
 * rotate the session and that account data is refused after logout. A rotation shows up as a reply
 * line starting with UiPage.SESSION. loginRepliesAreChecked feeds canned HTTP replies from a local
 * server into SessionStore.login and turns each result into ok, or a code with its reason. The
 * last two tests damage the remembered login file and the stored account settings.
 */
package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsaren.stubs.ApiServer;
import com.calsaren.stubs.UiPage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static JSONObject credentials(String password) throws Exception {
        return new JSONObject().put("username", "paid").put("password", password);
    }

    private static boolean rotated(App app, long id) {
        // A reply under this id that starts with UiPage.SESSION marks a rotated session; a missing
        // reply counts as not rotated.
        String line = app.page.reply(id);
        return line != null && line.startsWith(UiPage.SESSION);
    }

    private static String code(Object reply) {
        return ((JSONObject) reply).optString("code");
    }

    @Test
    public void signInRotatesTheSessionAndSignOutEndsIt() throws Exception {
        App.paidData();
        App app = new App();
        // On this runtime, remembering a login is reported as supported.
        assertEquals(true, app.call("auth.getRememberSupport", null));
        JSONObject login = (JSONObject) app.call("auth.login", credentials("secret"));
        // Id 2 is checked as the login, the second call on this App.
        assertTrue(rotated(app, 2));
        JSONObject account = login.getJSONObject("account");
        assertEquals("paid", account.getString("username"));
        // The storage key is 64 lowercase hex digits, the only key form AccountFiles accepts.
        assertTrue(account.getString("storageKey").matches("[0-9a-f]{64}"));
        // The page answered procut.ready on the new port, which carries the next requests.
        assertEquals(account.toString(), app.call("auth.getSession", null).toString());
        assertEquals("INVALID_CREDENTIALS", code(app.call("auth.login", credentials("wrong"))));
        assertEquals(JSONObject.NULL, app.call("auth.logout", null));
        // Id 5 is checked as the logout, which rotates the session again.
        assertTrue(rotated(app, 5));
        assertEquals(JSONObject.NULL, app.call("auth.getSession", null));
    }

    @Test
    public void rememberedSignInIsRestoredInANewProcessUntilLogout() throws Exception {
        App.paidData();
        App first = new App();
        assertTrue(((JSONObject) first.call("auth.login", credentials("secret").put("remember", true)))
                .getBoolean("ok"));
        App second = new App();
        // A fresh App restores the remembered login, and its first request, getSession, rotates
        // the session.
        assertEquals("paid", ((JSONObject) second.call("auth.getSession", null)).getString("username"));
        assertTrue(rotated(second, 1));
        second.call("auth.logout", null);
        // After logout the remembered login is gone, so a third App starts without a session.
        assertEquals(JSONObject.NULL, new App().call("auth.getSession", null));
    }

    @Test
    public void accountSettingsAndWorkspaceBelongToTheSignedInAccount() throws Exception {
        App app = App.signedIn();
        JSONObject settings = new JSONObject().put("scope", "account").put("json", "{\"speed\":3}");
        assertTrue(((JSONObject) app.call("settings.save", settings)).getBoolean("ok"));
        assertEquals("{\"speed\":3}",
                ((JSONObject) app.call("settings.loadAccount", null)).getString("json"));
        assertTrue(((JSONObject) app.call("workspace.save", "{\"layers\":[]}")).getBoolean("ok"));
        assertEquals("{\"layers\":[]}",
                ((JSONObject) app.call("workspace.load", null)).getString("json"));
        app.call("auth.logout", null);
        // After logout, both workspace and settings calls are refused as NOT_SIGNED_IN.
        assertEquals("NOT_SIGNED_IN", code(app.call("workspace.load", null)));
        assertEquals("NOT_SIGNED_IN", code(app.call("settings.save", settings)));
    }

    @Test
    public void shippedAccountsAreUnpaid() throws Exception {
        // With the shipped data the demo account exists but its login is refused as
        // ACCOUNT_INACTIVE; an empty password is refused as INVALID_REQUEST.
        ApiServer.start(Paths.get("stubs/data"));
        App app = new App();
        JSONObject demo = new JSONObject().put("username", "demo").put("password", "demo-password");
        assertEquals("ACCOUNT_INACTIVE", code(app.call("auth.login", demo)));
        assertEquals("INVALID_REQUEST", code(app.call("auth.login", demo.put("password", ""))));
    }

    @Test
    public void loginRepliesAreChecked() throws Exception {
        // reply[0] holds the status and reply[1] the body of the server's next answer; both are
        // set for each case before login is called.
        String[] reply = new String[2];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The connection factory sends each request to the local server's port, keeping only the
        // path and query of the requested URL and bypassing any proxy.
        ApiTransport api = new ApiTransport("http://127.0.0.1:4000", true, url ->
                (HttpURLConnection) new URL("http", "127.0.0.1", server.getAddress().getPort(),
                        url.getFile()).openConnection(Proxy.NO_PROXY));
        // The remembered login gets a null directory and key supplier; only logins without
        // remember are made here.
        SessionStore store = new SessionStore(api, new RememberedLogin((File) null, api.base, null));
        // A valid reply has a token, a 64-character lowercase account identity, and an active
        // subscription with days 1 and endsAt after startsAt; each bad case breaks one of these.
        String ok = "{\"token\":\"t\",\"accountIdentity\":\"" + "a".repeat(64) + "\",\"user\":{\"id\":7,"
                + "\"username\":\"u\",\"subscription\":{\"startsAt\":1,\"endsAt\":2,\"days\":1,"
                + "\"status\":\"active\",\"endedAt\":null}}}";
        // Each case is a status, a body and the expected result. A 401 with unauthorized becomes
        // SERVER_ERROR, unlike invalid_credentials.
        String[][] cases = {
            {"200", ok, "ok"},
            {"200", ok.replace("\"token\":\"t\",", ""), "BAD_RESPONSE missing-token"},
            {"200", ok.replace("a".repeat(64), "A".repeat(64)), "BAD_RESPONSE invalid-account"},
            {"200", ok.replace("\"days\":1", "\"days\":0"), "BAD_RESPONSE invalid-subscription"},
            {"200", ok.replace("\"endsAt\":2", "\"endsAt\":1"), "BAD_RESPONSE invalid-subscription"},
            {"200", ok.replace("active", "trial"), "BAD_RESPONSE invalid-subscription"},
            {"200", ok.replace(",\"endedAt\":null", ""), "BAD_RESPONSE invalid-subscription"},
            {"401", "{\"error\":\"invalid_credentials\"}", "INVALID_CREDENTIALS"},
            {"403", "{\"error\":\"account_expired\"}", "ACCOUNT_INACTIVE"},
            {"403", "{\"error\":\"device_not_allowed\"}", "DEVICE_NOT_ALLOWED"},
            {"401", "{\"error\":\"unauthorized\"}", "SERVER_ERROR"},
        };
        try {
            for (String[] each : cases) {
                reply[0] = each[0];
                reply[1] = each[1];
                JSONObject result = store.login(credentials("p"));
                JSONObject context = result.optJSONObject("context");
                // Appends the context reason when there is one, e.g. BAD_RESPONSE missing-token.
                String got = result.getBoolean("ok") ? "ok" : result.getString("code")
                        + (context != null && context.has("reason") ? " " + context.get("reason") : "");
                // The body serves as the assertion message, so a failing case shows which reply
                // caused it.
                assertEquals(each[1], each[2], got);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rememberedLoginDropsATamperedOrForeignFile() throws Exception {
        File directory = Files.createTempDirectory("remember").toFile();
        File file = new File(directory, "remembered-login.bin");
        // A fixed AES key, handed in through the supplier, is used for publishing and loading.
        SecretKey key = new SecretKeySpec(new byte[32], "AES");
        RememberedLogin local = new RememberedLogin(directory, "http://127.0.0.1:4000", () -> key);
        local.publish(local.prepare("paid", "secret"));
        assertEquals("secret", local.load().getString("password"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping one bit in the last byte makes load return null, and the file is deleted.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        assertNull(local.load());
        assertFalse(file.exists());
        // A login published for a different server base is also refused and deleted by local.
        RememberedLogin foreign = new RememberedLogin(directory, "https://api.vinylplot.example",
                () -> key);
        foreign.publish(foreign.prepare("paid", "secret"));
        assertNull(local.load());
        assertFalse(file.exists());
        // A file of 27 zero bytes is refused and deleted as well.
        Files.write(file.toPath(), new byte[27]);
        assertNull(local.load());
        assertFalse(file.exists());
        // supported is false for a directory that does not exist.
        assertFalse(new RememberedLogin(new File(directory, "gone"), "x", () -> key).supported());
    }

    private static String save(AccountFiles files, String key, String json) throws Exception {
        JSONObject saved = files.call("settings.save",
                new JSONObject().put("scope", "account").put("json", json), key);
        return saved.getBoolean("ok") ? "ok" : saved.getString("code");
    }

    @Test
    public void accountFilesHoldOnlyAJsonObjectWithinTheLimit() throws Exception {
        AccountFiles files = new AccountFiles(RuntimeEnvironment.getApplication());
        String key = "ab".repeat(32);
        // Each string breaks JSON in one way: empty, not an object, trailing commas, a leading
        // zero, a raw tab in a string, trailing text, a bad literal, a bad escape and a missing
        // colon.
        for (String bad : new String[] {"", "[1]", "{\"a\":1,}", "{\"a\":01}", "{\"a\":\"\t\"}",
                "{} x", "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\" 1}", "{\"a\":[1,]}"}) {
            assertEquals(bad, "INVALID_REQUEST", save(files, key, bad));
        }
        // Exponents, escapes and nested values are accepted, and the text is stored exactly as
        // given, surrounding spaces included.
        String good = " {\"a\":[1,-0.5e+3,true,null,{\"b\":\"\\u00e9\\n\"}],\"c\":{}} ";
        assertEquals("ok", save(files, key, good));
        assertEquals(good, files.call("settings.loadAccount", null, key).getString("json"));
        // A string of 1 << 20, which is 1048576, characters puts the body over the size limit.
        assertEquals("TOO_LARGE", save(files, key, "{\"a\":\"" + "x".repeat(1 << 20) + "\"}"));
        // A stored file that is no longer JSON is refused, and so is a save over it.
        Path settings = RuntimeEnvironment.getApplication().getNoBackupFilesDir().toPath()
                .resolve("settings");
        // The file saved above is expected to be the first entry in the settings directory, and is
        // overwritten with truncated JSON.
        try (Stream<Path> stored = Files.list(settings)) {
            Files.writeString(stored.findFirst().get(), "{\"a\":");
        }
        assertEquals("INVALID_REQUEST",
                files.call("settings.loadAccount", null, key).getString("code"));
        assertEquals("INVALID_REQUEST", save(files, key, "{}"));
        // The key is checked before the body, and only 64 lowercase hex digits are a key.
        assertEquals("NOT_SIGNED_IN", files.call("workspace.save", 5, null).getString("code"));
        assertEquals("NOT_SIGNED_IN",
                files.call("workspace.load", null, key.toUpperCase()).getString("code"));
    }
}
