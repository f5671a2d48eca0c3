package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsaren.stubs.UiPage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The six catalogue levels of one shipped vehicle; the last, an empty string, is its submodel.
     */
    private static final String PATH = "[\"Car\",\"Aldermoor\",\"Ridge\",\"Ridge S\",\"2021\",\"\"]";
    /**
     * A 20 mm square in user units of 1 mm, used as the body of every saved template.
     */
    private static final String SQUARE = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20mm\""
            + " height=\"20mm\" viewBox=\"0 0 20 20\"><rect x=\"0\" y=\"0\" width=\"20\" height=\"20\"/></svg>";

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Keeps only the reply's value; a reply carrying an error instead gives null.
     */
    private static JSONObject call(App app, String op, String payload) throws Exception {
        return (JSONObject) app.call(op, json(payload));
    }

    private static JSONArray files(App app, String kind, String search) throws Exception {
        return call(app, "userFiles.list", "{\"kind\":\"" + kind + "\",\"page\":1,\"search\":\""
                + search + "\"}").getJSONArray("files");
    }

    /**
     * Each save uses password "pw" and the SQUARE body, so only the name and the replace flag
     * vary.
     */
    private static JSONObject save(App app, String name, boolean replace) throws Exception {
        return (JSONObject) app.call("userFiles.saveTemplate", json("{\"password\":\"pw\"}")
                .put("name", name).put("replace", replace).put("svg", SQUARE));
    }

    @Test
    public void catalogueIsBrowsedDownToAPatternAndItsThumbnail() throws Exception {
        App app = App.signedIn();
        JSONArray path = new JSONArray(PATH);
        // Level n asks for the options under the first n path entries and expects entry n among
        // them; level 0 asks at the root.
        for (int level = 0; level < 6; level++) {
            JSONArray prefix = new JSONArray();
            for (int i = 0; i < level; i++) prefix.put(path.get(i));
            JSONArray options = ((JSONObject) app.call("catalog.getOptions",
                    new JSONObject().put("path", prefix))).getJSONArray("options");
            assertTrue(options.toString(), options.toString().contains("\"" + path.get(level) + "\""));
        }
        // Items are asked for only after the walk above, since a path not yet walked is refused,
        // as the Canned test shows.
        JSONObject items = call(app, "catalog.getItems", "{\"path\":" + PATH + ",\"page\":1}");
        assertEquals(2, items.getJSONArray("items").length());
        JSONObject open = call(app, "catalog.openPattern", "{\"path\":" + PATH + ",\"itemId\":1001}");
        assertEquals(1001, open.getJSONObject("item").getInt("id"));
        assertTrue(open.getJSONObject("pattern").getJSONArray("nodes").length() > 0);
        // Item 1002 was never opened yet gets a thumbnail because the listing above named it;
        // requestId is what a cancel would match.
        JSONObject thumbnail = call(app, "catalog.getThumbnail",
                "{\"path\":" + PATH + ",\"itemId\":1002,\"requestId\":\"c1\"}").getJSONObject("thumbnail");
        assertEquals(4, thumbnail.getJSONArray("viewBox").length());
        assertTrue(thumbnail.getString("pathData").startsWith("M "));
    }

    @Test
    public void templatesAreSavedListedSharedRenamedAndDeleted() throws Exception {
        App app = App.signedIn();
        assertEquals("door", save(app, "door", false).getString("name"));
        assertTrue(save(app, "hood", false).getBoolean("ok"));
        // Saving an existing name without replace is refused; with replace it succeeds, and the
        // list below still holds two templates.
        assertEquals("TEMPLATE_EXISTS", save(app, "door", false).getString("code"));
        assertTrue(save(app, "door", true).getBoolean("ok"));
        assertEquals(2, files(app, "template", "").length());
        // "DOO" finds the template saved as "door", so the search ignores case.
        JSONArray found = files(app, "template", "DOO");
        assertEquals(1, found.length());
        long id = found.getJSONObject(0).getLong("id");
        assertEquals("door", call(app, "userFiles.open", "{\"kind\":\"template\",\"id\":" + id + "}")
                .getString("name"));
        JSONObject renamed = call(app, "userFiles.updateTemplate",
                "{\"id\":" + id + ",\"displayName\":\"front door\"}").getJSONObject("template");
        assertEquals("front door", renamed.getString("name"));
        // The shared lookup still answers to the saved name "door" and its password, yet reports
        // the new display name.
        JSONObject shared = call(app, "userFiles.openShared", "{\"name\":\"door\",\"password\":\"pw\"}");
        assertEquals("front door", shared.getString("name"));
        assertEquals(1, shared.getJSONObject("pattern").getJSONArray("nodes").length());
        assertTrue(call(app, "userFiles.deleteTemplate", "{\"id\":" + id + "}").getBoolean("ok"));
        assertEquals(1, files(app, "template", "").length());
        assertEquals("ITEM_NOT_FOUND", call(app, "userFiles.open",
                "{\"kind\":\"template\",\"id\":" + id + "}").getString("code"));
        // The shipped data holds three public templates and no cuts for this account.
        JSONArray shipped = files(app, "public-template", "");
        assertEquals(3, shipped.length());
        assertTrue(call(app, "userFiles.open", "{\"kind\":\"public-template\",\"id\":"
                + shipped.getJSONObject(0).getLong("id") + "}").getBoolean("ok"));
        assertEquals(0, files(app, "cut", "").length());
    }

    @Test
    public void thumbnailsNeedAListedIdAndACancelAnswersNullOnce() throws Exception {
        App app = App.signedIn();
        // The name "1234" is refused as a template name.
        assertEquals("INVALID_REQUEST", save(app, "1234", false).getString("code"));
        String unlisted = "{\"kind\":\"public-template\",\"id\":1,\"requestId\":\"t\"}";
        // Id 1 was never listed, so its thumbnail is refused although the request is well formed.
        assertEquals("ITEM_NOT_FOUND", call(app, "userFiles.getThumbnail", unlisted).getString("code"));
        // Listing the public templates matching "star" makes the first one's id known to the
        // service.
        long id = files(app, "public-template", "star").getJSONObject(0).getLong("id");
        String ask = unlisted.replace("\"id\":1", "\"id\":" + id);
        // Raw ids 100 and 101 stay clear of App's counter, which has reached only 4; the cancel
        // follows without waiting.
        app.page.send("{\"id\":100,\"op\":\"userFiles.getThumbnail\",\"payload\":" + ask + "}");
        app.page.send("{\"id\":101,\"op\":\"userFiles.cancelThumbnail\",\"payload\":{\"requestId\":\"t\"}}");
        // The condition never holds, so this only gives both requests time to be answered.
        UiPage.settle(() -> false, 1_000);
        List<String> answers = new ArrayList<>();
        for (String message : app.page.messages) if (message.startsWith("{\"id\":100,")) answers.add(message);
        // The cancelled request gets exactly one reply, ok with a null thumbnail, and no later
        // second reply.
        assertEquals("[{\"id\":100,\"value\":{\"ok\":true,\"thumbnail\":null}}]", answers.toString());
        // A cancel affects only that request: asking again with the same requestId draws a real
        // path.
        JSONObject again = call(app, "userFiles.getThumbnail", ask).getJSONObject("thumbnail");
        assertTrue(again.getString("pathData").startsWith("M "));
    }

    /** A backend answering each request with the next queued {status, body}, keeping the paths. */
    private static final class Canned implements DomainBackend.SettledPreviews {
        /**
         * Consumed front first by request; remove throws NoSuchElementException when a test asks
         * more than it queued.
         */
        final ArrayDeque<String> replies = new ArrayDeque<>();
        final List<String> paths = new ArrayList<>();

        @Override public JSONObject request(String method, String path, JSONObject body, int limit)
                throws Exception {
            paths.add(method + " " + path);
            return json(replies.remove());
        }

        @Override public Object geometry(String conversion, String payload) throws Exception {
            return json("{\"ok\":true,\"pattern\":{\"units\":{\"mmPerUnit\":1},\"nodes\":[{\"tag\":"
                    + "\"rect\",\"attrs\":{},\"children\":[]}]}}");
        }

        /**
         * Queues one reply and returns this, so replies chain in the order they will be consumed.
         */
        Canned answer(int status, String body) {
            replies.add("{\"status\":" + status + ",\"body\":" + body + "}");
            return this;
        }
    }

    private static String code(DomainService service, String op, String payload) throws Exception {
        JSONObject result = service.call(op, json(payload));
        return result.getBoolean("ok") ? "ok" : result.getString("code");
    }

    private static String item(int id, String submodel) {
        return "{\"id\":" + id + ",\"type\":\"Car\",\"brand\":\"Aldermoor\",\"series\":\"Ridge\","
                + "\"model\":\"Ridge S\",\"year\":\"2021\",\"submodel\":\"" + submodel + "\"}";
    }

    @Test
    public void catalogueAnswersAreCheckedAgainstEarlierOnes() throws Exception {
        Canned backend = new Canned();
        CatalogService catalog = new CatalogService(backend);
        String items = "{\"path\":" + PATH + ",\"page\":1}";
        String open = "{\"path\":" + PATH + ",\"itemId\":1001}";
        // Before any options are fetched these three ops are answered without reaching the
        // backend, as the empty path record shows.
        assertEquals("INVALID_REQUEST", code(catalog, "catalog.getOptions", "{\"path\":[\"Car\"]}"));
        assertEquals("INVALID_REQUEST", code(catalog, "catalog.getItems", items));
        assertEquals("ITEM_NOT_FOUND", code(catalog, "catalog.openPattern", open));
        assertEquals("[]", backend.paths.toString());
        JSONArray path = new JSONArray(PATH);
        // Each level is answered with a single option, the next path entry, so the next level's
        // prefix is accepted.
        for (int level = 0; level < 6; level++) {
            backend.answer(200, "{\"options\":[{\"id\":1,\"value\":\"" + path.get(level) + "\"}]}");
            JSONArray prefix = new JSONArray();
            for (int i = 0; i < level; i++) prefix.put(path.get(i));
            assertEquals("ok", code(catalog, "catalog.getOptions", "{\"path\":" + prefix + "}"));
        }
        // Three listings that each disagree: the first counts three items but carries one, the
        // second repeats id 1001, the third gives a submodel other than the path's empty one.
        backend.answer(200, "{\"total\":3,\"knownTotal\":3,\"items\":[" + item(1001, "") + "]}")
                .answer(200, "{\"total\":2,\"knownTotal\":2,\"items\":[" + item(1001, "") + ","
                        + item(1001, "") + "]}")
                .answer(200, "{\"total\":1,\"knownTotal\":1,\"items\":[" + item(1001, "Sport") + "]}");
        // Each listing is rejected, and since none was accepted, item 1001 still cannot be opened.
        for (int i = 0; i < 3; i++) assertEquals("BAD_RESPONSE", code(catalog, "catalog.getItems", items));
        assertEquals("ITEM_NOT_FOUND", code(catalog, "catalog.openPattern", open));
        // Queued in call order: an accepted listing, then the 404 for openPattern, the same 404
        // for the root options, and a 429.
        backend.answer(200, "{\"total\":1,\"knownTotal\":1,\"items\":[" + item(1001, "") + "]}")
                .answer(404, "{\"error\":\"catalog_item_not_found\"}")
                .answer(404, "{\"error\":\"catalog_item_not_found\"}")
                .answer(429, "{\"error\":\"catalog_quota_exhausted\"}");
        assertEquals("ok", code(catalog, "catalog.getItems", items));
        assertEquals("ITEM_NOT_FOUND", code(catalog, "catalog.openPattern", open));
        // catalog_item_not_found gives ITEM_NOT_FOUND on openPattern but SERVER_ERROR on
        // getOptions, so the mapping depends on the op.
        assertEquals("SERVER_ERROR", code(catalog, "catalog.getOptions", "{\"path\":[]}"));
        assertEquals("QUOTA_EXHAUSTED", code(catalog, "catalog.getOptions", "{\"path\":[]}"));
    }

    @Test
    public void libraryRepliesAreCheckedAndErrorsMapped() throws Exception {
        Canned backend = new Canned();
        LibraryService library = new LibraryService(backend);
        String row = "{\"id\":4,\"name\":\"a\",\"shareCode\":\"a\",\"createdAt\":\"2026-01-02T03:04:05Z\"}";
        String list = "{\"kind\":\"template\",\"page\":1,\"search\":\"\"}";
        // Two rows sharing id 4 make the listing a BAD_RESPONSE.
        backend.answer(200, "{\"total\":2,\"templates\":[" + row + "," + row + "]}");
        assertEquals("BAD_RESPONSE", code(library, "userFiles.list", list));
        // Item 4 counts as unlisted because the only listing naming it was rejected; no reply is
        // queued for these two calls.
        assertEquals("ITEM_NOT_FOUND", code(library, "userFiles.getThumbnail",
                "{\"kind\":\"template\",\"id\":4,\"requestId\":\"r\"}"));
        assertEquals("INVALID_REQUEST", code(library, "userFiles.updateTemplate",
                "{\"id\":4,\"shareCode\":\"0042\"}"));
        String save = "{\"name\":\"a\",\"password\":\"p\",\"replace\":false,\"svg\":\"<svg/>\"}";
        String open = "{\"kind\":\"template\",\"id\":4}";
        String cut = "{\"kind\":\"cut\",\"id\":4}";
        String shared = "{\"name\":\"0042\",\"password\":\"p\"}";
        // Each row is op, payload, status, server error and expected code; template_not_found
        // opening a cut, template_exists on open and invalid_request with 401 all become
        // SERVER_ERROR.
        String[][] cases = {
            {"userFiles.saveTemplate", save, "409", "template_exists", "TEMPLATE_EXISTS"},
            {"userFiles.saveTemplate", save, "413", "x", "TOO_LARGE"},
            {"userFiles.saveTemplate", save, "409", "template_name_taken", "NAME_TAKEN"},
            {"userFiles.open", open, "404", "template_not_found", "ITEM_NOT_FOUND"},
            {"userFiles.open", cut, "404", "cut_not_found", "ITEM_NOT_FOUND"},
            {"userFiles.open", cut, "404", "template_not_found", "SERVER_ERROR"},
            {"userFiles.openShared", shared, "404", "template_not_found", "SHARED_TEMPLATE_NOT_FOUND"},
            {"userFiles.deleteTemplate", "{\"id\":4}", "409", "template_name_taken", "NAME_TAKEN"},
            {"userFiles.open", open, "409", "template_exists", "SERVER_ERROR"},
            {"userFiles.list", list, "401", "unauthorized", "SESSION_REJECTED"},
            {"userFiles.list", list, "403", "account_expired", "ACCOUNT_INACTIVE"},
            {"userFiles.list", list, "400", "invalid_request", "INVALID_REQUEST"},
            {"userFiles.list", list, "401", "invalid_request", "SERVER_ERROR"},
        };
        // One reply is queued per case and consumed by that case's call; the assertion message
        // names the op and error.
        for (String[] each : cases) {
            backend.answer(Integer.parseInt(each[2]), "{\"error\":\"" + each[3] + "\"}");
            assertEquals(each[0] + " " + each[3], each[4], code(library, each[0], each[1]));
        }
    }
}
