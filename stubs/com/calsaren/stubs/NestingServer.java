/*
 * Stand-in for the nesting server behind nesting_origin (debug build http://127.0.0.1:3001), run
 * in the same process as the API stand-in: a JDK HttpServer on loopback with the routes that
 * ApiTransport.nestingStart and nestingJob use. POST /api/jobs takes a type-1 PDB (the app's
 * StoredPdb codec) and the options from a bearer that the API stand-in issued, of an account still
 * active. The job takes the SVG's top-level shapes and groups as parts, each part's bounds from the
 * app's own processor script run by RhinoHost (its thumbnail view box, with parsePattern's mm per
 * unit), packs them bottom-left across the usable width, spacingMm apart, turned by 90 degrees
 * where rotation allows it and that uses less film, trying other orders until the search budget
 * runs out, and answers the SVG with each part wrapped in its placing transform, again as a type-1
 * PDB.
 */
package com.calsaren.stubs;

import com.calsaren.mobile.StoredPdb;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class NestingServer {
    private static final List<String> SHAPES = Arrays.asList(
            "g", "path", "polygon", "polyline", "rect", "circle", "ellipse", "line");
    private static final int MAX_BODY = 21 * 1024 * 1024;
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private static final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "nesting-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static Thread keeper;

    private NestingServer() {}

    /** Starts the server unless it is running. */
    public static synchronized void start() {
        if (keeper != null) return;
        try {
            keeper = ApiServer.listen(3001, "/api/jobs", NestingServer::handle, threads);
        } catch (Exception failure) {
            throw new IllegalStateException("nesting stand-in: " + failure, failure);
        }
    }

    /** Stops the server; its jobs stay for the next start. */
    public static synchronized void stop() throws InterruptedException {
        if (keeper == null) return;
        ApiServer.stop(keeper);
        keeper = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getRawPath().split("/", -1);
            if (path.length == 3 && path[2].equals("jobs") && method.equals("POST")) {
                submit(exchange);
                return;
            }
            Job job = path.length == 4 || (path.length == 5 && path[4].equals("result"))
                    ? jobs.get(path[3]) : null;
            if (job == null) {
                ApiServer.send(exchange, 404, error("not-found"));
            } else if (path.length == 5 && method.equals("GET")) {
                JSONObject result = job.result();
                ApiServer.send(exchange, result.has("pdb") ? 200 : 409, result);
            } else if (method.equals("GET")) {
                ApiServer.send(exchange, 200, job.status());
            } else if (method.equals("DELETE")) {
                jobs.remove(job.id);
                job.cancelled = true;
                ApiServer.send(exchange, 200, new JSONObject());
            } else {
                ApiServer.send(exchange, 404, error("not-found"));
            }
        } catch (Exception failure) {
            ApiServer.send(exchange, 500, error("internal"));
        } finally {
            exchange.close();
        }
    }

    private static void submit(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[65536];
            for (int count; (count = in.read(chunk)) != -1; ) {
                if (body.size() <= MAX_BODY) body.write(chunk, 0, count);
            }
        }
        ApiServer.Account account = ApiServer.account(ApiServer.bearer(exchange));
        if (account == null || !account.active()) {
            ApiServer.send(exchange, account == null ? 401 : 403,
                    error(account == null ? "unauthorized" : "account_expired"));
            return;
        }
        if (body.size() > MAX_BODY) {
            ApiServer.send(exchange, 413, error("too-large"));
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(body.toString("UTF-8"));
        } catch (Exception malformed) {
            request = null;
        }
        if (request == null || request.length() != 7 || !(request.opt("pdb") instanceof String)
                || !Arrays.asList("none", "ortho", "any").contains(request.opt("rotation"))
                || !number(request, "spacingMm", 0, 100) || !number(request, "timeSeconds", 1, 1800)
                || request.getDouble("timeSeconds") % 1 != 0
                || !number(request, "filmLengthMm", Double.MIN_VALUE, 1e6)
                || !number(request, "filmWidthMm", Double.MIN_VALUE, 1e6)
                || !number(request, "usableWidthMm", Double.MIN_VALUE, request.getDouble("filmWidthMm"))) {
            ApiServer.send(exchange, 400, error("invalid-request"));
            return;
        }
        Document svg = parse(StoredPdb.decode(1, request.getString("pdb")));
        if (svg == null) {
            ApiServer.send(exchange, 400, error("invalid-pdb"));
            return;
        }
        Job job = new Job(svg, request);
        jobs.put(job.id, job);
        threads.execute(job::run);
        ApiServer.send(exchange, 202, new JSONObject().put("jobId", job.id));
    }

    private static boolean number(JSONObject request, String key, double min, double max) {
        Object value = request.opt(key);
        return value instanceof Number && ((Number) value).doubleValue() >= min
                && ((Number) value).doubleValue() <= max;
    }

    /** The SVG document of a decoded PDB; null when it does not decode or is no SVG. */
    private static Document parse(String text) {
        if (text == null) return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            return "svg".equals(document.getDocumentElement().getLocalName()) ? document : null;
        } catch (Exception malformed) {
            return null;
        }
    }

    private static String text(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static JSONObject error(String code) {
        return new JSONObject(Collections.singletonMap("error", code));
    }


    /** One part: its element, its bounds in user units, and its size in mm. */
    private static final class Part {
        final Element element;
        final double x, y, width, height;

        Part(Element element, double x, double y, double width, double height) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** A packing: per part (in input order) its place in mm and whether it is turned. */
    private static final class Placing {
        final double[] x, y;
        final boolean[] turned;
        double used;

        Placing(int parts) {
            x = new double[parts];
            y = new double[parts];
            turned = new boolean[parts];
        }
    }

    private static final class Failed extends Exception {
        Failed(String error) {
            super(error);
        }
    }

    private static final class Job {
        final String id = UUID.randomUUID().toString();
        final long begun = System.currentTimeMillis();
        final Document svg;
        final double film, usable, spacing;
        final boolean turns;
        final long budget;
        volatile boolean cancelled;
        private String state = "running", phase = "extracting", error, pdb;
        private int progress;
        private double used;

        Job(Document svg, JSONObject options) {
            this.svg = svg;
            film = options.optDouble("filmLengthMm");
            usable = options.optDouble("usableWidthMm");
            spacing = options.optDouble("spacingMm");
            turns = !options.optString("rotation").equals("none");
            budget = options.optLong("timeSeconds") * 1000;
        }

        synchronized void set(String state, String phase, int progress) {
            this.state = state;
            this.phase = phase;
            this.progress = progress;
        }

        synchronized JSONObject status() throws Exception {
            JSONObject status = new JSONObject().put("state", state)
                    .put("phase", phase == null ? JSONObject.NULL : phase).put("progress", progress)
                    .put("elapsedMs", System.currentTimeMillis() - begun).put("searchBudgetMs", budget);
            return error == null ? status : status.put("error", error);
        }

        synchronized JSONObject result() throws Exception {
            if (pdb == null) return error(state.equals("failed") ? "failed" : "not-ready");
            return new JSONObject().put("pdb", pdb).put("fitsBed", used <= film)
                    .put("spacingAppliedMm", spacing).put("usedLengthMm", used);
        }

        void run() {
            try {
                List<Part> parts = extract();
                set("running", "packing", 30);
                Placing best = pack(parts);
                set("running", "applying", 90);
                String placed = StoredPdb.encodeType1(apply(parts, best));
                synchronized (this) {
                    pdb = placed;
                    used = best.used;
                    set("done", null, 100);
                }
            } catch (Failed failure) {
                fail(failure.getMessage());
            } catch (Exception failure) {
                fail("internal");
            }
        }

        private synchronized void fail(String code) {
            error = code;
            state = "failed";
        }

        private void check() throws Failed {
            if (cancelled) throw new Failed("internal");
        }

        private double mmPerUnit;

        /** The parts with their bounds, from the processor script; a failing script is "worker". */
        private List<Part> extract() throws Exception {
            List<Element> elements = new ArrayList<>();
            Element root = svg.getDocumentElement();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && SHAPES.contains(node.getLocalName())) {
                    elements.add((Element) node);
                }
            }
            List<Part> parts = new ArrayList<>();
            try {
                JSONObject pattern = (JSONObject) RhinoHost.run("parsePattern", text(svg));
                mmPerUnit = pattern.getJSONObject("pattern").getJSONObject("units")
                        .getDouble("mmPerUnit");
                for (Element element : elements) {
                    check();
                    // The part alone in the document: what the processor's thumbnail bounds.
                    Document alone = (Document) svg.cloneNode(true);
                    Element aloneRoot = alone.getDocumentElement();
                    Node original = root.getFirstChild();
                    for (Node copy = aloneRoot.getFirstChild(); copy != null; ) {
                        Node next = copy.getNextSibling();
                        if (original != element && elements.contains(original)) {
                            aloneRoot.removeChild(copy);
                        }
                        copy = next;
                        original = original.getNextSibling();
                    }
                    JSONArray box = ((JSONObject) RhinoHost.run("thumbnail", text(alone)))
                            .getJSONArray("viewBox");
                    parts.add(new Part(element, box.getDouble(0), box.getDouble(1),
                            box.getDouble(2) * mmPerUnit, box.getDouble(3) * mmPerUnit));
                    set("running", "extracting", 30 * parts.size() / elements.size());
                }
            } catch (Failed cancelled) {
                throw cancelled;
            } catch (Exception failure) {
                throw new Failed("worker");
            }
            if (parts.isEmpty()) throw new Failed("worker");
            return parts;
        }

        /**
         * The least film over the orders tried: every order for up to 7 parts, else the parts by
         * decreasing size and then shuffled orders until the search budget runs out.
         */
        private Placing pack(List<Part> parts) throws Failed {
            int count = parts.size();
            Integer[] order = new Integer[count];
            for (int i = 0; i < count; i++) order[i] = i;
            Arrays.sort(order, (a, b) -> Double.compare(size(parts.get(b)), size(parts.get(a))));
            Placing best = place(parts, order);
            long started = System.currentTimeMillis();
            Random random = new Random(1);
            boolean exhaustive = count <= 7;
            if (exhaustive) Arrays.sort(order);
            while (System.currentTimeMillis() - started < budget) {
                check();
                if (!exhaustive) Collections.shuffle(Arrays.asList(order), random);
                Placing tried = place(parts, order);
                if (tried.used < best.used) best = tried;
                set("running", "packing",
                        30 + (int) (60 * (System.currentTimeMillis() - started) / budget));
                if (exhaustive && !nextOrder(order)) break;
            }
            return best;
        }

        private static double size(Part part) {
            return Math.max(part.width, part.height);
        }

        private static boolean nextOrder(Integer[] order) {
            int i = order.length - 2;
            while (i >= 0 && order[i] > order[i + 1]) i--;
            if (i < 0) return false;
            int j = order.length - 1;
            while (order[j] < order[i]) j--;
            Collections.swap(Arrays.asList(order), i, j);
            Collections.reverse(Arrays.asList(order).subList(i + 1, order.length));
            return true;
        }

        /**
         * Places the parts in this order, each at the spot (left edges: 0 or a placed part's right
         * edge plus spacing; top edges likewise) where it ends least far along the film; turned
         * when that uses less film. A part that fits the usable width in no way fails "packer".
         */
        private Placing place(List<Part> parts, Integer[] order) throws Failed {
            Placing placing = new Placing(parts.size());
            List<Integer> placed = new ArrayList<>();
            for (int index : order) {
                Part part = parts.get(index);
                double bestEnd = Double.MAX_VALUE, bestTop = 0, bestLeft = 0;
                boolean bestTurned = false;
                for (int turn = 0; turn < (turns ? 2 : 1); turn++) {
                    double w = turn == 0 ? part.width : part.height;
                    double h = turn == 0 ? part.height : part.width;
                    List<Double> lefts = new ArrayList<>(List.of(0.0));
                    List<Double> tops = new ArrayList<>(List.of(0.0));
                    for (int other : placed) {
                        Part o = parts.get(other);
                        lefts.add(placing.x[other] + (placing.turned[other] ? o.height : o.width) + spacing);
                        tops.add(placing.y[other] + (placing.turned[other] ? o.width : o.height) + spacing);
                    }
                    Collections.sort(lefts);
                    Collections.sort(tops);
                    for (double left : lefts) {
                        if (left + w > usable + 1e-9) continue;
                        for (double top : tops) {
                            if (top + h >= bestEnd - 1e-9) break;
                            if (!free(parts, placing, placed, left, top, w, h)) continue;
                            bestEnd = top + h;
                            bestTop = top;
                            bestLeft = left;
                            bestTurned = turn == 1;
                            break;
                        }
                    }
                }
                if (bestEnd == Double.MAX_VALUE) throw new Failed("packer");
                placing.x[index] = bestLeft;
                placing.y[index] = bestTop;
                placing.turned[index] = bestTurned;
                placing.used = Math.max(placing.used, bestEnd);
                placed.add(index);
            }
            return placing;
        }

        private boolean free(List<Part> parts, Placing placing, List<Integer> placed,
                double left, double top, double w, double h) {
            for (int other : placed) {
                Part o = parts.get(other);
                double ow = placing.turned[other] ? o.height : o.width;
                double oh = placing.turned[other] ? o.width : o.height;
                double ox = placing.x[other], oy = placing.y[other];
                if (left < ox + ow + spacing - 1e-9 && ox < left + w + spacing - 1e-9
                        && top < oy + oh + spacing - 1e-9 && oy < top + h + spacing - 1e-9) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The SVG with each part wrapped in a group whose matrix moves its bounds to its place (in
         * user units), turned by 90 degrees about the origin first where the placing turns it.
         */
        private String apply(List<Part> parts, Placing placing) throws Exception {
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                double x = placing.x[i] / mmPerUnit, y = placing.y[i] / mmPerUnit;
                double height = part.height / mmPerUnit;
                Element group = svg.createElementNS(part.element.getNamespaceURI(), "g");
                group.setAttribute("transform", placing.turned[i]
                        ? matrix(0, 1, -1, 0, x + part.y + height, y - part.x)
                        : matrix(1, 0, 0, 1, x - part.x, y - part.y));
                svg.getDocumentElement().replaceChild(group, part.element);
                group.appendChild(part.element);
            }
            return text(svg);
        }

        private static String matrix(double... values) {
            StringBuilder out = new StringBuilder();
            for (double value : values) {
                out.append(out.length() == 0 ? "matrix(" : " ").append(BigDecimal.valueOf(value)
                        .setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            }
            return out.append(')').toString();
        }
    }
}
