/*
 * The geometry processor, the one script of processor.html. GeometryProcessor loads the page in a
 * hidden WebView, hands it a port with the message "procut.processor" and sends one request
 * {id, op, payload} in ChunkChannel frames (format at the top of ChunkChannel.java); the page
 * answers {id, value}. The ops and their values:
 *   parseLocal      SVG text of a file from the device: {ok:true, pattern:{nodes, userToMm,
 *                   viewportMm, overflowVisible, positions?}}
 *   parsePattern    SVG text of a stored pattern: {ok:true, pattern:{units:{mmPerUnit}, nodes,
 *                   positions?}}
 *   thumbnail       SVG text: {pathData, viewBox:[x, y, w, h]}, every shape as absolute M/L/C/Z
 *   prepareSa       JSON {name, geometry}: the Sa* cutter job {ok:true, summary, payloadBase64,
 *                   snapshotPdb, travelEnvelope}
 *   prepareNesting  JSON of nesting.start's payload: {ok:true, options}
 * A failure is {ok:false, code, detail?}. Nodes are {tag, attrs, children, positionId?} with the
 * attribute texts of the file. A pattern's positions are the JSON list in the root's
 * <metadata id="procut-positions">, and a node's positionId its data-position-id attribute.
 * Plain ES5 with no DOM and no network, so that any renderer runs it.
 */
