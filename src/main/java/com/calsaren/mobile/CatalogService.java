/*
 * Checks catalogue requests, forwards them to backend endpoints under /me/catalog/, and validates
 * each answer before returning it. A catalogue path has up to six segments, one per entry of
 * LEVELS. The service remembers, per path, the option values the backend offered and the item ids
 * it listed. It refuses later requests that step outside them, so a client must walk options down
 * from the empty path and then list items before it can open or preview one. Both memories only
 * grow and are guarded by the instance monitor.
 */
package com.calsaren.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catalogue browsing, pattern opening and thumbnails. */
public final class CatalogService extends DomainService {
    private static final String ROOT = "/me/catalog/";
    /**
     * Index i names the item field that must equal path segment i.
     */
    private static final String[] LEVELS = {"type", "brand", "series", "model", "year", "submodel"};
    /**
     * Maps a path prefix to the values offered one level deeper. The empty list maps to the
     * offered "type" values.
     */
    private final Map<List<String>, Set<String>> offered = new HashMap<>();
    /**
     * Maps a full six-segment path to the ids from every page listed for it.
     */
    private final Map<List<String>, Set<Long>> listed = new HashMap<>();

    public CatalogService(DomainBackend backend) {
        super(backend);
    }

    public static boolean supports(String operation) {
        return oneOf(operation, "catalog.getOptions", "catalog.getItems",
                "catalog.openPattern", "catalog.getThumbnail", "catalog.cancelThumbnail");
    }

    /**
     * Up to 200 chars, with no char below U+0020 and no U+007F; a tab or newline inside a value
     * refuses the request.
     */
    private static String segment(Object raw) throws Shape {
        String value = str(raw, 0, 200);
        for (int i = 0; i < value.length(); i += 1) {
            char code = value.charAt(i);
            check(code >= 0x20 && code != 0x7f);
        }
        return value;
    }

    private static List<String> path(JSONObject body, int min, int max) throws Shape {
        JSONArray raw = arr(body.opt("path"));
        check(raw.length() >= min && raw.length() <= max);
        List<String> out = new ArrayList<>(raw.length());
        for (int i = 0; i < raw.length(); i += 1) {
            String value = segment(raw.opt(i));
            // Only the sixth segment, the submodel, may be empty.
            check(i == 5 || !value.isEmpty());
            out.add(value);
        }
        return out;
    }

    /** True when every path segment was offered by an earlier options answer. */
    private synchronized boolean known(List<String> path) {
        for (int i = 0; i < path.size(); i += 1) {
            Set<String> set = offered.get(path.subList(0, i));
            if (set == null || !set.contains(path.get(i))) return false;
        }
        return true;
    }

    @Override
    JSONObject dispatch(String op, JSONObject request) throws Exception {
        switch (op) {
            case "catalog.getOptions": return options(request);
            case "catalog.getItems": return items(request);
            case "catalog.openPattern": return open(request);
            case "catalog.getThumbnail": {
                only(request, "path", "itemId", "requestId");
                requestId(request);
                List<String> path = path(request, 6, 6);
                long itemId = id(request, "itemId");
                /* Only items from an earlier listing may be previewed. */
                if (!listed(path, itemId)) return fail("ITEM_NOT_FOUND");
                return preview("POST", ROOT + "thumbnail",
                        fields("path", new JSONArray(path), "itemId", itemId), true);
            }
            case "catalog.cancelThumbnail": return fail("INVALID_REQUEST");
            default: return fail("INVALID_REQUEST");
        }
    }

    private JSONObject options(JSONObject request) throws Exception {
        only(request, "path");
        List<String> path = path(request, 0, 5);
        // An unknown path fails before the backend is contacted.
        check(known(path));
        return fetch("options", "POST", ROOT + "options", fields("path", new JSONArray(path)),
                LIST, data -> {
                    JSONArray raw = arr(data.opt("options"));
                    JSONArray options = new JSONArray();
                    Set<String> values = new HashSet<>();
                    for (int i = 0; i < raw.length(); i += 1) {
                        JSONObject option = obj(raw.opt(i));
                        long optionId = integer(option.opt("id"), -SAFE, SAFE);
                        String value = segment(option.opt("value"));
                        // Empty values are dropped except in options for the submodel level, and
                        // there only the first empty one is kept. Repeated non-empty values are
                        // still passed on.
                        if (value.isEmpty() && (path.size() < 5 || values.contains(""))) continue;
                        options.put(fields("id", optionId, "value", value));
                        values.add(value);
                    }
                    // Same monitor as the synchronized known and listed methods, so lookups never
                    // see a half-updated map.
                    synchronized (this) {
                        Set<String> seen = offered.computeIfAbsent(path, key -> new HashSet<>());
                        seen.addAll(values);
                    }
                    return ok().put("options", options);
                });
    }

