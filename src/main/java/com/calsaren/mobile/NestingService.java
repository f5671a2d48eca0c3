/*
 * Runs the four nesting actions for the mobile client: start checks and prepares an SVG through
 * the geometry processor, encodes it as a type-1 PDB and submits it through the bound scope, while
 * status, result and cancel query that job through the transport. The started set links them: only
 * job ids returned by a successful start are accepted later, and an id is dropped once its job is
 * gone, has failed, has been cancelled or has delivered its result. Every error reply passes
 * through failure, which limits codes and reasons to the CODES and REASONS lists.
 */
package com.calsaren.mobile;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NestingService extends DomainService {
  /**
   * Lowercase hex in 8-4-4-4-12 groups; matches() must cover the whole string, so a jobId with
   * uppercase letters or extra text is rejected.
   */
  private static final Pattern JOB_ID = Pattern.compile(
      "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  /**
   * The only codes failure lets through; anything else except CANCELLED is reported as
   * NETWORK_ERROR.
   */
  private static final String[] CODES = {
      "INVALID_REQUEST", "INVALID_PDB", "NOT_SIGNED_IN", "SESSION_REJECTED",
      "ACCOUNT_INACTIVE", "NETWORK_ERROR", "SERVER_ERROR", "BAD_RESPONSE", "TOO_LARGE",
      "JOB_NOT_FOUND", "RESULT_NOT_READY", "NESTING_FAILED", "NESTING_WORKER_FAILED",
      "NESTING_PACKER_FAILED", "NESTING_INTERNAL_FAILED", "INVALID_PATTERN", "UNSUPPORTED_PATTERN",
  };
  /**
   * Only these reason strings are copied into a failure's context; any other reason is dropped.
   */
  private static final String[] REASONS = {
      "timeout", "aborted", "dns", "connection-refused", "connection-reset", "offline", "tls",
      "redirect", "transport", "response-read", "response-too-large", "invalid-json", "invalid-shape",
  };
  private final Bound scope;
  private final ApiTransport transport;
  /**
   * Job ids this instance started; job() accepts no others, so a foreign or already finished id
   * yields INVALID_REQUEST without a network call.
   */
  private final Set<String> started = new HashSet<>();

  NestingService(ApiTransport transport, Bound scope) {
    // request always throws UnsupportedOperationException, so any inherited path that reaches it
    // fails; HTTP goes through transport and scope instead, and only geometry is delegated.
    super(new DomainBackend() {
      @Override
      public JSONObject request(String method, String path, JSONObject body, int responseLimit) {
        throw new UnsupportedOperationException("nesting has no API route");
      }

      @Override
      public Object geometry(String conversion, String payload) throws Exception {
        return scope.geometry(conversion, payload);
      }
    });
    this.transport = transport;
    this.scope = scope;
  }

  static boolean supports(String action) {
    return oneOf(action, "nesting.start", "nesting.status", "nesting.result", "nesting.cancel");
  }

  @Override
  JSONObject dispatch(String action, JSONObject body) throws Exception {
    switch (action) {
      case "nesting.start":
        return start(body);
      case "nesting.status":
        return status(job(body));
      case "nesting.result":
        return result(job(body));
      case "nesting.cancel":
        return cancel(job(body));
      default:
        return fail("INVALID_REQUEST");
    }
  }

  /**
   * Always SERVER_ERROR, whatever the method, path, status or error.
   */
  @Override
  String errorCode(String method, String path, int status, String error) {
    return "SERVER_ERROR";
  }

  /**
   * The body must hold exactly one key: {"jobId": id} passes when id is in started, but adding any
   * second field gives null, which each caller turns into INVALID_REQUEST.
   */
  private String job(JSONObject body) {
    Object value = body.opt("jobId");
    return body.length() == 1 && value instanceof String && started.contains(value)
        ? (String) value : null;
  }

  private JSONObject start(JSONObject body) throws Exception {
    Object raw = body.opt("svg");
    if (!(raw instanceof String) || ((String) raw).isEmpty()) return fail("INVALID_REQUEST");
    String svg = (String) raw;
    // Counts chars, not bytes: MAX_SVG_CHARS is 12,582,912.
    if (svg.length() > MAX_SVG_CHARS) return fail("TOO_LARGE");
    JSONObject options;
    try {
      // The whole request body goes to prepareNesting. The reply must be either ok:false with one
      // of four codes, or ok:true with exactly two keys, the second being the options object.
      JSONObject prepared = obj(scope.geometry("prepareNesting", body.toString()));
      if (Boolean.FALSE.equals(prepared.opt("ok"))) {
        String code = str(prepared.opt("code"), 1, 32);
        check(oneOf(code, "INVALID_REQUEST", "TOO_LARGE", "INVALID_PATTERN", "UNSUPPORTED_PATTERN"));
        JSONObject failed = fail(code);
        // A detail is attached only to INVALID_PATTERN or UNSUPPORTED_PATTERN, and only when
        // knownParseDetail accepts it.
        return code.endsWith("_PATTERN") && knownParseDetail(prepared.opt("detail"))
            ? failed.put("detail", prepared.opt("detail")) : failed;
      }
      check(Boolean.TRUE.equals(prepared.opt("ok")) && prepared.length() == 2);
      options = obj(prepared.opt("options"));
    } catch (Shape ignored) {
      throw new IllegalStateException("Unexpected processor reply");
    }
    String type1 = StoredPdb.encodeType1(svg);
    // The size is checked again after encoding, against the transport's separate PDB limit.
    if (type1.length() > ApiTransport.MAX_NESTING_PDB_CHARS) return fail("TOO_LARGE");
    ApiTransport.Reply reply;
    try {
      reply = scope.start(type1, options);
    } catch (DomainBackend.Failure error) {
      return failure(error.code, error.status, error.reason);
    }
    // Only 202 counts as accepted. Any other 2xx status is BAD_RESPONSE with reason invalid-shape,
    // and a non-2xx status is mapped by startError with no reason.
    if (reply.status == 202) {
      Object jobId = reply.body.opt("jobId");
      if (!(jobId instanceof String) || !JOB_ID.matcher((String) jobId).matches()) {
        return failure("BAD_RESPONSE", reply.status, "invalid-shape");
      }
      started.add((String) jobId);
      return fields("ok", true, "jobId", jobId);
    }
    return reply.status >= 200 && reply.status <= 299
        ? failure("BAD_RESPONSE", reply.status, "invalid-shape")
        : failure(startError(reply.status, error(reply)), reply.status, null);
  }

  /**
   * Each rule needs both the status and the error string. For example, 401 with "unauthorized"
   * gives SESSION_REJECTED, 401 with any other error gives SERVER_ERROR, and 413 gives TOO_LARGE
   * whatever the error.
   */
  private static String startError(int status, String error) {
    if (status == 401 && error.equals("unauthorized")) return "SESSION_REJECTED";
    if (status == 403 && error.equals("account_expired")) return "ACCOUNT_INACTIVE";
    if (status == 413) return "TOO_LARGE";
    if (status == 400 && error.equals("invalid-request")) return "INVALID_REQUEST";
    if (status == 400 && error.equals("invalid-pdb")) return "INVALID_PDB";
    return "SERVER_ERROR";
  }

  private JSONObject status(String jobId) throws Exception {
    if (jobId == null) return fail("INVALID_REQUEST");
    ApiTransport.Reply reply;
    try {
      reply = transport.nestingJob("GET", jobId, false, scope::valid);
    } catch (ApiTransport.Failure error) {
      return failure(error.code, error.status, error.reason);
    }
    if (reply.status < 200 || reply.status > 299) {
      // A confirmed not-found forgets the id, so repeating the call gives INVALID_REQUEST.
      boolean missing = reply.status == 404 && "not-found".equals(error(reply));
      if (missing) started.remove(jobId);
      return failure(missing ? "JOB_NOT_FOUND" : "SERVER_ERROR", reply.status, null);
    }
    Object elapsedRaw = reply.body.opt("elapsedMs");
    Object budgetRaw = reply.body.opt("searchBudgetMs");
    Object state = reply.body.opt("state");
    Object phase = reply.body.opt("phase");
    // The budget must be a whole number from 1,000 to 1,800,000 and a multiple of 1,000. For
    // example, 30000 passes, while 1500 and 30000.5 fail.
    if (!safeInteger(elapsedRaw, 0, SAFE)
        || !safeInteger(budgetRaw, 1_000, 1_800_000)
        || ((Number) budgetRaw).longValue() % 1_000 != 0) {
      return invalidShape(reply.status);
    }
    long elapsed = ((Number) elapsedRaw).longValue();
    long budget = ((Number) budgetRaw).longValue();
    if ("done".equals(state)) {
      // A done job must report phase as JSON null; a missing phase is not NULL and fails.
      if (phase != JSONObject.NULL) return invalidShape(reply.status);
      return fields("ok", true, "done", true, "elapsedMs", elapsed, "searchBudgetMs", budget);
    }
    if (!(phase instanceof String) || !oneOf((String) phase, "extracting", "packing", "applying")) {
      return invalidShape(reply.status);
    }
    if ("running".equals(state)) {
      if (!safeInteger(reply.body.opt("progress"), 0, 100)) return invalidShape(reply.status);
      return fields(
          "ok", true, "done", false, "phase", phase,
          "elapsedMs", elapsed, "searchBudgetMs", budget);
    }
    // Any state other than done, running or failed is a shape error, and the id is kept.
    if (!"failed".equals(state)) return invalidShape(reply.status);
    // A failed job is terminal, so its id is dropped before the worker error is mapped.
    started.remove(jobId);
    Object error = reply.body.opt("error");
    return failure(
        "worker".equals(error) ? "NESTING_WORKER_FAILED"
            : "packer".equals(error) ? "NESTING_PACKER_FAILED"
            : "internal".equals(error) ? "NESTING_INTERNAL_FAILED" : "NESTING_FAILED",
        reply.status, null);
  }

  /**
   * Same transport call as status, but with the result flag set. A 409 "not-ready" keeps the id so
   * the caller can ask again.
   */
  private JSONObject result(String jobId) throws Exception {
    if (jobId == null) return fail("INVALID_REQUEST");
    ApiTransport.Reply reply;
    try {
      reply = transport.nestingJob("GET", jobId, true, scope::valid);
    } catch (ApiTransport.Failure error) {
      return failure(error.code, error.status, error.reason);
    }
    if (reply.status < 200 || reply.status > 299) {
      String error = error(reply);
      if (reply.status == 404 && error.equals("not-found")) {
        started.remove(jobId);
        return failure("JOB_NOT_FOUND", reply.status, null);
      }
      return failure(
          reply.status == 409 && error.equals("not-ready") ? "RESULT_NOT_READY" : "SERVER_ERROR",
          reply.status, null);
    }
    Object stored = reply.body.opt("pdb");
    Object fits = reply.body.opt("fitsBed");
    Object spacing = reply.body.opt("spacingAppliedMm");
    Object length = reply.body.opt("usedLengthMm");
    if (!(stored instanceof String) || ((String) stored).isEmpty() || !(fits instanceof Boolean)
        || !finiteNonNegative(spacing) || !finiteNonNegative(length)) {
      return invalidShape(reply.status);
    }
    // Decoding as type 1 mirrors start's encodeType1; a null decode is reported as a shape error.
    String svg = StoredPdb.decode(1, (String) stored);
    if (svg == null) return invalidShape(reply.status);
    JSONObject parsed = parse(svg);
    if (!Boolean.TRUE.equals(parsed.opt("ok"))) {
      // A parse failure keeps the id and returns the parser's own failure, with the HTTP status
      // added as context.
      return parsed.put("context", fields("httpStatus", reply.status));
    }
    // The id is dropped only after a full success, so a result is delivered once per job.
    started.remove(jobId);
    return fields(
        "ok", true, "pattern", parsed.get("pattern"), "fitsBed", fits,
        "spacingAppliedMm", spacing, "usedLengthMm", length);
  }

  private JSONObject cancel(String jobId) throws Exception {
    if (jobId == null) return fail("INVALID_REQUEST");
    // The id is forgotten before the DELETE, so it is rejected afterwards even when the DELETE
    // fails.
    started.remove(jobId);
    ApiTransport.Reply reply;
    try {
      reply = transport.nestingJob("DELETE", jobId, false, scope::valid);
    } catch (ApiTransport.Failure error) {
      return failure(error.code, error.status, error.reason);
    }
    // A 404 "not-found" also counts as cancelled, because the job is gone either way.
    boolean ok = reply.status == 200
        || (reply.status == 404 && "not-found".equals(error(reply)));
    return ok ? ok() : failure("SERVER_ERROR", reply.status, null);
  }

  /**
   * Returns "" for a missing or non-string error, so callers can call equals on it without a null
   * check.
   */
  private static String error(ApiTransport.Reply reply) {
    Object error = reply.body.opt("error");
    return error instanceof String ? (String) error : "";
  }

  private static boolean finiteNonNegative(Object value) {
    return value instanceof Number
        && Double.isFinite(((Number) value).doubleValue())
        && ((Number) value).doubleValue() >= 0;
  }

  /**
   * Works on doubleValue: NaN and infinities fail isFinite, and 12.5 fails the rint comparison.
   */
  private static boolean safeInteger(Object raw, double min, double max) {
    if (!(raw instanceof Number)) return false;
    double value = ((Number) raw).doubleValue();
    return Double.isFinite(value) && value == Math.rint(value) && value >= min && value <= max;
  }

  private static JSONObject invalidShape(int status) throws JSONException {
    return failure("BAD_RESPONSE", status, "invalid-shape");
  }

  /**
   * Example: failure("X", 0, "dns") becomes NETWORK_ERROR, because X is not in CODES. Status 0
   * falls outside 100–599 and is omitted, and the context is {"reason":"dns"}. NOT_SIGNED_IN,
   * including a mapped CANCELLED, never carries context.
   */
  private static JSONObject failure(String code, int status, String reason) throws JSONException {
    if ("CANCELLED".equals(code)) code = "NOT_SIGNED_IN";
    else if (!oneOf(code, CODES)) code = "NETWORK_ERROR";
    JSONObject failed = fail(code);
    if (code.equals("NOT_SIGNED_IN")) return failed;
    JSONObject context = new JSONObject();
    if (status >= 100 && status <= 599) context.put("httpStatus", status);
    if (reason != null && oneOf(reason, REASONS)) context.put("reason", reason);
    return context.length() == 0 ? failed : failed.put("context", context);
  }

  /**
   * Supplied by the host. valid is handed to every nestingJob call as a method reference.
   */
  interface Bound {
    Object geometry(String conversion, String payload) throws Exception;

    ApiTransport.Reply start(String type1Pdb, JSONObject options)
        throws DomainBackend.Failure;

    boolean valid();
  }
}