var geometryProcessor = (function () {
  'use strict';

  var INVALID = 'INVALID_PATTERN', UNSUPPORTED = 'UNSUPPORTED_PATTERN';
  var SVG_NS = 'http://www.w3.org/2000/svg', POSITIONS_ID = 'procut-positions';
  // The limits of DomainService and LocalSvgReader.
  var MAX_CHARS = 12582912, MAX_ELEMENTS = 50000, MAX_DEPTH = 64, MAX_POSITIONS = 50000;
  // A file from the device may hold this many path segments, none farther out than MAX_MM in mm.
  var MAX_SEGMENTS = 1000000, MAX_MM = 1000000;
  // mm per CSS unit; a plain number is a px, the user unit.
  var PX = 25.4 / 96;
  var UNITS = {'': PX, px: PX, mm: 1, cm: 10, 'in': 25.4, pt: 25.4 / 72, pc: 25.4 / 6, q: 0.25};
  // Sa* jobs: plotter units per mm, and the one machine set-up that SaCutService accepts. The
  // flatness is the largest distance, in plotter units, between a curve and its chords.
  var PLOTTER = 40, OVERCUT_MM = 2.5, FLATNESS = 1.2, CHUNK_SIZE = 256;
  var MAX_JOB_BYTES = 64 * 1048576, MAX_SNAPSHOT = 16 * 1048576, MAX_TRAVEL = 8000000;
  var MAX_POINTS = 1000000;
  var IDENTITY = [1, 0, 0, 1, 0, 0];
  // Control-point distance of a quarter ellipse drawn as one cubic.
  var KAPPA = 0.5522847498307936;
  // The tags a pattern keeps, with the attributes each may carry besides transform.
  var TAGS = {
    g: [], path: ['d'], polygon: ['points'], polyline: ['points'],
    rect: ['x', 'y', 'width', 'height', 'rx', 'ry'], circle: ['cx', 'cy', 'r'],
    ellipse: ['cx', 'cy', 'rx', 'ry'], line: ['x1', 'y1', 'x2', 'y2']
  };
  // Refused by name where they would be drawn.
  var NAMED = ['text', 'image', 'use', 'mask', 'filter', 'symbol', 'foreignObject', 'animate',
    'animateTransform', 'set'];
  // Never drawn: skipped with what they hold.
  var SKIPPED = ['title', 'desc', 'metadata', 'defs', 'style', 'clipPath', 'linearGradient',
    'radialGradient', 'pattern', 'marker'];
  // Presentation that hides, clips or moves what a file from the device draws.
  var HIDING = /(^|[\s;{])(transform|clip-path|mask|filter)\s*:|(^|[\s;{])display\s*:\s*none|(^|[\s;{])visibility\s*:\s*(hidden|collapse)/i;
  var CONTROL = /[\u0000-\u0008\u000B\u000C\u000E-\u001F\uFFFE\uFFFF]/;
  var NAME_START = /[A-Za-z_:\u00C0-\uFFFF]/, NAME_CHAR = /[A-Za-z0-9_:.\u00B7\u00C0-\uFFFF-]/;
  var NUMBER = /[+-]?(?:\d+\.?\d*|\.\d+)(?:[eE][+-]?\d+)?/g;
  var LENGTH = /^[+-]?(?:\d+\.?\d*|\.\d+)(?:[eE][+-]?\d+)?(?:px)?$/;
  var SIZE = /^([+-]?(?:\d+\.?\d*|\.\d+)(?:[eE][+-]?\d+)?)\s*([A-Za-z%]*)$/;
  var TRANSFORM = /\s*(matrix|translate|scale|rotate|skewX|skewY)\s*\(([^()]*)\)\s*,?/g;
  var COMMANDS = 'MmZzLlHhVvCcSsQqTtAa';
  var DIGITS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';

  function Failure(code, detail) {
    this.code = code;
    this.detail = detail;
  }

  function fail(code, detail) {
    throw new Failure(code, detail);
  }

  function failure(code, detail) {
    var reply = {ok: false, code: code};
    if (detail !== undefined) reply.detail = detail;
    return reply;
  }

  function has(object, key) {
    return Object.prototype.hasOwnProperty.call(object, key);
  }

  function json(text) {
    try {
      return typeof text === 'string' ? JSON.parse(text) : null;
    } catch (malformed) {
      return null;
    }
  }

  function round3(value) {
    var rounded = Math.round(value * 1000) / 1000;
    return rounded === 0 ? 0 : rounded;
  }

  // ---- XML: elements {name, attrs, children, text}; no DTD, so only the five named entities.

  function entities(raw) {
    if (raw.indexOf('&') < 0) return raw;
    return raw.replace(/&([^;&]*)(;?)/g, function (all, name, end) {
      var named = {lt: '<', gt: '>', amp: '&', quot: '"', apos: "'"}, code;
      if (!end) fail(INVALID, 'xml');
      if (has(named, name)) return named[name];
      if (/^#[0-9]+$/.test(name)) code = parseInt(name.substring(1), 10);
      else if (/^#x[0-9A-Fa-f]+$/.test(name)) code = parseInt(name.substring(2), 16);
      else fail(INVALID, 'xml');
      if (code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF)) fail(INVALID, 'xml');
      if (code < 0x10000 && CONTROL.test(String.fromCharCode(code))) fail(INVALID, 'control-char');
      if (code < 0x10000) return String.fromCharCode(code);
      code -= 0x10000;
      return String.fromCharCode(0xD800 + (code >> 10), 0xDC00 + (code & 0x3FF));
    });
  }

  function parseXml(s) {
    if (s.length > MAX_CHARS) fail(INVALID, 'too-large');
    if (CONTROL.test(s)) fail(INVALID, 'control-char');
    var i = s.charCodeAt(0) === 0xFEFF ? 1 : 0, n = s.length, stack = [], root = null, count = 0;
    function name() {
      var start = i;
      if (i >= n) fail(INVALID, 'truncated');
      if (!NAME_START.test(s.charAt(i))) fail(INVALID, 'xml');
      while (++i < n && NAME_CHAR.test(s.charAt(i))) ;
      return s.substring(start, i);
    }
    function space() {
      var start = i;
      while (i < n && ' \t\r\n'.indexOf(s.charAt(i)) >= 0) i++;
      return i > start;
    }
    function until(end) {
      var at = s.indexOf(end, i);
      if (at < 0) fail(INVALID, 'truncated');
      var text = s.substring(i, at);
      i = at + end.length;
      return text;
    }
    function expect(c) {
      if (i >= n) fail(INVALID, 'truncated');
      if (s.charAt(i++) !== c) fail(INVALID, 'xml');
    }
    while (i < n) {
      var open = s.indexOf('<', i), top = stack[stack.length - 1];
      var text = s.substring(i, open < 0 ? n : open);
      if (top) top.text += entities(text);
      else if (/\S/.test(text)) fail(INVALID, root ? 'trailing-data' : 'xml');
      if (open < 0) break;
      i = open;
      if (s.substr(i, 4) === '<!--') {
        i += 4;
        until('-->');
      } else if (s.substr(i, 2) === '<?') {
        i += 2;
        until('?>');
      } else if (s.substr(i, 9) === '<![CDATA[') {
        if (!top) fail(INVALID, root ? 'trailing-data' : 'xml');
        i += 9;
        top.text += until(']]>');
      } else if (s.substr(i, 9).toUpperCase() === '<!DOCTYPE') {
        fail(INVALID, 'doctype');
      } else if (s.charAt(i + 1) === '!') {
        fail(INVALID, 'xml');
      } else if (s.charAt(i + 1) === '/') {
        i += 2;
        var closing = name();
        space();
        expect('>');
        if (!top || top.name !== closing) fail(INVALID, 'xml');
        stack.pop();
      } else {
        i++;
        if (root && !top) fail(INVALID, 'trailing-data');
        var element = {name: name(), attrs: Object.create(null), children: [], text: ''};
        if (++count > MAX_ELEMENTS) fail(INVALID, 'too-many-elements');
        if (stack.length > MAX_DEPTH) fail(INVALID, 'too-deep');
        while (true) {
          var spaced = space();
          if (i >= n) fail(INVALID, 'truncated');
          if (s.charAt(i) === '>' || s.charAt(i) === '/') break;
          if (!spaced) fail(INVALID, 'xml');
          var key = name();
          space();
          expect('=');
          space();
          var quote = s.charAt(i);
          expect(quote === "'" ? "'" : '"');
          var value = until(quote);
          if (value.indexOf('<') >= 0 || key in element.attrs) fail(INVALID, 'xml');
          element.attrs[key] = entities(value.replace(/[\t\n\r]/g, ' '));
        }
        if (top) top.children.push(element);
        else root = element;
        if (s.charAt(i) === '/') {
          i++;
          expect('>');
        } else {
          i++;
          stack.push(element);
        }
      }
    }
    if (stack.length) fail(INVALID, 'truncated');
    if (!root) fail(INVALID, /\S/.test(s) ? 'xml' : 'empty');
    return root;
  }

  // ---- Numbers, transforms and paths

  function Reader(text, detail) {
    this.text = text;
    this.at = 0;
    this.detail = detail;
  }

  // Skips separators; true while text remains.
  Reader.prototype.more = function () {
    while (this.at < this.text.length && ' \t\r\n,'.indexOf(this.text.charAt(this.at)) >= 0) this.at++;
    return this.at < this.text.length;
  };

  Reader.prototype.number = function () {
    if (!this.more()) fail(INVALID, this.detail);
    NUMBER.lastIndex = this.at;
    var match = NUMBER.exec(this.text);
    if (!match || match.index !== this.at) fail(INVALID, this.detail);
    this.at = NUMBER.lastIndex;
    var value = parseFloat(match[0]);
    if (!isFinite(value)) fail(INVALID, this.detail);
    return value;
  };

  Reader.prototype.flag = function () {
    if (!this.more()) fail(INVALID, this.detail);
    var c = this.text.charAt(this.at++);
    if (c !== '0' && c !== '1') fail(INVALID, this.detail);
    return c === '1';
  };

  function numbers(text, detail) {
    var reader = new Reader(text, detail), list = [];
    while (reader.more()) list.push(reader.number());
    return list;
  }

  // The matrix applying n first, then m; [a, b, c, d, e, f] maps x, y to ax+cy+e, bx+dy+f.
  function multiply(m, n) {
    return [m[0] * n[0] + m[2] * n[1], m[1] * n[0] + m[3] * n[1],
      m[0] * n[2] + m[2] * n[3], m[1] * n[2] + m[3] * n[3],
      m[0] * n[4] + m[2] * n[5] + m[4], m[1] * n[4] + m[3] * n[5] + m[5]];
  }

  function transform(text) {
    var m = IDENTITY, at = 0, match;
    text = text.trim();
    while (at < text.length) {
      TRANSFORM.lastIndex = at;
      match = TRANSFORM.exec(text);
      if (!match || match.index !== at) fail(INVALID, 'transform');
      at = TRANSFORM.lastIndex;
      var v = numbers(match[2], 'transform'), n = v.length, kind = match[1], t = null;
      var radians = v[0] * Math.PI / 180, cos = Math.cos(radians), sin = Math.sin(radians);
      if (kind === 'matrix' && n === 6) t = v;
      if (kind === 'translate' && (n === 1 || n === 2)) t = [1, 0, 0, 1, v[0], n === 2 ? v[1] : 0];
      if (kind === 'scale' && (n === 1 || n === 2)) t = [v[0], 0, 0, n === 2 ? v[1] : v[0], 0, 0];
      if (kind === 'rotate' && n === 1) t = [cos, sin, -sin, cos, 0, 0];
      if (kind === 'rotate' && n === 3) {
        t = [cos, sin, -sin, cos, v[1] - cos * v[1] + sin * v[2], v[2] - sin * v[1] - cos * v[2]];
      }
      if (kind === 'skewX' && n === 1) t = [1, 0, Math.tan(radians), 1, 0, 0];
      if (kind === 'skewY' && n === 1) t = [1, Math.tan(radians), 0, 1, 0, 0];
      if (!t) fail(INVALID, 'transform');
      m = multiply(m, t);
    }
    return m;
  }

  // Collects subpaths {closed, start:[x, y], segments} with every point mapped through m; a
  // segment is [x, y] for a line or [x1, y1, x2, y2, x, y] for a cubic.
  function Pen(m) {
    this.m = m;
    this.paths = [];
    this.current = null;
    this.x = this.y = this.startX = this.startY = 0;
  }

  Pen.prototype.map = function (x, y) {
    var m = this.m;
    return [m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]];
  };

  Pen.prototype.move = function (x, y) {
    this.current = {closed: false, start: this.map(x, y), segments: []};
    this.paths.push(this.current);
    this.x = this.startX = x;
    this.y = this.startY = y;
  };

  // The subpath to draw on: after a close, drawing goes on from its start in a new one.
  Pen.prototype.open = function () {
    if (!this.current || this.current.closed) this.move(this.x, this.y);
    return this.current;
  };

  Pen.prototype.line = function (x, y) {
    this.open().segments.push(this.map(x, y));
    this.x = x;
    this.y = y;
  };

  Pen.prototype.curve = function (x1, y1, x2, y2, x, y) {
    var a = this.map(x1, y1), b = this.map(x2, y2), c = this.map(x, y);
    this.open().segments.push([a[0], a[1], b[0], b[1], c[0], c[1]]);
    this.x = x;
    this.y = y;
  };

  Pen.prototype.close = function () {
    if (!this.current || this.current.closed) return;
    this.current.closed = true;
    this.x = this.startX;
    this.y = this.startY;
  };

  function quadratic(pen, x0, y0, qx, qy, x, y) {
    pen.curve(x0 + 2 / 3 * (qx - x0), y0 + 2 / 3 * (qy - y0), x + 2 / 3 * (qx - x), y + 2 / 3 * (qy - y), x, y);
  }

  // An elliptical arc as cubics of at most a quarter turn each (SVG 1.1, F.6.5 and F.6.6).
  function arc(pen, x0, y0, rx, ry, degrees, large, sweep, x, y) {
    if (x0 === x && y0 === y) return;
    rx = Math.abs(rx);
    ry = Math.abs(ry);
    if (!rx || !ry) {
      pen.line(x, y);
      return;
    }
    var phi = degrees * Math.PI / 180, cos = Math.cos(phi), sin = Math.sin(phi);
    var hx = (x0 - x) / 2, hy = (y0 - y) / 2, px = cos * hx + sin * hy, py = -sin * hx + cos * hy;
    var grow = px * px / (rx * rx) + py * py / (ry * ry);
    if (grow > 1) {
      rx *= Math.sqrt(grow);
      ry *= Math.sqrt(grow);
    }
    var rxx = rx * rx, ryy = ry * ry, den = rxx * py * py + ryy * px * px;
    var root = Math.sqrt(Math.max(0, (rxx * ryy - den) / den)) * (large === sweep ? -1 : 1);
    var qx = root * rx * py / ry, qy = -root * ry * px / rx;
    var cx = cos * qx - sin * qy + (x0 + x) / 2, cy = sin * qx + cos * qy + (y0 + y) / 2;
    var start = Math.atan2((py - qy) / ry, (px - qx) / rx);
    var turn = Math.atan2((-py - qy) / ry, (-px - qx) / rx) - start;
    if (sweep && turn < 0) turn += 2 * Math.PI;
    if (!sweep && turn > 0) turn -= 2 * Math.PI;
    var count = Math.max(1, Math.ceil(Math.abs(turn) / (Math.PI / 2) - 1e-9));
    var step = turn / count, k = 4 / 3 * Math.tan(step / 4);
    function point(u, v) {
      return [cx + rx * u * cos - ry * v * sin, cy + rx * u * sin + ry * v * cos];
    }
    for (var i = 0; i < count; i++) {
      var a = start + i * step, b = a + step, ca = Math.cos(a), sa = Math.sin(a);
      var cb = Math.cos(b), sb = Math.sin(b);
      var p1 = point(ca - k * sa, sa + k * ca), p2 = point(cb + k * sb, sb - k * cb);
      var p3 = i === count - 1 ? [x, y] : point(cb, sb);
      pen.curve(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
    }
  }

  function path(d, pen) {
    var r = new Reader(d, 'd'), command = '', previous = '';
    var x = 0, y = 0, controlX = 0, controlY = 0, x1, y1, x2, y2;
    while (r.more()) {
      var c = d.charAt(r.at);
      if (COMMANDS.indexOf(c) >= 0) {
        command = c;
        r.at++;
      } else if (command === '' || command === 'Z' || command === 'z') {
        fail(INVALID, 'd');
      } else if (command === 'M' || command === 'm') {
        command = command === 'M' ? 'L' : 'l';
      }
      var kind = command.toUpperCase(), ox = command === kind ? 0 : x, oy = command === kind ? 0 : y;
      if (previous === '' && kind !== 'M') fail(INVALID, 'd');
      if (kind === 'M') {
        x = ox + r.number();
        y = oy + r.number();
        pen.move(x, y);
      } else if (kind === 'Z') {
        pen.close();
        x = pen.x;
        y = pen.y;
      } else if (kind === 'L' || kind === 'H' || kind === 'V') {
        if (kind !== 'V') x = ox + r.number();
        if (kind !== 'H') y = oy + r.number();
        pen.line(x, y);
      } else if (kind === 'C' || kind === 'S') {
        var reflect = kind === 'S' && (previous === 'C' || previous === 'S');
        x1 = kind === 'C' ? ox + r.number() : reflect ? 2 * x - controlX : x;
        y1 = kind === 'C' ? oy + r.number() : reflect ? 2 * y - controlY : y;
        controlX = ox + r.number();
        controlY = oy + r.number();
        x2 = ox + r.number();
        y2 = oy + r.number();
        pen.curve(x1, y1, controlX, controlY, x2, y2);
        x = x2;
        y = y2;
      } else if (kind === 'Q' || kind === 'T') {
        var mirror = kind === 'T' && (previous === 'Q' || previous === 'T');
        controlX = kind === 'Q' ? ox + r.number() : mirror ? 2 * x - controlX : x;
        controlY = kind === 'Q' ? oy + r.number() : mirror ? 2 * y - controlY : y;
        x2 = ox + r.number();
        y2 = oy + r.number();
        quadratic(pen, x, y, controlX, controlY, x2, y2);
        x = x2;
        y = y2;
      } else {
        var rx = r.number(), ry = r.number(), angle = r.number(), large = r.flag(), sweep = r.flag();
        x2 = ox + r.number();
        y2 = oy + r.number();
        arc(pen, x, y, rx, ry, angle, large, sweep, x2, y2);
        x = x2;
        y = y2;
      }
      previous = kind;
    }
  }

  // ---- Shapes

  function length(attrs, key, positive) {
    if (!has(attrs, key)) return 0;
    var text = attrs[key].trim(), value = parseFloat(text);
    if (!LENGTH.test(text) || !isFinite(value) || (positive && value < 0)) fail(INVALID, key);
    return value;
  }

  function radius(attrs, key) {
    return has(attrs, key) && attrs[key].trim() !== 'auto' ? length(attrs, key, true) : null;
  }

  function ellipse(pen, cx, cy, rx, ry) {
    var kx = KAPPA * rx, ky = KAPPA * ry;
    pen.move(cx + rx, cy);
    pen.curve(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
    pen.curve(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
    pen.curve(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
    pen.curve(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
    pen.close();
  }

  function rect(pen, a) {
    var x = length(a, 'x'), y = length(a, 'y'), w = length(a, 'width', true);
    var h = length(a, 'height', true), rx = radius(a, 'rx'), ry = radius(a, 'ry');
    if (rx === null) rx = ry === null ? 0 : ry;
    if (ry === null) ry = rx;
    if (!(w > 0 && h > 0)) return;
    rx = Math.min(rx, w / 2);
    ry = Math.min(ry, h / 2);
    var r = x + w, b = y + h, kx = KAPPA * rx, ky = KAPPA * ry;
    if (!(rx > 0 && ry > 0)) {
      pen.move(x, y);
      pen.line(r, y);
      pen.line(r, b);
      pen.line(x, b);
      pen.close();
      return;
    }
    pen.move(x + rx, y);
    pen.line(r - rx, y);
    pen.curve(r - rx + kx, y, r, y + ry - ky, r, y + ry);
    pen.line(r, b - ry);
    pen.curve(r, b - ry + ky, r - rx + kx, b, r - rx, b);
    pen.line(x + rx, b);
    pen.curve(x + rx - kx, b, x, b - ry + ky, x, b - ry);
    pen.line(x, y + ry);
    pen.curve(x, y + ry - ky, x + rx - kx, y, x + rx, y);
    pen.close();
  }

  // The subpaths that a shape draws, mapped through m; an empty list when it draws nothing.
  function shape(tag, a, m) {
    var pen = new Pen(m);
    if (tag === 'path' && has(a, 'd')) path(a.d, pen);
    if (tag === 'polygon' || tag === 'polyline') {
      var list = has(a, 'points') ? numbers(a.points, 'points') : [];
      if (list.length % 2) fail(INVALID, 'points');
      for (var i = 0; i < list.length; i += 2) {
        if (i) pen.line(list[i], list[i + 1]);
        else pen.move(list[i], list[i + 1]);
      }
      if (tag === 'polygon') pen.close();
    }
    if (tag === 'line') {
      pen.move(length(a, 'x1'), length(a, 'y1'));
      pen.line(length(a, 'x2'), length(a, 'y2'));
    }
    if (tag === 'circle' || tag === 'ellipse') {
      var rx = length(a, tag === 'circle' ? 'r' : 'rx', true);
      var ry = tag === 'circle' ? rx : length(a, 'ry', true);
      if (rx > 0 && ry > 0) ellipse(pen, length(a, 'cx'), length(a, 'cy'), rx, ry);
    }
    if (tag === 'rect') rect(pen, a);
    return pen.paths.filter(function (drawn) { return drawn.segments.length > 0; });
  }

  // Every leaf of the node tree as {paths}, transforms applied and then m.
  function walk(nodes, m, shapes) {
    shapes = shapes || [];
    nodes.forEach(function (node) {
      var inner = has(node.attrs, 'transform') ? multiply(m, transform(node.attrs.transform)) : m;
      if (node.tag === 'g') walk(node.children, inner, shapes);
      else shapes.push({paths: shape(node.tag, node.attrs, inner)});
    });
    return shapes;
  }

  // ---- Patterns

  function presentation(a) {
    return (has(a, 'style') && HIDING.test(a.style)) || (a.display || '').trim() === 'none'
        || /^\s*(hidden|collapse)\s*$/.test(a.visibility || '')
        || ['clip-path', 'mask', 'filter'].some(function (key) {
          return has(a, key) && a[key].trim() !== 'none';
        });
  }

  function build(element, depth, found) {
    var nodes = [];
    element.children.forEach(function (child) {
      var tag = child.name, a = child.attrs;
      // Elements of another vocabulary (an editor's own data) are not drawn.
      if (tag.indexOf(':') >= 0) return;
      if (depth === 1 && tag === 'metadata' && a.id === POSITIONS_ID) {
        found.lists.push(child.text);
        return;
      }
      if (tag === 'style' && found.local && HIDING.test(child.text)) fail(UNSUPPORTED, 'local-presentation');
      if (SKIPPED.indexOf(tag) >= 0) return;
      if (NAMED.indexOf(tag) >= 0) fail(UNSUPPORTED, tag);
      if (!has(TAGS, tag)) fail(UNSUPPORTED, 'unsupported-element');
      if (found.local && presentation(a)) fail(UNSUPPORTED, 'local-presentation');
      var node = {tag: tag, attrs: {}, children: []};
      TAGS[tag].concat('transform').forEach(function (key) {
        if (has(a, key)) node.attrs[key] = a[key];
      });
      if (has(a, 'data-position-id')) {
        node.positionId = a['data-position-id'];
        found.ids.push(node.positionId);
      }
      // What a shape holds (a title, an animation) is checked, then dropped.
      var inner = build(child, depth + 1, found);
      if (tag === 'g') node.children = inner;
      nodes.push(node);
    });
    return nodes;
  }

  function text(value, min, max) {
    return typeof value === 'string' && value.length >= min && value.length <= max;
  }

  function validPositions(list) {
    var seen = {};
    return Array.isArray(list) && list.length <= MAX_POSITIONS && list.every(function (p) {
      var ok = p !== null && typeof p === 'object' && !Array.isArray(p)
          && Object.keys(p).every(function (key) { return ['id', 'note', 'noteEn', 'color'].indexOf(key) >= 0; })
          && text(p.id, 1, 128) && text(p.note, 0, 4096) && text(p.noteEn, 0, 4096)
          && (!has(p, 'color') || (text(p.color, 7, 7) && /^#[0-9a-fA-F]{6}$/.test(p.color)))
          && !has(seen, '#' + p.id);
      if (ok) seen['#' + p.id] = true;
      return ok;
    });
  }

  function positionList(found) {
    var list = null, known = {};
    if (found.lists.length > 1) fail(INVALID, 'custom-positions');
    if (found.lists.length) {
      list = json(found.lists[0]);
      if (!validPositions(list)) fail(INVALID, 'custom-positions');
      list.forEach(function (p) { known['#' + p.id] = true; });
    }
    found.ids.forEach(function (id) {
      if (!text(id, 1, 128) || !has(known, '#' + id)) fail(INVALID, 'position-id');
    });
    return list;
  }

  // A root width or height in mm; null when absent (or, in a stored pattern, of a relative unit).
  function size(a, key, local) {
    if (!has(a, key) || a[key].trim() === 'auto') return null;
    var match = SIZE.exec(a[key].trim()), unit = match ? match[2].toLowerCase() : '';
    if (match && !has(UNITS, unit)) {
      if (local) fail(UNSUPPORTED, 'local-units');
      return null;
    }
    var value = match ? parseFloat(match[1]) * UNITS[unit] : NaN;
    if (!(value > 0) || !isFinite(value)) fail(INVALID, local ? 'local-viewport' : key);
    return value;
  }

  // The root's viewport in mm and the matrix from user units to mm (SVG 1.1, 7.8).
  function viewport(a, local) {
    var bad = local ? 'local-viewport' : 'root';
    var box = has(a, 'viewBox') ? numbers(a.viewBox, bad) : null;
    if (box && (box.length !== 4 || !(box[2] > 0) || !(box[3] > 0))) fail(INVALID, bad);
    var width = size(a, 'width', local), height = size(a, 'height', local);
    if (box && width === null && height === null) {
      width = box[2] * PX;
      height = box[3] * PX;
    } else if (box && width === null) {
      width = height * box[2] / box[3];
    } else if (box && height === null) {
      height = width * box[3] / box[2];
    }
    if (local && (width === null || height === null)) fail(UNSUPPORTED, 'local-units');
    if (!box) return {matrix: [PX, 0, 0, PX, 0, 0], width: width, height: height};
    var fit = /^(?:defer\s+)?(none|x(Min|Mid|Max)Y(Min|Mid|Max))(?:\s+(meet|slice))?$/
        .exec(has(a, 'preserveAspectRatio') ? a.preserveAspectRatio.trim() : 'xMidYMid');
    if (!fit) fail(INVALID, bad);
    var sx = width / box[2], sy = height / box[3], place = {Min: 0, Mid: 0.5, Max: 1};
    if (fit[1] === 'none') return {matrix: [sx, 0, 0, sy, -box[0] * sx, -box[1] * sy], width: width, height: height};
    var s = fit[4] === 'slice' ? Math.max(sx, sy) : Math.min(sx, sy);
    return {matrix: [s, 0, 0, s, place[fit[2]] * (width - box[2] * s) - box[0] * s,
      place[fit[3]] * (height - box[3] * s) - box[1] * s], width: width, height: height};
  }

  function localChecks(shapes) {
    var segments = 0;
    shapes.forEach(function (drawn) {
      if (!drawn.paths.length) fail(INVALID, 'local-empty-shape');
      drawn.paths.forEach(function (p) {
        segments += p.segments.length;
        if (segments > MAX_SEGMENTS) fail(INVALID, 'local-geometry-limit');
        p.segments.concat([p.start]).forEach(function (segment) {
          segment.forEach(function (v) {
            if (!(Math.abs(v) <= MAX_MM)) fail(INVALID, 'local-precision');
          });
        });
      });
    });
  }

  // Reads an SVG document; local adds the checks of a file from the device and maps its shapes
  // to mm, otherwise they stay in user units.
  function read(svg, local) {
    if (typeof svg !== 'string') fail(INVALID, 'xml');
    var root = parseXml(svg), a = root.attrs;
    if (root.name !== 'svg' || (has(a, 'xmlns') && a.xmlns !== SVG_NS)) fail(INVALID, 'root');
    if (has(a, 'transform')) fail(UNSUPPORTED, 'svg-transform');
    if (local && presentation(a)) fail(UNSUPPORTED, 'local-presentation');
    var found = {local: local, lists: [], ids: []};
    var nodes = build(root, 1, found), view = viewport(a, local), positions = positionList(found);
    var shapes = walk(nodes, local ? view.matrix : IDENTITY);
    if (!shapes.length) fail(INVALID, 'empty');
    if (local) localChecks(shapes);
    var overflow = (a.overflow || '').trim();
    if (has(a, 'style')) overflow = (/(?:^|[\s;])overflow\s*:\s*([a-z]+)/i.exec(a.style) || [0, overflow])[1];
    return {nodes: nodes, view: view, positions: positions, shapes: shapes,
      overflowVisible: overflow === 'visible' || overflow === 'auto'};
  }

  function parseLocal(svg) {
    var doc = read(svg, true), view = doc.view;
    var pattern = {nodes: doc.nodes, userToMm: view.matrix,
      viewportMm: {width: view.width, height: view.height}, overflowVisible: doc.overflowVisible};
    if (doc.positions) pattern.positions = doc.positions;
    return {ok: true, pattern: pattern};
  }

  function parsePattern(svg) {
    var doc = read(svg, false), m = doc.view.matrix;
    if (m[1] !== 0 || m[2] !== 0 || Math.abs(m[0] - m[3]) > 1e-12 * m[0]) fail(INVALID, 'root');
    var pattern = {units: {mmPerUnit: m[0]}, nodes: doc.nodes};
    if (doc.positions) pattern.positions = doc.positions;
    return {ok: true, pattern: pattern};
  }

  // ---- Thumbnail

  function extend(box, x, y) {
    box[0] = Math.min(box[0], x);
    box[1] = Math.min(box[1], y);
    box[2] = Math.max(box[2], x);
    box[3] = Math.max(box[3], y);
  }

  // Widens box by a cubic's turning points, where one coordinate's derivative is zero.
  function cubicBox(box, x0, y0, s) {
    [0, 1].forEach(function (axis) {
      var p0 = axis ? y0 : x0, p1 = s[axis], p2 = s[2 + axis], p3 = s[4 + axis];
      var a = p3 - 3 * p2 + 3 * p1 - p0, b = 2 * (p2 - 2 * p1 + p0), c = p1 - p0, roots = [];
      if (Math.abs(a) < 1e-12) {
        if (b) roots.push(-c / b);
      } else if (b * b - 4 * a * c >= 0) {
        roots.push((-b + Math.sqrt(b * b - 4 * a * c)) / (2 * a), (-b - Math.sqrt(b * b - 4 * a * c)) / (2 * a));
      }
      roots.forEach(function (t) {
        if (t > 0 && t < 1) extend(box, cubic(x0, s[0], s[2], s[4], t), cubic(y0, s[1], s[3], s[5], t));
      });
    });
  }

  function cubic(p0, p1, p2, p3, t) {
    var u = 1 - t;
    return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
  }

  function thumbnail(svg) {
    var words = [], box = [Infinity, Infinity, -Infinity, -Infinity];
    read(svg, false).shapes.forEach(function (drawn) {
      drawn.paths.forEach(function (p) {
        var x = p.start[0], y = p.start[1];
        words.push('M', round3(x), round3(y));
        extend(box, x, y);
        p.segments.forEach(function (s) {
          words.push(s.length === 2 ? 'L' : 'C');
          s.forEach(function (v) { words.push(round3(v)); });
          if (s.length === 6) cubicBox(box, x, y, s);
          x = s[s.length - 2];
          y = s[s.length - 1];
          extend(box, x, y);
        });
        if (p.closed) words.push('Z');
      });
    });
    if (!words.length) fail(INVALID, 'empty');
    var left = Math.floor(box[0] * 1000) / 1000, top = Math.floor(box[1] * 1000) / 1000;
    var width = round3(Math.ceil(box[2] * 1000) / 1000 - left);
    var height = round3(Math.ceil(box[3] * 1000) / 1000 - top);
    // A flat drawing still gets a view box of some size.
    if (!(width > 0)) {
      left -= 0.5;
      width = 1;
    }
    if (!(height > 0)) {
      top -= 0.5;
      height = 1;
    }
    return {pathData: words.join(' '), viewBox: [round3(left), round3(top), width, height]};
  }

  // ---- Sa* cutter job

  // DomainService.nodes' rules for a tree that comes back from the page.
  function checkNodes(nodes, depth, count) {
    if (!Array.isArray(nodes)) fail('INVALID_REQUEST');
    nodes.forEach(function (node) {
      if (depth > MAX_DEPTH || ++count[0] > MAX_ELEMENTS || node === null || typeof node !== 'object'
          || !has(TAGS, node.tag) || node.attrs === null || typeof node.attrs !== 'object'
          || !Array.isArray(node.children) || (node.tag !== 'g' && node.children.length)
          || (has(node, 'positionId') && !text(node.positionId, 1, 128))) fail('INVALID_REQUEST');
      Object.keys(node).forEach(function (key) {
        if (['tag', 'attrs', 'children', 'positionId'].indexOf(key) < 0) fail('INVALID_REQUEST');
      });
      Object.keys(node.attrs).forEach(function (key) {
        var value = node.attrs[key];
        if ((key !== 'transform' && TAGS[node.tag].indexOf(key) < 0) || typeof value !== 'string'
            || /[<>]/.test(value)) fail('INVALID_REQUEST');
      });
      checkNodes(node.children, depth + 1, count);
    });
  }

  // A subpath as a polyline [x0, y0, x1, y1, ...]; a closed one ends where it starts.
  function flatten(p, tolerance, total) {
    var line = [p.start[0], p.start[1]];
    p.segments.forEach(function (s) {
      var x0 = line[line.length - 2], y0 = line[line.length - 1];
      if (s.length === 2) {
        line.push(s[0], s[1]);
        return;
      }
      // n chords keep within tolerance of the curve: the error is at most 3/4 of its largest
      // second difference divided by n squared.
      var ax = x0 - 2 * s[0] + s[2], ay = y0 - 2 * s[1] + s[3], bx = s[0] - 2 * s[2] + s[4];
      var by = s[1] - 2 * s[3] + s[5];
      var bend = Math.sqrt(Math.max(ax * ax + ay * ay, bx * bx + by * by));
      var n = Math.max(1, Math.ceil(Math.sqrt(0.75 * bend / tolerance)));
      if ((total[0] += n) > MAX_POINTS) fail('GEOMETRY_LIMIT');
      for (var i = 1; i <= n; i++) {
        line.push(cubic(x0, s[0], s[2], s[4], i / n), cubic(y0, s[1], s[3], s[5], i / n));
      }
    });
    if ((total[0] += p.segments.length) > MAX_POINTS) fail('GEOMETRY_LIMIT');
    if (p.closed && (line[0] !== line[line.length - 2] || line[1] !== line[line.length - 1])) line.push(line[0], line[1]);
    return line;
  }

  // Goes on along a closed polyline from its start for distance more, so the cut meets itself.
  function overcut(line, distance) {
    var end = line.length, left = distance;
    for (var i = 2; i < end && left > 0; i += 2) {
      var dx = line[i] - line[i - 2], dy = line[i + 1] - line[i - 1], d = Math.sqrt(dx * dx + dy * dy);
      if (d >= left) {
        line.push(line[i - 2] + dx * left / d, line[i - 1] + dy * left / d);
        left = 0;
      } else {
        line.push(line[i], line[i + 1]);
        left -= d;
      }
    }
  }

  function utf8(value) {
    var bytes = [];
    for (var i = 0; i < value.length; i++) {
      var c = value.charCodeAt(i);
      if ((c & 0xFC00) === 0xD800 && (value.charCodeAt(i + 1) & 0xFC00) === 0xDC00) {
        c = 0x10000 + (c - 0xD800 << 10) + (value.charCodeAt(++i) - 0xDC00);
      } else if ((c & 0xF800) === 0xD800) {
        c = 0xFFFD;
      }
      if (c < 0x80) bytes.push(c);
      else if (c < 0x800) bytes.push(0xC0 | c >> 6, 0x80 | c & 63);
      else if (c < 0x10000) bytes.push(0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63);
      else bytes.push(0xF0 | c >> 18, 0x80 | c >> 12 & 63, 0x80 | c >> 6 & 63, 0x80 | c & 63);
    }
    return bytes;
  }

  function base64(bytes) {
    var out = [];
    for (var i = 0; i < bytes.length; i += 3) {
      var rest = bytes.length - i, n = bytes[i] << 16 | (rest > 1 ? bytes[i + 1] << 8 : 0) | (rest > 2 ? bytes[i + 2] : 0);
      out.push(DIGITS.charAt(n >> 18 & 63) + DIGITS.charAt(n >> 12 & 63)
          + (rest > 1 ? DIGITS.charAt(n >> 6 & 63) : '=') + (rest > 2 ? DIGITS.charAt(n & 63) : '='));
    }
    return out.join('');
  }

  function escape(value) {
    return value.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
  }

  function write(node, outer, out) {
    var a = node.attrs, tag = '<' + node.tag;
    Object.keys(a).forEach(function (key) {
      if (key !== 'transform') tag += ' ' + key + '="' + escape(a[key]) + '"';
    });
    var placed = outer ? outer + (has(a, 'transform') ? ' ' + a.transform : '') : a.transform;
    if (placed !== undefined) tag += ' transform="' + escape(placed) + '"';
    if (has(node, 'positionId')) tag += ' data-position-id="' + escape(node.positionId) + '"';
    if (!node.children.length) {
      out.push(tag + '/>');
      return;
    }
    out.push(tag + '>');
    node.children.forEach(function (child) { write(child, null, out); });
    out.push('</' + node.tag + '>');
  }

  // The geometry as an SVG in mm that parsePattern reads back (mmPerUnit 1): the map to mm goes
  // in front of each top-level transform.
  function snapshot(geometry, toMm, width, height) {
    var out = ['<svg xmlns="' + SVG_NS + '" width="' + width + 'mm" height="' + height
        + 'mm" viewBox="0 0 ' + width + ' ' + height + '">'];
    if (geometry.positions) {
      out.push('<metadata id="' + POSITIONS_ID + '">' + escape(JSON.stringify(geometry.positions)) + '</metadata>');
    }
    geometry.nodes.forEach(function (node) { write(node, 'matrix(' + toMm.join(' ') + ')', out); });
    out.push('</svg>');
    return out.join('');
  }

  function previewLine(pen, units) {
    var points = [];
    for (var i = 0; i < units.length; i += 2) points.push({x: units[i] / PLOTTER, y: units[i + 1] / PLOTTER});
    return {pen: pen, points: points, frameIndex: 1};
  }

  // The job in HPGL at 40 units per mm: the pattern's y runs along the film (the feed, HPGL's
  // first axis) and its x across it (the head's lateral travel, the second axis), as nesting lays
  // parts across the usable width and along the film. Each cut is PU to its start, then PD through
  // its points; closed cuts go on for the overcut. The job ends with the pen up at the end of the
  // film span, on the lateral origin. Preview and bounds are in the pattern's x and y, in mm.
  function prepareSa(payload) {
    var request = json(payload), geometry = request && request.geometry, toMm = null, shapes;
    if (!request || !text(request.name, 1, 512) || !request.name.trim() || !geometry
        || typeof geometry !== 'object') return failure('INVALID_REQUEST');
    var matrix = geometry.userToMm, units = geometry.units;
    if (Array.isArray(matrix) && matrix.length === 6 && matrix.every(function (v) { return typeof v === 'number' && isFinite(v); })) {
      toMm = matrix;
    } else if (units && typeof units.mmPerUnit === 'number' && isFinite(units.mmPerUnit) && units.mmPerUnit > 0) {
      toMm = [units.mmPerUnit, 0, 0, units.mmPerUnit, 0, 0];
    }
    try {
      if (!toMm || (has(geometry, 'positions') && !validPositions(geometry.positions))) fail('INVALID_REQUEST');
      checkNodes(geometry.nodes, 1, [0]);
      shapes = walk(geometry.nodes, multiply([PLOTTER, 0, 0, PLOTTER, 0, 0], toMm));
    } catch (e) {
      if (e instanceof Failure) return failure('INVALID_REQUEST');
      throw e;
    }
    var cuts = [], total = [0], box = [Infinity, Infinity, -Infinity, -Infinity];
    shapes.forEach(function (drawn) {
      drawn.paths.forEach(function (p) {
        var line = flatten(p, FLATNESS, total), cut = [];
        if (p.closed) overcut(line, OVERCUT_MM * PLOTTER);
        for (var i = 0; i < line.length; i += 2) {
          var x = Math.round(line[i]) || 0, y = Math.round(line[i + 1]) || 0;
          if (cut.length && x === cut[cut.length - 2] && y === cut[cut.length - 1]) continue;
          cut.push(x, y);
          extend(box, x, y);
        }
        if (cut.length >= 4) cuts.push(cut);
      });
    });
    if (!cuts.length) return failure('EMPTY_GEOMETRY');
    if (box[0] < 0 || box[1] < 0) return failure('OUTSIDE_FILM');
    if (box[2] > MAX_TRAVEL || box[3] > MAX_TRAVEL) return failure('GEOMETRY_LIMIT');
    var hpgl = ['IN;'], preview = [], x = 0, y = 0, cutLength = 0, span = Math.max(1, box[3]);
    cuts.forEach(function (cut) {
      var moves = [];
      if (cut[0] !== x || cut[1] !== y) preview.push(previewLine('up', [x, y, cut[0], cut[1]]));
      preview.push(previewLine('down', cut));
      for (var i = 0; i < cut.length; i += 2) {
        moves.push(cut[i + 1] + ',' + cut[i]);
        if (i) cutLength += Math.sqrt(Math.pow(cut[i] - cut[i - 2], 2) + Math.pow(cut[i + 1] - cut[i - 1], 2));
      }
      hpgl.push('PU' + moves[0] + ';PD' + moves.slice(1).join(',') + ';');
      x = cut[cut.length - 2];
      y = cut[cut.length - 1];
    });
    if (x !== 0 || y !== span) preview.push(previewLine('up', [x, y, 0, span]));
    hpgl.push('PU' + span + ',0;');
    var job = hpgl.join(''), spanMm = span / PLOTTER;
    var svg = snapshot(geometry, toMm, Math.max(1, box[2]) / PLOTTER, spanMm);
    var stored = 'SUPRNST001' + base64(utf8(svg));
    if (job.length > MAX_JOB_BYTES || stored.length > MAX_SNAPSHOT) return failure('TOO_LARGE');
    return {
      ok: true,
      summary: {
        name: request.name, profileKey: 'sa-star', profileName: 'Sa*', frameCount: 1,
        totalBytes: job.length, estimatedFilmM2: spanMm * (box[2] / PLOTTER) / 1e6,
        preview: preview,
        bounds: {minX: box[0] / PLOTTER, minY: box[1] / PLOTTER, maxX: box[2] / PLOTTER, maxY: box[3] / PLOTTER},
        cutLengthMm: round3(cutLength / PLOTTER), filmSpanMm: spanMm,
        options: {
          segmented: false, frameLengthMm: null, overlapMm: 0, feedExtentMm: spanMm,
          deliveryMode: 'whole', range: {startFrame: 1, endFrame: 1}, endPosition: 'end',
          endExtraMm: 0,
          effectiveMachine: {overcutMm: OVERCUT_MM, toolOffsetMm: 0, precut: false,
            flatness: FLATNESS, chunkSize: CHUNK_SIZE, chunkDelayMs: 0, serial: null},
          frameByteTotals: [job.length]
        }
      },
      payloadBase64: base64(utf8(job)),
      snapshotPdb: stored,
      travelEnvelope: {minLateralUnits: box[0], maxLateralUnits: box[2]}
    };
  }

  // ---- Nesting

  function range(value, min, max, exclusive) {
    return typeof value === 'number' && isFinite(value) && (exclusive ? value > min : value >= min) && value <= max;
  }

  // The six options that ApiTransport sends to the nesting server, in the ranges it accepts, once
  // the SVG reads as a pattern.
  function prepareNesting(payload) {
    var r = json(payload), keys = ['svg', 'rotation', 'spacingMm', 'timeSeconds', 'filmLengthMm',
      'filmWidthMm', 'usableWidthMm'];
    if (r === null || typeof r !== 'object' || !text(r.svg, 1, Infinity)
        || Object.keys(r).some(function (key) { return keys.indexOf(key) < 0; })) return failure('INVALID_REQUEST');
    if (r.svg.length > MAX_CHARS) return failure('TOO_LARGE');
    if (['none', 'ortho', 'any'].indexOf(r.rotation) < 0 || !range(r.spacingMm, 0, 100, false)
        || !range(r.timeSeconds, 1, 1800, false) || r.timeSeconds % 1 !== 0
        || !range(r.filmLengthMm, 0, 1000000, true) || !range(r.filmWidthMm, 0, 1000000, true)
        || !range(r.usableWidthMm, 0, 1000000, true) || r.usableWidthMm > r.filmWidthMm) {
      return failure('INVALID_REQUEST');
    }
    read(r.svg, false);
    return {ok: true, options: {rotation: r.rotation, spacingMm: r.spacingMm, timeSeconds: r.timeSeconds,
      filmLengthMm: r.filmLengthMm, filmWidthMm: r.filmWidthMm, usableWidthMm: r.usableWidthMm}};
  }

  var OPS = {parseLocal: parseLocal, parsePattern: parsePattern, thumbnail: thumbnail,
    prepareSa: prepareSa, prepareNesting: prepareNesting};

  function convert(op, payload) {
    if (typeof op !== 'string' || !has(OPS, op)) return failure('INVALID_REQUEST');
    try {
      return OPS[op](payload);
    } catch (e) {
      if (e instanceof Failure) return failure(e.code, e.detail);
      throw e;
    }
  }

  return {convert: convert};
})();

// The page's side of the bridge: the port that comes with "procut.processor", ChunkChannel frames
// on it, and one reply a request.
(function () {
  'use strict';
  var FRAME = 8192, port = null, pending = '';

  function send(message) {
    var at = 0;
    do {
      var end = Math.min(message.length, at + FRAME - 1);
      port.postMessage((end === message.length ? '.' : '+') + message.substring(at, end));
      at = end;
    } while (at < message.length);
  }

  function receive(frame) {
    var marker = typeof frame === 'string' && frame.length <= FRAME ? frame.charAt(0) : '';
    if (marker !== '+' && marker !== '.') {
      pending = '';
      return;
    }
    pending += frame.substring(1);
    if (marker === '+') return;
    var request, reply;
    try {
      request = JSON.parse(pending);
    } catch (malformed) {
      request = null;
    }
    pending = '';
    if (request === null || typeof request !== 'object') return;
    try {
      reply = {id: request.id, value: geometryProcessor.convert(request.op, request.payload)};
    } catch (e) {
      reply = {id: request.id, error: 'processor-failed'};
    }
    send(JSON.stringify(reply));
  }

  window.addEventListener('message', function (event) {
    if (port || event.data !== 'procut.processor' || !event.ports || event.ports.length !== 1) return;
    port = event.ports[0];
    port.onmessage = function (message) { receive(message.data); };
  });
})();