    private static JSONObject item(Object raw, List<String> path) throws Exception {
        JSONObject source = obj(raw);
        // The returned levels are copied from the request path, after each source field is checked
        // to equal it.
        JSONObject item = fields("id", id(source, "id"));
        for (int i = 0; i < LEVELS.length; i += 1) {
            // A missing or non-string field never equals the segment, so it refuses the answer.
            check(path.get(i).equals(source.opt(LEVELS[i])));
            item.put(LEVELS[i], path.get(i));
        }
        return item;
    }

    private JSONObject items(JSONObject request) throws Exception {
        only(request, "path", "page");
        List<String> path = path(request, 6, 6);
        check(known(path));
        long page = integer(request.opt("page"), 1L, 450359962737050L);
        return fetch("items", "POST", ROOT + "items",
                fields("path", new JSONArray(path), "page", page), LIST, data -> {
                    long total = integer(data.opt("total"), 0L, SAFE);
                    long known = integer(data.opt("knownTotal"), 0L, total);
                    JSONArray source = arr(data.opt("items"));
                    JSONArray items = new JSONArray();
                    // The page must hold exactly the expected count. With knownTotal 45, page 3
                    // expects min(20, 45-40) = 5 items and page 4 expects max(0, -15) = 0.
                    long expected = Math.min(20L, Math.max(0L, known - (page - 1L) * 20L));
                    check(source.length() == expected);
                    Set<Long> pageIds = new HashSet<>();
                    for (int i = 0; i < source.length(); i += 1) {
                        JSONObject out = item(source.opt(i), path);
                        long itemId = id(out, "id");
                        // A repeated id within one page refuses the whole answer.
                        check(pageIds.add(itemId));
                        items.put(out);
                    }
                    synchronized (this) {
                        // Ids from all pages of the same path accumulate, so any listed item stays
                        // openable.
                        Set<Long> prior = listed.computeIfAbsent(path, key -> new HashSet<>());
                        prior.addAll(pageIds);
                    }
                    return ok().put("items", items).put("total", total).put("knownTotal", known);
                });
    }

    private synchronized boolean listed(List<String> path, long itemId) {
        Set<Long> ids = listed.get(path);
        return ids != null && ids.contains(itemId);
    }

    private JSONObject open(JSONObject request) throws Exception {
        only(request, "path", "itemId");
        List<String> path = path(request, 6, 6);
        long itemId = id(request, "itemId");
        /* Only items from an earlier listing may be opened. */
        if (!listed(path, itemId)) return fail("ITEM_NOT_FOUND");
        return fetch("open", "POST", ROOT + "open",
                fields("path", new JSONArray(path), "itemId", itemId),
                PDB, data -> {
                    JSONObject item = item(data.opt("item"), path);
                    // The answer must describe the same item that was requested.
                    check(id(item, "id") == itemId);
                    JSONObject pattern = obj(data.opt("pattern"));
                    /* Only pattern type 0 is accepted. */
                    integer(pattern.opt("type"), 0L, 0L);
                    JSONObject parsed = parse(StoredPdb.decode(0, str(pattern.opt("data"), 0, PDB)));
                    // The item is attached only to a parsed result whose "ok" is true; otherwise
                    // the parse result is returned as is.
                    return Boolean.TRUE.equals(parsed.opt("ok"))
                            ? parsed.put("item", item) : parsed;
                });
    }

    @Override
    String errorCode(String operation, String detail, int status, String upstream) {
        if (status == 409 && upstream.equals("catalog_token_missing")) return "CATALOG_TOKEN_MISSING";
        if (status == 429 && upstream.equals("catalog_quota_exhausted")) return "QUOTA_EXHAUSTED";
        if (status == 502 && upstream.equals("catalog_token_rejected")) return "CATALOG_TOKEN_REJECTED";
        if (status == 502 && upstream.equals("catalog_upstream_error")) return "CATALOG_UPSTREAM_ERROR";
        if (status == 502 && upstream.equals("catalog_corrupt")) return "CATALOG_CORRUPT";
        if (status == 403 && upstream.equals("upstream_disabled")) return "UPSTREAM_DISABLED";
        if (status == 404 && upstream.equals("catalog_not_cached")) return "CACHE_MISS";
        // These pairs apply only to open and thumbnail; a 404 catalog_item_not_found on items goes
        // to baseError.
        if (operation.equals("open") || operation.equals("thumbnail")) {
            if (status == 404 && upstream.equals("catalog_pattern_not_cached")) return "PATTERN_NOT_FOUND";
            if (status == 404 && upstream.equals("catalog_item_not_found")) return "ITEM_NOT_FOUND";
            if (status == 422 && upstream.equals("catalog_pattern_requires_upstream_key"))
                return "UPSTREAM_KEY_REQUIRED";
        }
        return baseError(status, upstream);
    }
}
