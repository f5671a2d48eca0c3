package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calsaren.stubs.Device;
import com.calsaren.stubs.UiPage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The processor page's ops, run through GeometryProcessor as UiChannel runs them. */
@RunWith(RobolectricTestRunner.class)
public class GeometryProcessorTest {
    private static final String MM = "width=\"100mm\" height=\"100mm\" viewBox=\"0 0 100 100\"";
    private GeometryProcessor processor;

    @Before
    public void boot() {
        Device.boot("124.0.0.0");
        processor = new GeometryProcessor(Robolectric.setupActivity(Activity.class));
    }

    private static String svg(String root, String body) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" " + root + ">" + body + "</svg>";
    }

    /** Runs an op on a worker, as UiChannel does, while the main looper runs. */
    private JSONObject convert(String op, String payload) throws Exception {
        CompletableFuture<Object> value = CompletableFuture.supplyAsync(() -> {
            try {
                return processor.convert(op, payload, () -> true);
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        });
        UiPage.settle(value::isDone, 30_000);
        return (JSONObject) value.get();
    }

    /** A DomainService whose backend serves this stored pattern and runs the processor. */
    private DomainService domain(String stored) {
        return new DomainService(new DomainBackend.SettledPreviews() {
            @Override
            public JSONObject request(String method, String path, JSONObject body, int limit)
                    throws Exception {
                return new JSONObject().put("status", 200).put("body", new JSONObject().put("pattern",
                        new JSONObject().put("type", 0).put("data", StoredPdb.encodeType0(stored))));
            }

            @Override
            public Object geometry(String op, String payload) throws Exception {
                return convert(op, payload);
            }
        }) {
            @Override
            JSONObject dispatch(String op, JSONObject payload) {
                return null;
            }

            @Override
            String errorCode(String op, String path, int status, String error) {
                return null;
            }
        };
    }

    private void assertUserToMm(String root, double... expected) throws Exception {
        JSONObject reply = LocalSvgReader.result(convert("parseLocal",
                svg(root, "<rect width=\"1\" height=\"1\"/>")));
        JSONArray matrix = reply.getJSONObject("pattern").getJSONArray("userToMm");
        for (int i = 0; i < 6; i++) assertEquals(root, expected[i], matrix.getDouble(i), 1e-9);
    }

    private void assertRefused(String op, String svg, String code, String detail) throws Exception {
        JSONObject reply = convert(op, svg);
        if (op.equals("parseLocal")) reply = LocalSvgReader.result(reply);
        assertEquals(svg, code, reply.getString("code"));
        assertEquals(svg, detail, reply.optString("detail", null));
    }

    @Test
    public void parseLocalReadsShapesAndMapsUserUnitsToMm() throws Exception {
        JSONObject pattern = LocalSvgReader.result(convert("parseLocal", svg(
                "width=\"100mm\" height=\"50mm\" viewBox=\"0 0 200 100\"",
                "<title>two</title><rect x=\"10\" y=\"10\" width=\"80\" height=\"40\" fill=\"red\"/>"
                        + "<circle cx=\"150\" cy=\"50\" r=\"20\"/>"))).getJSONObject("pattern");
        assertEquals("[{\"tag\":\"rect\",\"attrs\":{\"x\":\"10\",\"y\":\"10\",\"width\":\"80\",\"height\":\"40\"},"
                + "\"children\":[]},{\"tag\":\"circle\",\"attrs\":{\"cx\":\"150\",\"cy\":\"50\",\"r\":\"20\"},"
                + "\"children\":[]}]", pattern.getJSONArray("nodes").toString());
        assertEquals("{\"width\":100,\"height\":50}", pattern.getJSONObject("viewportMm").toString());
        assertUserToMm("width=\"100mm\" height=\"50mm\" viewBox=\"0 0 200 100\"", 0.5, 0, 0, 0.5, 0, 0);
        // A view box that does not fill the viewport is scaled to fit and centred.
        double inch = 50.8 / 96;
        assertUserToMm("width=\"2in\" height=\"2in\" viewBox=\"10 0 96 48\"", inch, 0, 0, inch, -10 * inch, 12.7);
        assertUserToMm("width=\"40mm\" height=\"20mm\" viewBox=\"0 0 40 40\" preserveAspectRatio=\"none\"",
                1, 0, 0, 0.5, 0, 0);
        // Without a view box a user unit is a CSS px; a missing size follows the view box's ratio.
        assertUserToMm("width=\"96\" height=\"48\"", 25.4 / 96, 0, 0, 25.4 / 96, 0, 0);
        assertUserToMm("height=\"20mm\" viewBox=\"0 0 40 20\"", 1, 0, 0, 1, 0, 0);
        assertRefused("parseLocal", svg("width=\"50%\" height=\"10mm\"", "<rect width=\"1\" height=\"1\"/>"),
                "UNSUPPORTED_PATTERN", "local-units");
        assertRefused("parseLocal", svg("width=\"10mm\" height=\"10mm\" viewBox=\"0 0 0 10\"",
                "<rect width=\"1\" height=\"1\"/>"), "INVALID_PATTERN", "local-viewport");
    }

    @Test
    public void parseLocalRefusesWhatItCannotRead() throws Exception {
        String size = "width=\"10mm\" height=\"10mm\"";
        StringBuilder deepest = new StringBuilder();
        for (int depth = 1; depth < 64; depth++) deepest.append("<g>");
        deepest.append("<rect width=\"1\" height=\"1\"/>");
        for (int depth = 1; depth < 64; depth++) deepest.append("</g>");
        assertTrue(LocalSvgReader.result(convert("parseLocal", svg(size, deepest.toString()))).getBoolean("ok"));
        assertRefused("parseLocal", svg(size, "<g>" + deepest + "</g>"), "INVALID_PATTERN", "too-deep");
        assertRefused("parseLocal", svg(size, "<rect width=\"1\" height=\"1\">"), "INVALID_PATTERN", "xml");
        assertRefused("parseLocal", "<svg><rect width=\"1\"", "INVALID_PATTERN", "truncated");
        assertRefused("parseLocal", "<!DOCTYPE svg><svg/>", "INVALID_PATTERN", "doctype");
        assertRefused("parseLocal", svg(size, "\u0001"), "INVALID_PATTERN", "control-char");
        assertRefused("parseLocal", "<html/>", "INVALID_PATTERN", "root");
        assertRefused("parseLocal", svg(size, "<text>A</text>"), "UNSUPPORTED_PATTERN", "text");
        assertRefused("parseLocal", svg(size, "<switch/>"), "UNSUPPORTED_PATTERN", "unsupported-element");
        assertRefused("parseLocal", svg(size, "<path d=\"M 0 0 L 10\"/>"), "INVALID_PATTERN", "d");
        assertRefused("parseLocal", svg(size, "<rect width=\"1\" height=\"1\" transform=\"spin(3)\"/>"),
                "INVALID_PATTERN", "transform");
        assertRefused("parseLocal", svg(size, "<rect width=\"0\" height=\"1\"/>"),
                "INVALID_PATTERN", "local-empty-shape");
        assertRefused("parseLocal", svg(size, "<rect width=\"1\" height=\"1\" style=\"display: none\"/>"),
                "UNSUPPORTED_PATTERN", "local-presentation");
        assertRefused("parseLocal", svg(size, "<g/>"), "INVALID_PATTERN", "empty");
        // A stored pattern keeps what a local file may not: a shape that draws nothing.
        assertTrue(convert("parsePattern", svg(size, "<rect width=\"0\" height=\"1\"/>")).getBoolean("ok"));
    }

    @Test
    public void parsePatternAndThumbnailPassTheDomainChecks() throws Exception {
        String stored = svg("width=\"10in\" height=\"10in\" viewBox=\"0 0 254 254\"",
                "<metadata id=\"procut-positions\">[{\"id\":\"hood\",\"note\":\"Capot\",\"noteEn\":\"Hood\"}]</metadata>"
                        + "<g transform=\"translate(10 20)\" data-position-id=\"hood\">"
                        + "<rect width=\"10\" height=\"5\" transform=\"scale(2)\"/>"
                        + "<path d=\"M 0 40 Q 5 50 10 40\"/></g>");
        DomainService service = domain(stored);
        JSONObject pattern = service.parse(stored).getJSONObject("pattern");
        assertEquals(1, pattern.getJSONObject("units").getDouble("mmPerUnit"), 1e-12);
        assertEquals("hood", pattern.getJSONArray("nodes").getJSONObject(0).getString("positionId"));
        assertEquals("Hood", pattern.getJSONArray("positions").getJSONObject(0).getString("noteEn"));
        JSONObject thumbnail = service.preview("GET", "/t", null, true).getJSONObject("thumbnail");
        assertEquals("M 10 20 L 30 20 L 30 30 L 10 30 Z M 10 60 C 13.333 66.667 16.667 66.667 20 60",
                thumbnail.getString("pathData"));
        // The bounds reach the curve's turning point, not its control points.
        assertEquals("[10,20,20,45]", thumbnail.getJSONArray("viewBox").toString());
        assertEquals("{\"ok\":false,\"code\":\"INVALID_PATTERN\",\"detail\":\"position-id\"}",
                service.parse(stored.replace("\"hood\">", "\"door\">")).toString());
    }

    /** A cutter host that only prepares, through the processor, keeping its reply. */
    private final JSONObject[] prepared = new JSONObject[1];

    private JSONObject prepare(JSONObject geometry) throws Exception {
        SaCutService.Host host = new SaCutService.Host() {
            @Override public String ownerKey() { return "owner"; }
            @Override public boolean current() { return true; }
            @Override public JSONObject prepare(JSONObject body) throws Exception {
                return prepared[0] = convert("prepareSa", body.toString());
            }
            @Override public JSONObject admit(JSONObject body) { return null; }
            @Override public boolean report(String jobId, String token, JSONObject body) { return false; }
            @Override public boolean ready(String target) { return false; }
            @Override public SaCutService.Out open(String target) { return null; }
        };
        return new SaCutService().call(host, "saCut.prepare",
                new JSONObject().put("name", "job").put("geometry", geometry).put("deviceId", "d"));
    }

    private static JSONObject stored(String nodes) throws Exception {
        return new JSONObject().put("units", new JSONObject().put("mmPerUnit", 1))
                .put("nodes", new JSONArray(nodes));
    }

    @Test
    public void prepareSaCutsAKnownSquareWithItsOvercut() throws Exception {
        JSONObject geometry = convert("parseLocal", svg(MM, "<rect x=\"10\" y=\"20\" width=\"10\" height=\"10\"/>"))
                .getJSONObject("pattern");
        JSONObject summary = prepare(geometry).getJSONObject("summary");
        // The feed (first axis) follows the pattern's y, the lateral travel its x.
        String job = "IN;PU800,400;PD800,800,1200,800,1200,400,800,400,800,500;PU1200,0;";
        assertEquals(job, new String(Base64.getDecoder().decode(prepared[0].getString("payloadBase64")),
                StandardCharsets.US_ASCII));
        assertEquals(job.length(), summary.getInt("totalBytes"));
        assertEquals(42.5, summary.getDouble("cutLengthMm"), 0);
        assertEquals(30, summary.getDouble("filmSpanMm"), 0);
        assertEquals("{\"minLateralUnits\":400,\"maxLateralUnits\":800}",
                prepared[0].getJSONObject("travelEnvelope").toString());
        // The snapshot reads back as a stored pattern in mm.
        JSONObject reopened = domain("").parse(StoredPdb.decode(0, prepared[0].getString("snapshotPdb")));
        assertEquals(1, reopened.getJSONObject("pattern").getJSONObject("units").getDouble("mmPerUnit"), 0);
        // A circle is flattened into chords that stay within the flatness of it.
        prepare(stored("[{\"tag\":\"circle\",\"attrs\":{\"cx\":\"20\",\"cy\":\"20\",\"r\":\"10\"},\"children\":[]}]"));
        String[] numbers = new String(Base64.getDecoder().decode(prepared[0].getString("payloadBase64")),
                StandardCharsets.US_ASCII).replaceAll("[A-Z;]+", ",").replaceAll("^,|,$", "").split(",");
        assertTrue(numbers.length > 40);
        for (int i = 0; i < numbers.length - 2; i += 2) {
            double radius = Math.hypot(Integer.parseInt(numbers[i]) - 800, Integer.parseInt(numbers[i + 1]) - 800);
            assertTrue(radius + " off the circle", Math.abs(radius - 400) <= 2);
        }
    }

    @Test
    public void prepareSaRefusesGeometryItCannotCut() throws Exception {
        assertEquals("EMPTY_GEOMETRY", prepare(stored(
                "[{\"tag\":\"g\",\"attrs\":{},\"children\":[{\"tag\":\"rect\",\"attrs\":{\"width\":\"0\"},\"children\":[]}]}]"))
                .getString("code"));
        assertEquals("OUTSIDE_FILM", prepare(stored(
                "[{\"tag\":\"line\",\"attrs\":{\"x1\":\"-1\",\"x2\":\"5\"},\"children\":[]}]")).getString("code"));
        assertEquals("GEOMETRY_LIMIT", prepare(stored(
                "[{\"tag\":\"line\",\"attrs\":{\"y1\":\"200001\"},\"children\":[]}]")).getString("code"));
        assertEquals("INVALID_REQUEST", prepare(stored(
                "[{\"tag\":\"text\",\"attrs\":{},\"children\":[]}]")).getString("code"));
        assertEquals("INVALID_REQUEST", prepare(stored(
                "[{\"tag\":\"path\",\"attrs\":{\"d\":\"L 1 1\"},\"children\":[]}]")).getString("code"));
    }

    @Test
    public void prepareNestingKeepsTheOptionsInRange() throws Exception {
        JSONObject request = new JSONObject().put("svg", svg(MM, "<rect width=\"50\" height=\"30\"/>"))
                .put("rotation", "ortho").put("spacingMm", 5).put("timeSeconds", 10)
                .put("filmLengthMm", 1000).put("filmWidthMm", 300).put("usableWidthMm", 280);
        JSONObject options = convert("prepareNesting", request.toString()).getJSONObject("options");
        assertEquals("{\"rotation\":\"ortho\",\"spacingMm\":5,\"timeSeconds\":10,\"filmLengthMm\":1000,"
                + "\"filmWidthMm\":300,\"usableWidthMm\":280}", options.toString());
        Object[][] refused = {{"usableWidthMm", 400}, {"timeSeconds", 1.5}, {"spacingMm", 101},
            {"filmLengthMm", 0}, {"rotation", "free"}};
        for (Object[] option : refused) {
            JSONObject bad = new JSONObject(request.toString()).put((String) option[0], option[1]);
            assertEquals(option[0].toString(), "INVALID_REQUEST",
                    convert("prepareNesting", bad.toString()).getString("code"));
        }
        assertEquals("{\"ok\":false,\"code\":\"UNSUPPORTED_PATTERN\",\"detail\":\"image\"}",
                convert("prepareNesting", request.put("svg", svg(MM, "<image/>")).toString()).toString());
    }
}
