/*
 * Fetches release metadata and the APK from one fixed HTTPS origin, and checks both before
 * anything is kept on disk. latest() reads a size-capped JSON body through connect() and hands it
 * to parse(), which returns a Release only when the keys, types, version, file name, size and both
 * hex digests all agree. download() then streams the APK named by that Release into a ".part" file
 * while hashing it, and renames it onto the destination only when the length and SHA-256 match.
 * Every request goes through the injected Open, so other connection sources can be supplied.
 */
package com.calsaren.mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateFeed {
    static final String ORIGIN = "https://updates.example";
    static final String LATEST = "/android/latest.json";
    /**
     * Upper bound of 512 MiB on a release's declared size, enforced in parse.
     */
    static final long MAX_APK = 512L * 1024L * 1024L;

    /**
     * Metadata body cap of 64 KiB, checked against Content-Length and again while reading.
     */
    private static final int MAX_METADATA = 64 * 1024;
    /**
     * Only plain major.minor.patch with no leading zeros, so "1.02.3" and "1.2.3-beta" are both
     * rejected.
     */
    private static final Pattern STABLE = Pattern.compile("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)");
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Must stay sorted, because parse compares it with Arrays.equals against the sorted key set.
     */
    private static final String[] KEYS = {
            "certSha256", "file", "sha256", "size", "version", "versionCode"
    };
    /**
     * The cast holds because the URL is always built from the https ORIGIN.
     */
    private static final Open SYSTEM = url -> (HttpURLConnection) url.openConnection();

    interface Open {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Immutable output of parse; versionCode here is the value derived from version.
     */
    static final class Release {
        final String version;
        final long versionCode;
        final String file;
        final long size;
        final String sha256;
        final String certSha256;

        Release(String version, long versionCode, String file, long size,
                String sha256, String certSha256) {
            this.version = version;
            this.versionCode = versionCode;
            this.file = file;
            this.size = size;
            this.sha256 = sha256;
            this.certSha256 = certSha256;
        }
    }

    private final Open opener;
    private final int metadataMillis;
    private final int apkMillis;

    UpdateFeed(String origin) {
        this(origin, SYSTEM, 15000, 60000);
    }

    UpdateFeed(String origin, Open opener, int metadataMillis, int apkMillis) {
        // Only the compiled-in origin is accepted, and it is never stored, since connect always
        // builds URLs from ORIGIN.
        if (!ORIGIN.equals(origin)) throw new IllegalArgumentException("Unconfigured origin");
        this.opener = opener;
        this.metadataMillis = metadataMillis;
        this.apkMillis = apkMillis;
    }

    static long versionCode(String version) {
        Matcher match = version == null ? null : STABLE.matcher(version);
        // The length test runs only after a successful match, so version is non-null there.
        if (match == null || !match.matches() || version.length() > 32) {
            throw new IllegalArgumentException("Unstable version");
        }
        long major = Long.parseLong(match.group(1));
        long minor = Long.parseLong(match.group(2));
        long patch = Long.parseLong(match.group(3));
        // Keeps the combined code below Integer.MAX_VALUE.
        if (major >= 2100 || minor >= 1000 || patch >= 1000) {
            throw new IllegalArgumentException("Version out of range");
        }
        // Example: "2.5.13" gives 2*1000000 + 5*1000 + 13 = 2005013; the range limits keep each
        // part in its own digit slot, so codes rise with versions.
        return major * 1000000L + minor * 1000L + patch;
    }

    static Release parse(String json) throws IOException {
        try {
            JSONObject object = new JSONObject(json);
            String[] keys = new String[object.length()];
            Iterator<String> stored = object.keys();
            // Copies the key names into an array so they can be sorted and compared as a set.
            for (int i = 0; i < keys.length && stored.hasNext(); i++) keys[i] = stored.next();
            // Sorting makes the check independent of key order; any missing, extra or renamed key
            // makes the comparison fail.
            Arrays.sort(keys);
            if (!Arrays.equals(keys, KEYS)) throw new IOException("Invalid release metadata");

            Object value = object.get("version");
            Object code = object.get("versionCode");
            Object file = object.get("file");
            Object bytes = object.get("size");
            Object digest = object.get("sha256");
            Object cert = object.get("certSha256");
            // Types are checked before the casts below, so wrong JSON types become the metadata
            // error.
            if (!(value instanceof String) || !(file instanceof String)
                    || !(digest instanceof String) || !(cert instanceof String)
                    || !integral(code) || !integral(bytes)) {
                throw new IOException("Invalid release metadata");
            }
            String version = (String) value;
            long expected = versionCode(version);
            long size = ((Number) bytes).longValue();
            // The file must be exactly "Pro-Cut-<version>.apk", e.g. "Pro-Cut-2.5.13.apk", and
            // both digests lower-case 64-digit hex.
            if (((Number) code).longValue() != expected || !("Pro-Cut-" + version + ".apk").equals(file)
                    || size <= 0 || size > MAX_APK || !HEX64.matcher((String) digest).matches()
                    || !HEX64.matcher((String) cert).matches()) {
                throw new IOException("Invalid release metadata");
            }
            return new Release(version, expected, (String) file, size, (String) digest, (String) cert);
        } catch (JSONException | RuntimeException exception) {
            throw new IOException("Invalid release metadata");
        }
    }

    /**
     * Accepts any finite whole-valued Number within DomainService.SAFE; 3.0 passes, 3.5 and NaN
     * fail.
     */
    private static boolean integral(Object value) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number)
                && Math.abs(number) <= DomainService.SAFE;
    }

    Release latest() throws IOException {
        HttpURLConnection connection = connect(LATEST, "application/json", metadataMillis);
        try {
            // Returns -1 when the length is unknown, so this early rejection only applies to a
            // declared length.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_METADATA) throw new IOException("Release metadata too large");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int count; (count = input.read(chunk)) != -1; ) {
                    // Checked before writing, so the buffer stays within the cap even when the
                    // server sent no length.
                    if (output.size() + count > MAX_METADATA) {
                        throw new IOException("Release metadata too large");
                    }
                    output.write(chunk, 0, count);
                }
            }
            // A declared length must match exactly; fewer bytes means the body ended early.
            if (declared >= 0 && output.size() != declared) {
                throw new IOException("Truncated release metadata");
            }
            return parse(output.toString("UTF-8"));
        } finally {
            // Runs on success and on every failure, including a parse error.
            connection.disconnect();
        }
    }

    void download(Release release, File destination, BooleanSupplier active) throws IOException {
        // Data goes to a sibling ".part" file so the destination only ever receives a verified
        // APK.
        File part = new File(destination.getPath() + ".part");
        HttpURLConnection connection = connect(
                "/android/" + release.file, "application/vnd.android.package-archive", apkMillis);
        try {
            long declared = connection.getContentLengthLong();
            // An unknown length (-1) is allowed here; the exact count is enforced after reading.
            if (declared >= 0 && declared != release.size) {
                throw new IOException("APK size differs from release metadata");
            }
            MessageDigest digest = sha256();
            long received = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] chunk = new byte[65536];
                for (int count; (count = input.read(chunk)) != -1; ) {
                    // Polled once per chunk, so a cancel takes effect within one 64 KiB read.
                    if (!active.getAsBoolean()) throw new InterruptedIOException("Update cancelled");
                    received += count;
                    // Stops as soon as the body exceeds the declared size, bounding disk use to
                    // release.size.
                    if (received > release.size) {
                        throw new IOException("APK size differs from release metadata");
                    }
                    digest.update(chunk, 0, count);
                    output.write(chunk, 0, count);
                }
                output.flush();
            }
            // A short body and a hash mismatch are both rejected; hex yields lower-case, matching
            // the HEX64 format.
            if (received != release.size || !hex(digest.digest()).equals(release.sha256)) {
                throw new IOException("APK digest differs from release metadata");
            }
            // An existing file is removed first so renameTo has a free target.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Could not replace the update file");
            }
            if (!part.renameTo(destination)) throw new IOException("Could not store the update file");
        } catch (Throwable failure) {
            part.delete();
            destination.delete();
            throw failure;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection connect(String path, String accept, int timeout) throws IOException {
        // Refuses to run while a process-wide CookieHandler is installed, so no stored cookies go
        // to the feed.
        if (CookieHandler.getDefault() != null) throw new IOException("Ambient cookie handler");
        HttpURLConnection connection = opener.open(new URL(ORIGIN + path));
        try {
            // A 3xx is not followed; it then fails the status check, keeping every request on
            // ORIGIN.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", accept);
            // Identity encoding makes Content-Length describe the same bytes that are counted and
            // hashed.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            // This call sends the request; only 200 is accepted.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected update feed status " + status);
            }
            return connection;
        } catch (IOException | RuntimeException failure) {
            connection.disconnect();
            throw failure;
        }
    }

    /**
     * SHA-256 is required on every Java platform, so the catch only wraps an unexpected provider
     * failure.
     */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder encoded = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // High nibble first: byte 0xAF (-81) gives (-81>>4)&15 = 10 and -81&15 = 15, so "af".
            encoded.append(Character.forDigit((value >> 4) & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
        }
        return encoded.toString();
    }
}
