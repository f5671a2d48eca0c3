/*
 * Exercises nesting.start, status, result and cancel end to end on a signed-in App, using SVG jobs
 * built from rectangles, and tests the StoredPdb type 1 encoding. finished polls status until the
 * job is done, has failed or runs out of tries. The first test recomputes each placed part's box
 * on the film from its transform. It then checks that each box lies within the usable width and
 * keeps the spacing from the others. The second test covers refused requests, a slow job that is
 * kept until cancelled, and a failed job that is forgotten.
 */
package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsaren.stubs.UiPage;

import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestingTest {
    /** An SVG of these rectangles (x, y, width, height in user units), 0.5 mm a unit. */
    private static String svg(int... rects) {
        // 600 by 400 user units over 300 by 200 mm gives 0.5 mm a unit. Each group of four ints
        // becomes one rect, so the argument count must be a multiple of four or rects[i + 3]
        // throws.
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300mm\""
                + " height=\"200mm\" viewBox=\"0 0 600 400\">");
        for (int i = 0; i < rects.length; i += 4) {
            svg.append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\"/>",
                    rects[i], rects[i + 1], rects[i + 2], rects[i + 3]));
        }
        return svg.append("</svg>").toString();
    }

    /**
     * The rotation, the 5 mm spacing and the 1000 by 300 mm film are fixed here; only the usable
     * width and the time budget vary between tests.
     */
    private static JSONObject job(String svg, int usableWidthMm, int timeSeconds) throws Exception {
        return new JSONObject().put("svg", svg).put("rotation", "ortho").put("spacingMm", 5)
                .put("timeSeconds", timeSeconds).put("filmLengthMm", 1000).put("filmWidthMm", 300)
                .put("usableWidthMm", usableWidthMm);
    }

    private static JSONObject id(String jobId) throws Exception {
        return new JSONObject().put("jobId", jobId);
    }

    private static String code(JSONObject answer) throws Exception {
        // Reduces a reply to ok or its error code, so that each assertion compares a single
        // string.
        return answer.getBoolean("ok") ? "ok" : answer.getString("code");
    }

    /** Asks nesting.status every 200 ms until the job is done or failed (up to 60 s). */
    private static JSONObject finished(App app, String jobId) throws Exception {
        JSONObject status = (JSONObject) app.call("nesting.status", id(jobId));
        // 300 tries of 200 ms make the 60 s limit. The loop also stops as soon as status is not
        // ok, so a failed job comes back as its error reply.
        for (int i = 0; i < 300 && status.getBoolean("ok") && !status.getBoolean("done"); i++) {
            // The condition never holds, so this call only waits out the 200 ms.
            UiPage.settle(() -> false, 200);
            status = (JSONObject) app.call("nesting.status", id(jobId));
        }
        return status;
    }

    @Test
    public void threePartsAreNestedOnTheFilm() throws Exception {
        App app = App.signedIn();
        JSONObject started = (JSONObject) app.call("nesting.start",
                job(svg(0, 0, 100, 60, 120, 0, 80, 80, 220, 0, 40, 120), 280, 10));
        String jobId = started.getString("jobId");
        assertTrue(finished(app, jobId).getBoolean("done"));
        JSONObject result = (JSONObject) app.call("nesting.result", id(jobId));
        assertTrue(result.getBoolean("fitsBed"));
        assertEquals(5, result.getDouble("spacingAppliedMm"), 0);
        JSONObject pattern = result.getJSONObject("pattern");
        double mm = pattern.getJSONObject("units").getDouble("mmPerUnit"), used = 0;
        JSONArray nodes = pattern.getJSONArray("nodes");
        assertEquals(3, nodes.length());
        double[][] boxes = new double[3][];
        for (int i = 0; i < 3; i++) {
            // Each part is wrapped in its placing matrix: its box on the film, in mm.
            JSONObject group = nodes.getJSONObject(i), rect = group.getJSONArray("children")
                    .getJSONObject(0).getJSONObject("attrs");
            // Strips everything except digits, minus signs, dots and spaces, so a space-separated
            // matrix(...) leaves its six numbers a b c d e f in order.
            double[] m = Arrays.stream(group.getJSONObject("attrs").getString("transform")
                    .replaceAll("[^-0-9. ]", "").trim().split(" "))
                    .mapToDouble(Double::parseDouble).toArray();
            double x = rect.getDouble("x"), y = rect.getDouble("y");
            double w = rect.getDouble("width"), h = rect.getDouble("height");
            // Left is the smaller mapped x of the rect's two opposite corners, plus the
            // translation. With an identity matrix, translation 10, x 0 and w 100, that is min(0,
            // 100) + 10 = 10 units, or 5 mm.
            double left = Math.min(m[0] * x + m[2] * y, m[0] * (x + w) + m[2] * (y + h)) + m[4];
            double top = Math.min(m[1] * x + m[3] * y, m[1] * (x + w) + m[3] * (y + h)) + m[5];
            // Width and height come from the transformed size vector, so a quarter turn swaps
            // them; all four edges are then scaled to mm.
            boxes[i] = new double[] {left * mm, top * mm, (left + Math.abs(m[0] * w + m[2] * h)) * mm,
                    (top + Math.abs(m[1] * w + m[3] * h)) * mm};
            // The box must start at or after the film's origin and end within the 280 mm usable
            // width, allowing 1e-6 for rounding.
            assertTrue(boxes[i][0] > -1e-6 && boxes[i][1] > -1e-6 && boxes[i][2] < 280 + 1e-6);
            // The used length is the furthest bottom edge of any part, which is compared with
            // usedLengthMm at the end.
            used = Math.max(used, boxes[i][3]);
            for (int j = 0; j < i; j++) {
                double[] a = boxes[i], b = boxes[j];
                // Two parts are apart when one lies at least the 5 mm spacing to the left, right,
                // top or bottom of the other.
                assertTrue(a[0] >= b[2] + 5 - 1e-6 || b[0] >= a[2] + 5 - 1e-6
                        || a[1] >= b[3] + 5 - 1e-6 || b[1] >= a[3] + 5 - 1e-6);
            }
        }
        assertEquals(used, result.getDouble("usedLengthMm"), 1e-6);
    }

    @Test
    public void jobsAreRefusedKeptAndForgottenByTheirRules() throws Exception {
        App app = App.signedIn();
        // Usable width over the film's: refused before any request, so without an HTTP status.
        JSONObject refused = (JSONObject) app.call("nesting.start", job(svg(0, 0, 10, 10), 400, 10));
        assertEquals("INVALID_REQUEST", code(refused));
        assertFalse(refused.has("context"));
        assertEquals("INVALID_REQUEST",
                code((JSONObject) app.call("nesting.status", id(UUID.randomUUID().toString()))));
        // Eight parts take the whole search budget: the result is not ready, and the job is kept
        // until it is cancelled.
        String slow = ((JSONObject) app.call("nesting.start", job(svg(0, 0, 10, 10, 0, 20, 10, 12,
                0, 40, 10, 14, 0, 60, 10, 16, 0, 80, 10, 18, 0, 100, 10, 20, 0, 130, 10, 22, 0, 160,
                10, 24), 280, 1))).getString("jobId");
        assertEquals("RESULT_NOT_READY", code((JSONObject) app.call("nesting.result", id(slow))));
        assertEquals("ok", code((JSONObject) app.call("nesting.status", id(slow))));
        assertEquals("ok", code((JSONObject) app.call("nesting.cancel", id(slow))));
        // Once cancelled, the job id is no longer known to status.
        assertEquals("INVALID_REQUEST", code((JSONObject) app.call("nesting.status", id(slow))));
        // A part wider than the usable width either way fails in packing; the job is forgotten.
        String wide = ((JSONObject) app.call("nesting.start", job(svg(0, 0, 580, 580), 280, 1)))
                .getString("jobId");
        // 580 units is 290 mm, more than the 280 mm usable width, and the part is square, so
        // rotating it does not help.
        assertEquals("NESTING_PACKER_FAILED", code(finished(app, wide)));
        assertEquals("INVALID_REQUEST", code((JSONObject) app.call("nesting.status", id(wide))));
    }

    @Test
    public void typeOnePdbRoundTripsAndRefusesBrokenRecords() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M0 0L1 1\"/></svg> ✂ é";
        String first = StoredPdb.encodeType1(svg), second = StoredPdb.encodeType1(svg);
        // Encoding the same text twice gives different records, yet both decode back to the text,
        // including its non-ASCII characters.
        assertNotEquals(first, second);
        assertEquals(svg, StoredPdb.decode(1, first));
        assertEquals(svg, StoredPdb.decode(1, second));
        // The record is decoded to raw bytes so it can be cut or replaced and re-encoded for the
        // failure cases below.
        byte[] record = Base64.getDecoder().decode(first);
        // Ciphertext that is not whole AES blocks, and a record with no ciphertext at all.
        assertNull(StoredPdb.decode(1, Base64.getEncoder().encodeToString(
                Arrays.copyOf(record, record.length - 1))));
        // Both broken records make decode return null instead of throwing.
        assertNull(StoredPdb.decode(1, Base64.getEncoder().encodeToString(new byte[48])));
    }
}
