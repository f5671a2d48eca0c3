/*
 * Describes a device's interfaces and endpoints as value types and decides whether they form the
 * one accepted layout, returning a Route of interface and endpoint indices. Face, Endpoint and
 * Route keep record-like equality, hashing and text through the two shared combine helpers. match
 * accepts a known vendor and product with one configuration and exactly one interface with id 0,
 * class 0x07, subclass 1 and protocol 1 or 2. That interface's endpoints must give one out
 * endpoint and at most one in endpoint, with addresses not shared by any other interface.
 */
package com.calsaren.mobile;

import com.android.tools.r8.RecordTag;

import java.util.List;
import java.util.Objects;

/// Pure model for the serial-adapter topologies used by this package.
final class SaUsbTopology {
    /**
     * Interface description as read from the platform; endpoints keeps platform order, which Route
     * indices refer to.
     */
    static final class Face extends RecordTag {
        private final int id;
        private final int alt;
        private final int cls; private final int sub; private final int protocol;
        /**
         * Compared with Objects.equals, so endpoint order matters for equality.
         */
        private final List<Endpoint> endpoints;

        Face(int id, int alt, int cls, int sub, int protocol, List<Endpoint> endpoints) {
            this.id = id; this.alt = alt;
            this.cls = cls; this.sub = sub; this.protocol = protocol;
            this.endpoints = endpoints;
        }

        @Override public String toString() {
            return combine(fieldValues(), Face.class, "id;alt;cls;sub;protocol;endpoints");
        }
        @Override public boolean equals(Object right) {
            return sameFields(right);
        }
        @Override public int hashCode() { return combine(fieldValues()); }

        public int id() { return id; }
        public int alt() { return alt; }
        public int cls() { return cls; }
        public int sub() { return sub; }
        public int protocol() { return protocol; }
        public List<Endpoint> endpoints() { return endpoints; }

        private boolean sameFields(Object right) {
            if (right instanceof Face) {
                Face face = (Face) right;
                return id == face.id && alt == face.alt && cls == face.cls && sub == face.sub
                        && protocol == face.protocol && Objects.equals(endpoints, face.endpoints);
            }
            return false;
        }

        private Object[] fieldValues() {
            return new Object[]{id, alt, cls, sub, protocol, endpoints};
        }
    }

    /**
     * Endpoint address and transfer type as the platform reports them.
     */
    static final class Endpoint extends RecordTag {
        private final int address; private final int type;
        Endpoint(int address, int type) { this.address = address; this.type = type; }
        /**
         * Example: Endpoint(129, 2) prints as Endpoint[address=129, type=2].
         */
        @Override public String toString() {
            return combine(fieldValues(), Endpoint.class, "address;type");
        }
        @Override public boolean equals(Object right) {
            return sameFields(right);
        }
        /**
         * Example: Endpoint(129, 2) hashes to (0 * 31 + 129) * 31 + 2 = 4001.
         */
        @Override public int hashCode() { return combine(fieldValues()); }
        public int address() { return address; }
        public int type() { return type; }

        private boolean sameFields(Object right) {
            if (right instanceof Endpoint) {
                Endpoint endpoint = (Endpoint) right;
                return address == endpoint.address && type == endpoint.type;
            }
            return false;
        }

        private Object[] fieldValues() {
            return new Object[]{address, type};
        }
    }

    /**
     * Positions into the face list and into that face's endpoint list; inIndex is -1 when the face
     * has no in endpoint.
     */
    static final class Route extends RecordTag {
        private final int faceIndex; private final int outIndex; private final int inIndex;
        Route(int faceIndex, int outIndex, int inIndex) {
            this.faceIndex = faceIndex;
            this.outIndex = outIndex; this.inIndex = inIndex;
        }
        @Override public String toString() {
            return combine(
                fieldValues(), Route.class, "faceIndex;outIndex;inIndex");
        }
        @Override public boolean equals(Object right) {
            return sameFields(right);
        }
        @Override public int hashCode() {
            return combine(fieldValues());
        }
        public int faceIndex() { return faceIndex; }
        public int outIndex() { return outIndex; }
        public int inIndex() { return inIndex; }

