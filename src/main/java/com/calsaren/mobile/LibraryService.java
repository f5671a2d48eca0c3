/*
 * Turns the stored-files requests (listing, opening, saving, sharing, renaming and deleting
 * templates, cut history and thumbnails) into backend HTTP calls and checks every response field
 * before building the reply. dispatch validates the request parameters, then calls fetch with a
 * short label, a route, a body, a size limit and a callback that reshapes the response. The listed
 * map is shared state: list adds the ids it returns, deleteTemplate removes them, and getThumbnail
 * only proceeds for ids already in it. So a thumbnail request must come after a listing that
 * returned the item. errorCode maps backend failures to this service's error codes using the same
 * labels passed to fetch.
 */
package com.calsaren.mobile;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryService extends DomainService {
  private static final int MAX_TEMPLATE_DATA = 16 * 1024 * 1024;
  private static final String TEMPLATES = "/me/templates";
  private static final String[] HISTORY_ERRORS = {
    "INVALID_REQUEST", "REJECTED_SENDER", "NOT_SIGNED_IN", "SESSION_REJECTED", "ACCOUNT_INACTIVE",
    "NETWORK_ERROR", "SERVER_ERROR", "BAD_RESPONSE", "TOO_LARGE", "EMPTY_GEOMETRY", "GEOMETRY_LIMIT",
    "OUTSIDE_FILM", "INVALID_FRAMES", "PROFILE_CONFLICT", "DEVICE_MISSING", "DEVICE_BUSY",
    "DEVICE_NOT_READY", "DRIVER_UNAVAILABLE", "OPEN_FAILED", "WRITE_FAILED", "STATUS_FAILED",
    "CLOSE_FAILED", "HEAD_TRAVEL_INSUFFICIENT", "HEAD_TRAVEL_UNVERIFIED", "PREPARATION_EXPIRED",
    "BUSY", "CANCELLED", "HISTORY_UPDATE_FAILED"
  };
  // Ids seen in listings per kind; thumbnails are only fetched for these.
  private final Map<String, Set<Long>> listed = new HashMap<>();

  public LibraryService(DomainBackend backend) {
    super(backend);
  }

  public static boolean supports(String method) {
    return oneOf(method, "userFiles.list", "userFiles.open", "userFiles.saveTemplate", "userFiles.openShared", "userFiles.updateTemplate", "userFiles.deleteTemplate", "userFiles.getThumbnail", "userFiles.cancelThumbnail");
  }

  /**
   * Each case rejects unexpected keys with only before reading any value, so stray parameters fail
   * before any backend call.
   */
  @Override
  JSONObject dispatch(String method, JSONObject p) throws Exception {
    switch (method) {
      case "userFiles.list":
        return list(p);
      case "userFiles.open": {
        only(p, "kind", "id"); String k = kind(p); long id = id(p, "id");
        return fetch("open", "GET", route(k) + "/" + id, null, PDB, r -> stored(r, k, id));
      }
      case "userFiles.saveTemplate":
        return save(p);
      case "userFiles.openShared": {
        only(p, "name", "password");
        // openShared passes 0 as the expected id, which makes stored accept whatever id the shared
        // template has.
        return fetch("shared", "POST", TEMPLATES + "/shared", fields("name", name(p.opt("name"), true), "password", str(p.opt("password"), 1, 128)), PDB, r -> stored(r, "template", 0));
      }
      case "userFiles.updateTemplate":
        return update(p);
      case "userFiles.getThumbnail": {
        only(p, "kind", "id", "requestId");
        String k = kind(p); long id = id(p, "id"); requestId(p);
        // The check runs under the same lock that list and deleteTemplate use when they change the
        // listed sets.
        synchronized (this) {
          Set<Long> s = listed.get(k);
          if (s == null || !s.contains(id)) return fail("ITEM_NOT_FOUND");
        }
        return preview("GET", route(k) + "/" + id + "/thumbnail", null, false);
      }
      case "userFiles.deleteTemplate": {
        only(p, "id"); long id = id(p, "id");
        return fetch("delete", "DELETE", TEMPLATES + "/" + id, null, 1024 * 1024, r -> {
          // The listed set is changed only after the backend reports deleted as true, so a failed
          // delete keeps the id available for thumbnails.
          check(Boolean.TRUE.equals(r.opt("deleted")));
          synchronized (this) { Set<Long> s = listed.get("template"); if (s != null) s.remove(id); }
          return ok();
        });
      }
      case "userFiles.cancelThumbnail":
        return fail("INVALID_REQUEST");
      default:
        return fail("INVALID_REQUEST");
    }
  }

  /**
   * Strips leading and trailing characters that StoredPdb.jsSpace accepts, and never touches inner
   * characters.
   */
  private static String trim(String s) {
    int start = 0; int end = s.length();
    while (start < end && StoredPdb.jsSpace(s.charAt(start))) start++;
    while (end > start && StoredPdb.jsSpace(s.charAt(end - 1))) end--;
    return s.substring(start, end);
  }

  /**
   * Trims first, so the length and numeric checks apply to the trimmed text; whitespace alone
   * fails the empty check. When allowNumeric is false, a digits-only value such as 12345 is
   * rejected.
   */
  private static String name(Object v, boolean allowNumeric) throws Shape {
    String s = trim(str(v, 1, Integer.MAX_VALUE));
    check(!s.isEmpty() && s.length() <= 512 && (allowNumeric || !s.matches("[0-9]+")));
    return s;
  }

  // Limited to the range of a JavaScript Date.
  private static long unixSeconds(Instant instant) throws Shape {
    long milliseconds;
    try {
      milliseconds = instant.toEpochMilli();
      check(milliseconds >= -8_640_000_000_000_000L && milliseconds <= 8_640_000_000_000_000L);
    } catch (ArithmeticException error) { throw new Shape(); }
    // floorDiv rounds toward negative infinity, so -1500 ms becomes -2 s rather than -1.
    return Math.floorDiv(milliseconds, 1000);
  }

  /**
   * Replacing a space with 'T' lets a space-separated date-time parse. The formats are tried in
   * order: with an offset, then local time in the device's default zone, then a bare date taken as
   * UTC midnight. Only when all three fail does it throw Shape.
   */
  private static long createdAt(Object value) throws Shape {
    String text = str(value, 1, 64).replace(' ', 'T');
    try { return unixSeconds(OffsetDateTime.parse(text).toInstant()); } catch (DateTimeParseException ignored) {}
    try { return unixSeconds(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant()); } catch (DateTimeParseException ignored) {}
    try { return unixSeconds(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant()); } catch (DateTimeParseException ignored) { throw new Shape(); }
  }

  /**
   * shareCode is read only for templates, and area and job only for cuts; for other kinds they
   * stay empty text or JSON null whatever the server sends.
   */
  private static JSONObject summary(Object v, String kind) throws Exception {
    JSONObject o = obj(v); long id = id(o, "id"); String name = str(o.opt("name"), 1, 512); Object code = JSONObject.NULL;
    if (kind.equals("template") && o.opt("shareCode") != JSONObject.NULL) code = str(o.opt("shareCode"), 0, 512);
    String area = ""; Object job = JSONObject.NULL;
    if (kind.equals("cut")) { if (o.opt("area") != JSONObject.NULL) area = areaText(finite(o.opt("area"))); if (o.opt("job") != JSONObject.NULL) job = historyJob(obj(o.opt("job"))); }
    return fields("id", id, "name", name, "shareCode", code, "createdAt", createdAt(o.opt("createdAt")), "area", area, "job", job);
  }

  /**
   * Both 0.0 and -0.0 give "0". Magnitudes in [1e-6, 1e21) use plain notation without trailing
   * zeros, so 2.50 gives "2.5". Outside that range it uses scientific notation with a lowercase e,
   * so 1.5e-7 gives "1.5e-7".
   */
  private static String areaText(double value) {
    if (value == 0d) return "0";
    BigDecimal exact = BigDecimal.valueOf(value).stripTrailingZeros();
    double magnitude = Math.abs(value);
    return magnitude >= 1e-6 && magnitude < 1e21 ? exact.toPlainString() : exact.toString().replace('E', 'e');
  }

  private static JSONObject historyJob(JSONObject o) throws Exception {
    // The id must be 36 characters in UUID text form, with version digit 1 to 8 and variant digit
    // 8, 9, a or b, in any letter case.
    String id = str(o.opt("jobId"), 36, 36); check(id.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
    String status = str(o.opt("status"), 1, 16); check(oneOf(status, "accepted", "transmitted", "failed", "cancelled"));
    double area = finite(o.opt("areaM2")); check(area >= 0); String profile = str(o.opt("profileKey"), 1, 64); String profileName = str(o.opt("profileName"), 1, 128);
    check(profile.matches("[a-z0-9]+(?:-[a-z0-9]+)*")); String mode = str(o.opt("deliveryMode"), 1, 32); check(oneOf(mode, "whole", "automatic-frames", "operator-frames"));
    // The range checks nest: frameStart lies in 1..frameCount and frameEnd in
    // frameStart..frameCount.
    long frames = integer(o.opt("frameCount"), 1, 10000); long first = integer(o.opt("frameStart"), 1, frames); long last = integer(o.opt("frameEnd"), first, frames);
    long total = integer(o.opt("totalBytes"), 1, MAX_TEMPLATE_DATA * 4L); long sent = integer(o.opt("bytesSent"), 0, total); Object completed = o.opt("lastCompletedFrame"); Object error = o.opt("errorCode");
    // Counts completed frames from frameStart: with frameStart 3, frameEnd 5 and
    // lastCompletedFrame 4, two frames are complete. A null value means none.
    long completedCount = completed == JSONObject.NULL ? 0 : integer(completed, first, last) - first + 1;
    if (error != JSONObject.NULL) check(oneOf(str(error, 1, 48), HISTORY_ERRORS));
    // There must be one byte total per frame from frameStart through frameEnd.
    JSONArray byteCounts = arr(o.opt("frameByteTotals")); JSONArray frameTotals = new JSONArray(); check(byteCounts.length() == last - first + 1);
    long aggregate = 0; long completedBytes = 0;
    // Only the first completedCount entries count toward completedBytes, matching the frames
    // counted as done above.
    for (int i = 0; i < byteCounts.length(); i++) { long value = integer(byteCounts.opt(i), 1, MAX_TEMPLATE_DATA * 4L); aggregate += value; if (i < completedCount) completedBytes += value; frameTotals.put(value); }
    // totalBytes must equal the sum of the per-frame totals, and bytesSent must cover at least the
    // completed frames.
    check(total == aggregate && sent >= completedBytes);
    // An accepted job must have sent nothing and have no error; a transmitted job must have sent
    // every byte of every frame and have no error.
    if (status.equals("accepted")) check(sent == 0 && completedCount == 0 && error == JSONObject.NULL);
    if (status.equals("transmitted")) check(sent == total && completedCount == byteCounts.length() && error == JSONObject.NULL);
    return fields("jobId", id, "status", status, "areaM2", area, "profileKey", profile, "profileName", profileName, "deliveryMode", mode, "frameStart", first, "frameEnd", last, "frameCount", frames, "totalBytes", total, "bytesSent", sent, "frameByteTotals", frameTotals, "lastCompletedFrame", completed, "errorCode", error);
  }

  private static String kind(JSONObject p) throws Shape { String k = str(p.opt("kind"), 1, 15); check(oneOf(k, "template", "public-template", "cut")); return k; }
  /**
   * Any kind not accepted by kind() reaches the AssertionError, so callers must validate with
   * kind() first.
   */
  private static String route(String kind) { switch (kind) { case "template": return TEMPLATES; case "public-template": return "/me/public-templates"; case "cut": return "/me/cuts"; default: throw new AssertionError(); } }
  // Form-encodes a query value, spaces as '+'.
  private static String queryValue(String text) {
    StringBuilder builder = new StringBuilder();
    for (byte next : StoredPdb.utf8(text)) {
      int value = next & 0xff;
      if ((value >= 97 && value <= 122) || (value >= 65 && value <= 90) || (value >= 48 && value <= 57) || value == 42 || value == 45 || value == 46 || value == 95) builder.append((char) value);
      else if (value == 32) builder.append('+');
      else builder.append('%').append("0123456789ABCDEF".charAt(value >> 4)).append("0123456789ABCDEF".charAt(value & 15));
    }
    return builder.toString();
  }

  /**
   * Pages hold 20 rows: page 3 requests offset 40. Cut listings send no search term and allow a 32
   * MiB response; template kinds use the LIST limit.
   */
  private JSONObject list(JSONObject p) throws Exception {
    only(p, "kind", "page", "search"); String kind = kind(p); long page = integer(p.opt("page"), 1, 100000); String search = trim(str(p.opt("search"), 0, 512));
    boolean cuts = kind.equals("cut");
    return fetch("list", "GET", route(kind) + "?limit=20&offset=" + ((page - 1) * 20) + (cuts ? "" : "&search=" + queryValue(search)), null, cuts ? 32 * 1024 * 1024 : LIST, r -> {
      long total = integer(r.opt("total"), 0, SAFE);
      // More than 20 rows fails the check, and a duplicate id fails when seen.add returns false.
      JSONArray sourceRows = arr(r.opt(cuts ? "cuts" : "templates")); check(sourceRows.length() <= 20); JSONArray files = new JSONArray(); Set<Long> seen = new HashSet<>();
      for (int i = 0; i < sourceRows.length(); i++) { JSONObject item = summary(sourceRows.opt(i), kind); check(seen.add(id(item, "id"))); files.put(item); }
      // Ids are added only after every row passes validation, so a rejected response registers
      // nothing for thumbnails.
      synchronized (this) { listed.computeIfAbsent(kind, ignored -> new HashSet<>()).addAll(seen); }
      // lastPage rounds up and is at least 1: a total of 41 gives 3 and a total of 0 gives 1.
      return ok().put("files", files).put("total", total).put("lastPage", Math.max(1, (total + 19) / 20));
    });
  }

  private JSONObject stored(JSONObject r, String kind, long requestedId) throws Exception {
    JSONObject o = obj(r.opt(kind.equals("cut") ? "cut" : "template")); long id = id(o, "id"); check(requestedId == 0 || id == requestedId); String name = str(o.opt("name"), 1, 512); Object rawType = o.opt("type"); Object rawData = o.opt("data");
    // A null type counts as type 0.
    long t = rawType == JSONObject.NULL ? 0 : integer(rawType, -SAFE, SAFE);
    if (rawData == JSONObject.NULL) return fail("PATTERN_NOT_FOUND");
    // data is length-checked before the type check, so oversized data fails validation even when
    // its type is unsupported.
    String data = str(rawData, 0, PDB);
    if (t != 0 && t != 1) return fail("UNSUPPORTED_PATTERN").put("detail", "pdb-type");
    // The cast to int is in range because t is 0 or 1 at this point.
    JSONObject result = parse(StoredPdb.decode((int) t, data));
    return Boolean.TRUE.equals(result.opt("ok")) ? result.put("name", name) : result;
  }

  private JSONObject update(JSONObject p) throws Exception {
    only(p, "id", "password", "displayName", "shareCode"); long id = id(p, "id"); JSONObject body = new JSONObject(); boolean any = false;
    // displayName may be all digits but shareCode may not. At least one of the three fields must
    // be present, or check fails.
    if (p.has("displayName")) { body.put("displayName", name(p.opt("displayName"), true)); any = true; }
    if (p.has("shareCode")) { body.put("shareCode", name(p.opt("shareCode"), false)); any = true; }
    if (p.has("password")) { body.put("password", str(p.opt("password"), 1, 128)); any = true; }
    check(any);
    return fetch("update", "PATCH", TEMPLATES + "/" + id, body, 1024 * 1024, r -> {
      JSONObject template = summary(r.opt("template"), "template"); check(id(template, "id") == id);
      return ok().put("template", template);
    });
  }

  private JSONObject save(JSONObject p) throws Exception {
    only(p, "name", "password", "replace", "svg"); String name = name(p.opt("name"), false); String password = str(p.opt("password"), 1, 128); Object replace = p.opt("replace"); check(replace instanceof Boolean);
    // The character count is checked before parsing, so very large input fails with TOO_LARGE
    // without being parsed. A parse failure is returned as it is.
    String svg = str(p.opt("svg"), 1, Integer.MAX_VALUE); if (svg.length() > MAX_SVG_CHARS) return fail("TOO_LARGE");
    JSONObject parsed = parse(svg); if (!Boolean.TRUE.equals(parsed.opt("ok"))) return parsed;
    // Estimates the encoded size as four characters per started group of three UTF-8 bytes, plus
    // 10. For example, 3000 bytes give 4010, which must not exceed 16 MiB.
    if (((utf8Length(svg) + 2L) / 3) * 4L + 10 > MAX_TEMPLATE_DATA) return fail("TOO_LARGE");
    return fetch("save", "POST", TEMPLATES, fields("name", name, "password", password, "replace", replace, "data", StoredPdb.encodeType0(svg)), 1024 * 1024, r -> {
      // The saved template's shareCode must equal the requested name. The reply carries the name
      // the server returned.
      JSONObject t = summary(r.opt("template"), "template"); check(name.equals(t.opt("shareCode"))); return ok().put("name", t.opt("name"));
    });
  }

  @Override
  String errorCode(String method, String path, int status, String code) {
    // The 404 mappings expect cut_not_found for paths under /me/cuts/ and template_not_found
    // otherwise. shared gets its own code, and any case not handled here goes to baseError.
    if (method.equals("save")) { if (status == 413) return "TOO_LARGE"; if (status == 409 && code.equals("template_exists")) return "TEMPLATE_EXISTS"; }
    if (oneOf(method, "save", "update", "delete") && status == 409 && code.equals("template_name_taken")) return "NAME_TAKEN";
    if (status == 404 && oneOf(method, "open", "thumbnail", "update", "delete", "shared") && code.equals(path.startsWith("/me/cuts/") ? "cut_not_found" : "template_not_found")) return method.equals("shared") ? "SHARED_TEMPLATE_NOT_FOUND" : "ITEM_NOT_FOUND";
    return baseError(status, code);
  }
}
