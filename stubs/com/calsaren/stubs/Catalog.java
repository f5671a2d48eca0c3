/*
 * The API stand-in's catalogue routes (stand-in for the API server's /me/catalog/*), a route group
 * of ApiServer: the data folder's catalog.json lists the items, each {id, type, brand, series,
 * model, year, submodel, pattern} with pattern an SVG file in catalog/. options answers the
 * values of the next level under a path, items a page of 20 items under a six-level path, open
 * and thumbnail an item's pattern as a StoredPdb type-0 string.
 */
package com.calsaren.stubs;

import static com.calsaren.stubs.ApiServer.answer;
import static com.calsaren.stubs.ApiServer.fields;
import static com.calsaren.stubs.ApiServer.invalid;

import com.calsaren.mobile.StoredPdb;
import com.calsaren.stubs.ApiServer.Answer;
import com.calsaren.stubs.ApiServer.Call;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog implements ApiServer.Route {
    private static final String[] LEVELS = {"type", "brand", "series", "model", "year", "submodel"};
    private final List<JSONObject> items = new ArrayList<>();
    private Path folder;

    @Override public void load(Path data) throws Exception {
        items.clear();
        folder = data.resolve("catalog");
        Path file = data.resolve("catalog.json");
        JSONArray listed = new JSONArray(Files.exists(file) ? Files.readString(file) : "[]");
        for (int i = 0; i < listed.length(); i++) items.add(listed.getJSONObject(i));
    }

    @Override public Answer serve(Call call) throws Exception {
        if (!call.path.startsWith("/me/catalog/") || !call.method.equals("POST")) return null;
        String action = call.path.substring("/me/catalog/".length());
        JSONArray path = call.body == null ? null : call.body.optJSONArray("path");
        if (path == null || path.length() > LEVELS.length) return invalid();
        List<JSONObject> under = new ArrayList<>();
        for (JSONObject item : items) {
            boolean within = true;
            for (int i = 0; i < path.length(); i++) {
                within &= item.getString(LEVELS[i]).equals(path.opt(i));
            }
            if (within) under.add(item);
        }
        switch (action) {
            case "options": {
                if (path.length() == LEVELS.length) return invalid();
                Set<String> values = new LinkedHashSet<>();
                for (JSONObject item : under) values.add(item.getString(LEVELS[path.length()]));
                JSONArray options = new JSONArray();
                for (String value : values) {
                    options.put(fields("id", options.length() + 1, "value", value));
                }
                return answer(200, "options", options);
            }
            case "items": {
                int page = call.body.optInt("page", 0);
                if (path.length() != LEVELS.length || page < 1) return invalid();
                JSONArray shown = new JSONArray();
                for (int i = (page - 1) * 20; i < under.size() && i < page * 20; i++) {
                    shown.put(item(under.get(i)));
                }
                return answer(200, "total", under.size(), "knownTotal", under.size(),
                        "items", shown);
            }
            case "open":
            case "thumbnail": {
                long id = call.body.optLong("itemId", -1);
                for (JSONObject item : under) {
                    if (path.length() != LEVELS.length || item.getLong("id") != id) continue;
                    JSONObject pattern = fields("type", 0, "data", StoredPdb.encodeType0(
                            Files.readString(folder.resolve(item.getString("pattern")))));
                    return action.equals("open")
                            ? answer(200, "item", item(item), "pattern", pattern)
                            : answer(200, "pattern", pattern);
                }
                return answer(404, "error", "catalog_item_not_found");
            }
            default:
                return null;
        }
    }

    private static JSONObject item(JSONObject source) throws Exception {
        JSONObject item = fields("id", source.opt("id"));
        for (String level : LEVELS) item.put(level, source.opt(level));
        return item;
    }
}