        private boolean sameFields(Object right) {
            if (right instanceof Route) {
                Route route = (Route) right;
                return faceIndex == route.faceIndex && outIndex == route.outIndex
                        && inIndex == route.inIndex;
            }
            return false;
        }

        private Object[] fieldValues() {
            return new Object[]{faceIndex, outIndex, inIndex};
        }
    }

    /* Record-style text: Type[name=value, ...] */
    private static String combine(Object[] values, Class<?> type, String names) {
        // Names are split on ';' and paired with values by position, so both must list the fields
        // in the same order and count.
        String[] fields = names.split(";");
        StringBuilder text = new StringBuilder(type.getSimpleName()).append('[');
        for (int index = 0; index < fields.length; index++) {
            if (index > 0) {
                text.append(", ");
            }
            text.append(fields[index]).append('=').append(values[index]);
        }
        return text.append(']').toString();
    }

    /* Record-style hash over all components in declaration order. */
    private static int combine(Object[] values) {
        int hash = 0;
        for (Object value : values) {
            // Objects.hashCode maps a null component to 0.
            hash = hash * 31 + Objects.hashCode(value);
        }
        return hash;
    }

    static Route match(
            int vendorId, int productId, int configurationCount, List<Face> faces) {
        // Repeats the gate that scan applies, so match gives the same answer on any input.
        if (!known(vendorId, productId) || configurationCount != 1) {
            return null;
        }

        Route route = null;
        for (int index = 0; index < faces.size(); index++) {
            var face = faces.get(index);
            // Faces with another id are ignored unless they carry class 0x07, which rejects the
            // whole device.
            if (face.id != 0) {
                if (face.cls == 0x07) {
                    return null;
                }
                continue;
            }
            // A second id-0 face, such as another alternate setting, or an id-0 face outside class
            // 0x07, subclass 1, protocol 1 or 2, rejects the device.
            if (route != null || face.alt != 0 || face.cls != 0x07 || face.sub != 1
                    || (face.protocol != 1 && face.protocol != 2)) {
                return null;
            }
            int out = -1;
            int in = -1;
            for (int slot = 0; slot < face.endpoints.size(); slot++) {
                var endpoint = face.endpoints.get(slot);
                // Each endpoint needs type 2 and an address with only the direction bit and a
                // nonzero number in the low four bits: 0x81 passes, while 0x80 and 0x10 fail.
                if (endpoint.type != 2 || (endpoint.address & ~0x8f) != 0
                        || (endpoint.address & 0x0f) == 0) {
                    return null;
                }
                // A clear direction bit means out; a second endpoint in the same direction rejects
                // the device.
                if ((endpoint.address & 0x80) == 0) {
                    if (out != -1) return null;
                    out = slot;
                } else {
                    if (in != -1) return null;
                    in = slot;
                }
            }
            // An in endpoint is optional but an out endpoint is required.
            if (out == -1) {
                return null;
            }
            route = new Route(index, out, in);
        }

        if (route == null) {
            return null;
        }

        // Any other face that shares an endpoint address with the selected face rejects the
        // device.
        var selected = faces.get(route.faceIndex());
        for (var face : faces) {
            if (face == selected) {
                continue;
            }
            for (var left : face.endpoints) {
                for (var right : selected.endpoints) {
                    if (left.address == right.address) {
                        return null;
                    }
                }
            }
        }
        return route;
    }

    static boolean known(int vendorId, int productId) {
        // Fixed allow list of three vendor and product pairs.
        return (vendorId == 0x0483 && (productId == 0x5710 || productId == 0x5750))
                || (vendorId == 0x05c8 && productId == 0x03cc);
    }
}
