/*
 * Reads an SVG document from a stream into a string and checks replies that carry a parsed
 * pattern. read caps the byte count, polls the supplied cancellation flag, requires strict UTF-8
 * and rejects any other declared encoding, reporting each problem as a Failure with a code and
 * optional detail. result passes a well-formed failure reply through with a whitelisted detail, or
 * checks the pattern's shape before building an ok reply; failure builds the reply objects both
 * paths return.
 */
package com.calsaren.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalSvgReader {
  /**
   * Upper bound on raw bytes; read asks for at most one byte beyond it, so an oversized stream is
   * caught without buffering much more.
   */
  static final int MAX_BYTES = 12_582_912;

  private static final Pattern DECLARATION = Pattern.compile("^<\\?xml\\s[^?]*\\?>");
  private static final Pattern ENCODING =
      Pattern.compile("\\bencoding\\s*=\\s*(['\"])([^'\"]*)\\1", Pattern.CASE_INSENSITIVE);

  /**
   * Whitelist of detail strings a failing reply may carry; result replaces any other detail, or a
   * non-string one, with local-presentation.
   */
  private static final Set<String> DETAILS = new HashSet<>(Arrays.asList(
      "too-large", "too-many-elements", "too-deep", "truncated",
      "trailing-data", "control-char", "doctype", "xml", "root",
      "svg-transform", "empty", "custom-positions", "position-id", "d",
      "points", "transform", "x", "y", "width", "height", "rx", "ry", "cx", "cy", "r",
      "x1", "y1", "x2", "y2", "text", "image", "use", "mask", "filter", "symbol",
      "foreignObject", "animate", "animateTransform", "set", "unsupported-element",
      "local-units", "local-viewport", "local-presentation", "local-empty-shape",
      "local-geometry-limit", "local-precision", "local-encoding"));

  private LocalSvgReader() {}

  static String read(InputStream input, BooleanSupplier alive) throws Failure {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    byte[] buffer = new byte[65_536];
    try {
      int read;
      // The request length shrinks as raw fills: with raw.size() at MAX_BYTES it is 1, so one
      // further byte makes the size MAX_BYTES + 1 and triggers TOO_LARGE. It never reaches 0,
      // because the loop throws before the size can pass the cap.
      while ((read = input.read(buffer, 0, Math.min(buffer.length,
          MAX_BYTES + 1 - raw.size()))) != -1) {
        // Cancellation is polled after every chunk and again after the loop, so a cancelled read
        // stops before decoding.
        if (!alive.getAsBoolean()) throw new Failure("CANCELLED", null);
        raw.write(buffer, 0, read);
        if (raw.size() > MAX_BYTES) throw new Failure("TOO_LARGE", null);
      }
    } catch (IOException failure) {
      throw new Failure("IO_ERROR", null);
    }
    if (!alive.getAsBoolean()) throw new Failure("CANCELLED", null);
    String xml;
    try {
      // REPORT makes invalid byte sequences throw instead of being replaced, so malformed input
      // becomes local-encoding rather than altered text.
      xml = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(raw.toByteArray()))
          .toString();
    } catch (CharacterCodingException failure) {
      throw new Failure("INVALID_PATTERN", "local-encoding");
    }
    // A leading byte-order mark is dropped so the declaration pattern, anchored at the start, can
    // still match.
    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);
    Matcher declaration = DECLARATION.matcher(xml);
    if (declaration.find()) {
      Matcher encoding = ENCODING.matcher(declaration.group());
      // A declaration without an encoding attribute is accepted; a declared encoding passes only
      // if it is utf-8 in any case, so encoding="UTF-8" passes and encoding='ISO-8859-1' fails.
      if (encoding.find() && !encoding.group(2).equalsIgnoreCase("utf-8")) {
        throw new Failure("INVALID_PATTERN", "local-encoding");
      }
    }
    return xml;
  }

  static JSONObject result(Object value) {
    try {
      JSONObject reply = DomainService.obj(value);
      // Only a literal false takes the failure path; a missing or non-boolean ok falls through to
      // the success checks.
      if (Boolean.FALSE.equals(reply.opt("ok"))) {
        String code = DomainService.str(reply.opt("code"), 1, 32);
        DomainService.check(DomainService.oneOf(
            code, "INVALID_PATTERN", "UNSUPPORTED_PATTERN"));
        Object declared = reply.opt("detail");
        String detail = declared instanceof String && DETAILS.contains(declared)
            ? (String) declared
            : "local-presentation";
        return failure(code, detail);
      }
      // Exactly two keys means the reply holds ok and pattern and nothing else.
      DomainService.check(Boolean.TRUE.equals(reply.opt("ok")) && reply.length() == 2);
      JSONObject pattern = DomainService.obj(reply.opt("pattern"));
      DomainService.only(pattern,
          "nodes", "positions", "userToMm", "viewportMm", "overflowVisible");
      JSONArray matrix = DomainService.arr(pattern.opt("userToMm"));
      DomainService.check(matrix.length() == 6);
      for (int index = 0; index < matrix.length(); index++) {
        DomainService.finite(matrix.opt(index));
      }
      JSONObject viewport = DomainService.obj(pattern.opt("viewportMm"));
      DomainService.only(viewport, "width", "height");
      DomainService.check(DomainService.finite(viewport.opt("width")) > 0
          && DomainService.finite(viewport.opt("height")) > 0);
      DomainService.check(pattern.opt("overflowVisible") instanceof Boolean);
      DomainService.shapes(DomainService.arr(pattern.opt("nodes")));
      if (pattern.has("positions")) {
        DomainService.positions(DomainService.arr(pattern.opt("positions")));
      }
      return new JSONObject().put("ok", true).put("pattern", pattern);
    } catch (Exception malformed) {
      return failure("INVALID_PATTERN", "xml");
    }
  }

  static JSONObject failure(String code, String detail) {
    try {
      JSONObject reply = new JSONObject().put("ok", false).put("code", code);
      // A null detail leaves the key out rather than storing a null.
      return detail == null ? reply : reply.put("detail", detail);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Carries a reply code, also used as the exception message, and a detail that is null for
   * cancellation, size and I/O failures.
   */
  static final class Failure extends Exception {
    final String code;
    final String detail;

    Failure(String code, String detail) {
      super(code);
      this.code = code;
      this.detail = detail;
    }
  }
}
