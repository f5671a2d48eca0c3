/*
 * Stand-in for the API server's cut routes, a route group of ApiServer. POST /me/cuts admits a
 * cut job as ApiTransport.admitSaCut sends it: the cut joins the account's cuts with the job's
 * snapshot as its pattern and the job's history (status accepted), answered 201 {cutId, jobId,
 * status: "accepted"}. POST /cut-results/{jobId}, with the job's result token as bearer, files
 * how the transfer ended ({status, bytesSent, lastCompletedFrame, errorCode}) into that history
 * and echoes it with the job id (200).
 */
package com.calsaren.stubs;

import static com.calsaren.stubs.ApiServer.answer;
import static com.calsaren.stubs.ApiServer.fields;

import com.calsaren.mobile.StoredPdb;
import com.calsaren.stubs.ApiServer.Account;
import com.calsaren.stubs.ApiServer.Answer;
import com.calsaren.stubs.ApiServer.Call;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admitted jobs live only in memory, and load empties them without reading its data path. A cut is
 * rejected as invalid when any of these holds: no frameByteTotals list, an empty or repeated job
 * id, an empty token or name, data that StoredPdb cannot decode, a non-whole or zero totalBytes,
 * or a non-numeric area. A result must have exactly its four fields, with bytesSent a whole number
 * from zero to the job's total.
 */
final class CutRoutes implements ApiServer.Route {
    private static final String RESULTS = "/cut-results/";
    private static final String[] RESULT = {"status", "bytesSent", "lastCompletedFrame", "errorCode"};
    /** Admitted jobs by id. */
    private final Map<String, Job> jobs = new HashMap<>();

    private record Job(String token, JSONObject history) {}

    @Override public void load(Path data) {
        jobs.clear();
    }

    @Override public Answer serve(Call call) throws Exception {
        if (!call.method.equals("POST")) return null;
        if (call.path.equals("/me/cuts")) return admit(call.account, call.body);
        if (call.path.startsWith(RESULTS)) return result(call.path.substring(RESULTS.length()), call);
        return null;
    }

    private static boolean whole(Object value, long min, long max) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return number == Math.rint(number) && number >= min && number <= max;
    }

    private Answer admit(Account account, JSONObject job) throws Exception {
        JSONObject options = job == null ? null : job.optJSONObject("options");
        JSONArray frames = options == null ? null : options.optJSONArray("frameByteTotals");
        String id = frames == null ? "" : job.optString("jobId");
        if (id.isEmpty() || jobs.containsKey(id) || job.optString("resultToken").isEmpty()
                || job.optString("name").isEmpty() || StoredPdb.decode(0, job.optString("data")) == null
                || !whole(job.opt("totalBytes"), 1, Long.MAX_VALUE)
                || !(job.opt("areaM2") instanceof Number)) {
            return ApiServer.invalid();
        }
        JSONObject history = fields("jobId", id, "status", "accepted", "areaM2", job.get("areaM2"),
                "profileKey", job.opt("profileKey"), "profileName", job.opt("profileName"),
                "deliveryMode", options.opt("deliveryMode"), "frameStart", job.opt("frameStart"),
                "frameEnd", job.opt("frameEnd"), "frameCount", job.opt("frameCount"),
                "totalBytes", job.get("totalBytes"), "bytesSent", 0, "frameByteTotals", frames,
                "lastCompletedFrame", JSONObject.NULL, "errorCode", JSONObject.NULL);
        long cutId = ApiServer.nextId();
        account.cuts.add(fields("id", cutId, "name", job.getString("name"),
                "createdAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "type", 0,
                "data", job.getString("data"), "area", job.get("areaM2"), "job", history));
        jobs.put(id, new Job(job.getString("resultToken"), history));
        return answer(201, "cutId", cutId, "jobId", id, "status", "accepted");
    }

    private Answer result(String id, Call call) throws Exception {
        Job job = jobs.get(id);
        if (job == null) return answer(404, "error", "job_not_found");
        if (!job.token.equals(call.bearer)) return answer(401, "error", "unauthorized");
        JSONObject body = call.body;
        Object status = body == null ? null : body.opt("status");
        if (body == null || body.length() != RESULT.length || !body.has("lastCompletedFrame")
                || !body.has("errorCode") || !whole(body.opt("bytesSent"), 0, job.history.getLong("totalBytes"))
                || !"transmitted".equals(status) && !"failed".equals(status) && !"cancelled".equals(status)) {
            return ApiServer.invalid();
        }
        JSONObject echo = fields("jobId", id);
        for (String key : RESULT) {
            job.history.put(key, body.get(key));
            echo.put(key, body.get(key));
        }
        return new Answer(200, echo);
    }
}
