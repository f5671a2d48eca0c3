/*
 * The API stand-in's library routes (stand-in for the API server's /me/templates,
 * /me/public-templates and /me/cuts), a route group of ApiServer: lists (limit, offset, search on
 * name or share code; newest first), one file, its thumbnail pattern, and saving, renaming,
 * deleting and opening shared templates. Templates and cuts are each account's rows
 * (ApiServer.Account), kept while the server runs; the public templates are the data folder's
 * public-templates/*.svg, named by file. Stored data are StoredPdb strings.
 */
package com.calsaren.stubs;

import static com.calsaren.stubs.ApiServer.answer;
import static com.calsaren.stubs.ApiServer.fields;
import static com.calsaren.stubs.ApiServer.invalid;

import com.calsaren.mobile.StoredPdb;
import com.calsaren.stubs.ApiServer.Account;
import com.calsaren.stubs.ApiServer.Answer;
import com.calsaren.stubs.ApiServer.Call;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library implements ApiServer.Route {
    private static final Pattern ROUTE = Pattern.compile(
            "/me/(templates|public-templates|cuts)(?:/([0-9]{1,18})(/thumbnail)?)?");
    private static final int MAX_DATA = 16 * 1024 * 1024;
    private final List<JSONObject> publicTemplates = new ArrayList<>();

    @Override public void load(Path data) throws Exception {
        publicTemplates.clear();
        Path folder = data.resolve("public-templates");
        if (!Files.isDirectory(folder)) return;
        List<Path> files;
        try (Stream<Path> listed = Files.list(folder)) {
            files = listed.filter(file -> file.toString().endsWith(".svg")).sorted()
                    .collect(Collectors.toList());
        }
        for (Path file : files) {
            publicTemplates.add(fields("id", ApiServer.nextId(),
                    "name", file.getFileName().toString().replaceFirst("\\.svg$", ""),
                    "shareCode", JSONObject.NULL,
                    "createdAt", Files.getLastModifiedTime(file).toInstant()
                            .truncatedTo(ChronoUnit.SECONDS).toString(),
                    "type", 0, "data", StoredPdb.encodeType0(Files.readString(file))));
        }
    }

    @Override public Answer serve(Call call) throws Exception {
        if (call.path.equals("/me/templates/shared")) {
            return call.method.equals("POST") ? shared(call.body) : null;
        }
        Matcher route = ROUTE.matcher(call.path);
        if (!route.matches()) return null;
        String kind = route.group(1);
        List<JSONObject> rows = kind.equals("templates") ? call.account.templates
                : kind.equals("cuts") ? call.account.cuts : publicTemplates;
        if (route.group(2) == null) {
            if (call.method.equals("GET")) return list(call, kind, rows);
            return call.method.equals("POST") && kind.equals("templates") ? save(call) : null;
        }
        JSONObject row = null;
        for (JSONObject each : rows) {
            if (each.getLong("id") == Long.parseLong(route.group(2))) row = each;
        }
        if (row == null) {
            return answer(404, "error",
                    kind.equals("cuts") ? "cut_not_found" : "template_not_found");
        }
        if (route.group(3) != null) {
            return !call.method.equals("GET") ? null : answer(200, "pattern", row.isNull("data")
                    ? JSONObject.NULL : fields("type", row.get("type"), "data", row.get("data")));
        }
        switch (call.method) {
            case "GET":
                return answer(200, kind.equals("cuts") ? "cut" : "template", file(row));
            case "PATCH":
                return kind.equals("templates") ? update(row, call.body) : null;
            case "DELETE":
                if (!kind.equals("templates")) return null;
                rows.remove(row);
                return answer(200, "deleted", true);
            default:
                return null;
        }
    }

    private static JSONObject file(JSONObject row) {
        return fields("id", row.opt("id"), "name", row.opt("name"), "type", row.opt("type"),
                "data", row.opt("data"));
    }

    /** A row as the lists show it: without its data and password. */
    private static JSONObject summary(JSONObject row) throws Exception {
        JSONObject summary = new JSONObject(row.toString());
        summary.remove("type");
        summary.remove("data");
        summary.remove("password");
        return summary;
    }

    private static Answer list(Call call, String kind, List<JSONObject> rows) throws Exception {
        int limit;
        int offset;
        try {
            limit = Integer.parseInt(call.query.getOrDefault("limit", "20"));
            offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
        } catch (NumberFormatException malformed) {
            return invalid();
        }
        if (limit < 1 || limit > 100 || offset < 0) return invalid();
        String search = call.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject row = rows.get(i);
            Object code = row.opt("shareCode");
            if (row.optString("name").toLowerCase(Locale.ROOT).contains(search)
                    || (code instanceof String
                    && ((String) code).toLowerCase(Locale.ROOT).contains(search))) {
                found.add(row);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            page.put(summary(found.get(i)));
        }
        return answer(200, "total", found.size(), kind.equals("cuts") ? "cuts" : "templates", page);
    }

    private static boolean text(JSONObject body, String name) {
        Object value = body == null ? null : body.opt(name);
        return value instanceof String && !((String) value).trim().isEmpty()
                && ((String) value).length() <= 512;
    }

    /** The template of any account with this share code, except the one given. */
    private static JSONObject coded(String code, JSONObject except) {
        for (Account account : ApiServer.accounts()) {
            for (JSONObject row : account.templates) {
                if (row != except && code.equals(row.optString("shareCode"))) return row;
            }
        }
        return null;
    }

    private static Answer save(Call call) throws Exception {
        JSONObject body = call.body;
        if (!text(body, "name") || !text(body, "password")
                || !(body.opt("replace") instanceof Boolean)
                || !(body.opt("data") instanceof String)) {
            return invalid();
        }
        String name = body.getString("name");
        String data = body.getString("data");
        if (data.length() > MAX_DATA) return answer(413, "error", "payload_too_large");
        if (StoredPdb.decode(0, data) == null) return invalid();
        JSONObject row = coded(name, null);
        if (row != null && !call.account.templates.contains(row)) {
            return answer(409, "error", "template_name_taken");
        }
        if (row != null && !body.getBoolean("replace")) {
            return answer(409, "error", "template_exists");
        }
        if (row == null) {
            row = fields("id", ApiServer.nextId(), "name", name, "shareCode", name,
                    "createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                    "type", 0);
            call.account.templates.add(row);
        }
        row.put("password", body.getString("password")).put("data", data);
        return answer(200, "template", summary(row));
    }

    private static Answer update(JSONObject row, JSONObject body) throws Exception {
        boolean any = false;
        for (String field : new String[] {"displayName", "shareCode", "password"}) {
            if (body != null && body.has(field) && !text(body, field)) {
                return invalid();
            }
            any |= body != null && body.has(field);
        }
        if (!any) return invalid();
        if (body.has("shareCode") && coded(body.getString("shareCode"), row) != null) {
            return answer(409, "error", "template_name_taken");
        }
        if (body.has("displayName")) row.put("name", body.getString("displayName"));
        if (body.has("shareCode")) row.put("shareCode", body.getString("shareCode"));
        if (body.has("password")) row.put("password", body.getString("password"));
        return answer(200, "template", summary(row));
    }

    private static Answer shared(JSONObject body) throws Exception {
        if (!text(body, "name") || !text(body, "password")) return invalid();
        JSONObject row = coded(body.getString("name"), null);
        if (row == null || !row.getString("password").equals(body.getString("password"))) {
            return answer(404, "error", "template_not_found");
        }
        return answer(200, "template", file(row));
    }
}
