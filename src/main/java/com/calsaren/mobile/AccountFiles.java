/*
 * Reads and writes the app's JSON settings and workspace files under the no-backup files
 * directory, and reports failures as JSON result objects with a code. call validates the request
 * and picks the target path: either the single device settings file or a per-account file whose
 * name comes from a hash of the storage key. It then reads that file through inspect or replaces
 * it through save. Both paths run the text through JsonSyntax, which checks syntax and length in
 * one streaming pass. All calls share one static lock, so reads and the temporary-file steps in
 * save do not interleave within the process.
 */
package com.calsaren.mobile;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** File jobs for device settings and per-account settings and workspace files. */
public final class AccountFiles {
    /**
     * Limits are counted in UTF-16 chars, not bytes; this one is 268,435,456 chars.
     */
    static final int MAX_WORKSPACE_LENGTH = 256 * 1024 * 1024;

    private static final int MAX_SETTINGS_LENGTH = 1024 * 1024;
    /**
     * Sized in chars; used both for the chunked writes in save and for the JsonSyntax read buffer.
     */
    private static final int BUFFER = 16 * 1024;
    /**
     * Static, so every AccountFiles instance in the process waits on the same lock, and two saves
     * to one path cannot race on its ".tmp" file.
     */
    private static final Object FILE_IO = new Object();
    /**
     * Exactly 64 lowercase hex digits; uppercase digits or any other length make account() report
     * NOT_SIGNED_IN.
     */
    private static final Pattern STORAGE_KEY = Pattern.compile("[0-9a-f]{64}");

    private final Path root;

    public AccountFiles(Context context) {
        /* Files here stay out of Android backup. */
        root = context.getNoBackupFilesDir().toPath();
    }

    /**
     * Returns {"ok":true,...} on success or {"ok":false,"code":...} on failure. A Rejected carries
     * its own code, malformed UTF-8 becomes INVALID_REQUEST, and I/O failures become IO_ERROR,
     * with a "reason" only for workspace saves.
     */
    public JSONObject call(String operation, Object request, String key) {
        synchronized (FILE_IO) {
            // Computed before the try so the catch clause can still tell a workspace save apart.
            boolean workspaceWrite = "workspace.save".equals(operation);
            try {
                // Must come before the switch, because switching on a null String throws
                // NullPointerException.
                if (operation == null) return failure("INVALID_REQUEST");
                switch (operation) {
                    case "settings.loadDevice":
                        return read(device(), MAX_SETTINGS_LENGTH);
                    case "settings.save": {
                        if (!(request instanceof JSONObject)) return failure("INVALID_REQUEST");
                        JSONObject body = (JSONObject) request;
                        Object scope = body.opt("scope");
                        if (!"device".equals(scope) && !"account".equals(scope)) return failure("INVALID_REQUEST");
                        // The text is checked before the target is resolved. For example, an empty
                        // "json" with no key reports INVALID_REQUEST rather than NOT_SIGNED_IN.
                        String json = saveText(body.opt("json"), MAX_SETTINGS_LENGTH);
                        Path target = "device".equals(scope) ? device() : account("settings", "account", key);
                        return save(target, json, MAX_SETTINGS_LENGTH);
                    }
                    case "settings.loadAccount": return read(account("settings", "account", key), MAX_SETTINGS_LENGTH);
                    case "workspace.load": return read(account("workspaces", "workspace", key), MAX_WORKSPACE_LENGTH);
                    case "workspace.save":
                        return save(account("workspaces", "workspace", key), saveText(request, MAX_WORKSPACE_LENGTH), MAX_WORKSPACE_LENGTH);
                    default:
                        return failure("INVALID_REQUEST");
                }
            } catch (Rejected rejected) {
                return failure(rejected.code);
            } catch (CharacterCodingException error) {
                // Raised by the strict UTF-8 decoder in inspect when a stored file holds malformed
                // bytes.
                return failure("INVALID_REQUEST");
            } catch (IOException | ErrnoException | SecurityException | OutOfMemoryError error) {
                // ErrnoException comes from the Os calls in save; an OutOfMemoryError while
                // handling large text is also reported as an I/O failure instead of escaping.
                return workspaceWrite ? workspaceIo(error) : failure("IO_ERROR");
            }
        }
    }

    private Path device() {
        return root.resolve("settings").resolve("device.json");
    }

    /**
     * Yields root/<directory>/<prefix>-<32 hex digits>.json, for example
     * root/workspaces/workspace-<32 hex>.json. The same key always maps to the same file.
     */
    private Path account(String directory, String prefix, String key) throws Rejected {
        if (key == null || !STORAGE_KEY.matcher(key).matches()) throw new Rejected("NOT_SIGNED_IN");
        try {
            /* Storage keys are secrets. Only a one-way name may enter the file system. */
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(prefix).append('-');
            // Only the first 16 of the 32 digest bytes are used, each as high nibble then low
            // nibble, so a byte 0x3c contributes "3c".
            for (int i = 0; i < 16; i += 1) {
                name.append(Character.forDigit((digest[i] >>> 4) & 0x0f, 16));
                name.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            return root.resolve(directory).resolve(name.append(".json").toString());
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this is treated as impossible.
            throw new AssertionError(error);
        }
    }

    /**
     * A non-string or empty value is INVALID_REQUEST. Text longer than the limit in chars is
     * TOO_LARGE, checked before any JSON parsing.
     */
    private static String saveText(Object raw, int limit) throws Rejected {
        if (!(raw instanceof String) || ((String) raw).isEmpty()) throw new Rejected("INVALID_REQUEST");
        String text = (String) raw;
        if (text.length() > limit) throw new Rejected("TOO_LARGE");
        return text;
    }

    /**
     * With NOFOLLOW_LINKS a symbolic link reports its own attributes, so a link is neither a
     * directory nor a regular file.
     */
    private static BasicFileAttributes attributes(Path path) throws IOException {
        return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * The text is returned exactly as read, so the caller gets the stored JSON unparsed.
     */
    private static JSONObject read(Path path, int limit) throws IOException {
        StringBuilder json = new StringBuilder();
        boolean present = inspect(path, limit, json);
        /* A missing file reads as JSON null. */
        return put(success(), "json", present ? json.toString() : JSONObject.NULL);
    }

    /**
     * Checks the file without following symbolic links and validates its JSON,
     * capping its length while reading. Returns false when the file is missing.
     */
    private static boolean inspect(Path path, int limit, StringBuilder sink) throws IOException {
        BasicFileAttributes metadata;
        try {
            // A missing parent throws NoSuchFileException and counts as a missing file. A parent
            // that is a file or a link throws NotDirectoryException, which a workspace save maps
            // to PATH_UNAVAILABLE.
            if (!attributes(path.getParent()).isDirectory()) throw new NotDirectoryException("");
            metadata = attributes(path);
        } catch (NoSuchFileException missing) {
            return false;
        }
        // Links, directories and special files are refused the same way as a bad parent.
        if (!metadata.isRegularFile()) throw new NotDirectoryException("");
        /* UTF-8 needs at most three bytes per UTF-16 unit. */
        if (metadata.size() > limit * 3L) throw new Rejected("TOO_LARGE");
        // For the 1,048,576-char settings limit, the size check above allows up to 3,145,728
        // bytes. JsonSyntax then enforces the char count exactly while decoding.
        try (Reader raw = new InputStreamReader(
                Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS),
                StandardCharsets.UTF_8.newDecoder())) {
            new JsonSyntax(raw, limit, sink).check();
        }
        return true;
    }

    /**
     * Steps in order: check the new text, check the current target, create directories, write and
     * force a temporary file, rename it over the target, then sync the directories. It returns
     * success only after all of them.
     */
    private static JSONObject save(Path path, String json, int limit)
            throws IOException, ErrnoException {
        /* Validate before the atomic replacement. */
        new JsonSyntax(new StringReader(json), limit, null).check();
        // A missing target is fine. An existing one that is not a regular file, or holds invalid
        // or oversized JSON, fails the save before anything is written.
        inspect(path, limit, null);
        Path directory = path.getParent();
        Files.createDirectories(directory);
        // Kept in the same directory so the rename below stays on one file system.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        // A leftover from an interrupted save would make CREATE_NEW fail.
        Files.deleteIfExists(temporary);
        try {
            try (Writer writer = Files.newBufferedWriter(
                    temporary, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS)) {
                // Writes at most BUFFER chars per call; 40,000 chars go out as 16,384, 16,384 and
                // 7,232.
                for (int offset = 0; offset < json.length(); offset += BUFFER) {
                    writer.write(json, offset, Math.min(BUFFER, json.length() - offset));
                }
            }
            /* The temporary file reaches storage before it replaces the old one. */
            try (FileChannel channel = FileChannel.open(
                    temporary, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                // force(true) also flushes file metadata, not just content.
                channel.force(true);
            }
            JSONObject done = success();
            // rename(2) replaces an existing target in one step, so readers see either the old
            // file or the new one.
            Os.rename(temporary.toString(), path.toString());
            /*
             * The rename is only durable once both affected directory entries reach
             * storage.
             */
            syncDirectory(directory);
            // For a workspace this is root; its entry for the workspaces directory may be new
            // after createDirectories.
            syncDirectory(directory.getParent());
            return done;
        } finally {
            // After a successful rename the temporary name no longer exists, so this only removes
            // leftovers from a failed save.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                /* A failed cleanup must not hide the original result. */
            }
        }
    }

    /** Flushes a directory to storage, refusing anything that is not a directory. */
    private static void syncDirectory(Path directory) throws ErrnoException {
        // O_NOFOLLOW makes the open fail if the last path component is a symbolic link.
        FileDescriptor descriptor = Os.open(
                directory.toString(), OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
        try {
            // O_RDONLY also opens regular files, so the type is checked on the open descriptor.
            if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                throw new ErrnoException("fsync", OsConstants.ENOTDIR);
            }
            Os.fsync(descriptor);
        } finally {
            // Runs even when fstat or fsync throws, so the descriptor is not leaked.
            Os.close(descriptor);
        }
    }

    /**
     * The exception type sets a first reason, and an errno found in the cause chain can replace
     * it. For example, an ErrnoException with ENOSPC gives DISK_FULL, and an AccessDeniedException
     * with no errno gives LOCKED_OR_DENIED.
     */
    private static JSONObject workspaceIo(Throwable error) {
        String reason = "UNKNOWN";
        if (error instanceof AccessDeniedException || error instanceof SecurityException) reason = "LOCKED_OR_DENIED";
        if (error instanceof NotDirectoryException || error instanceof NoSuchFileException) reason = "PATH_UNAVAILABLE";
        /* The first errno in the cause chain refines the reason. */
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof ErrnoException) {
                int code = ((ErrnoException) current).errno;
                if (code == OsConstants.ENOSPC || code == OsConstants.EDQUOT)
                    reason = "DISK_FULL";
                if (code == OsConstants.EACCES || code == OsConstants.EPERM
                        || code == OsConstants.EROFS || code == OsConstants.EBUSY)
                    reason = "LOCKED_OR_DENIED";
                if (code == OsConstants.ENOENT || code == OsConstants.ENOTDIR
                        || code == OsConstants.EISDIR)
                    reason = "PATH_UNAVAILABLE";
                // Only the first ErrnoException is consulted; an errno outside these lists keeps
                // the type-based reason.
                break;
            }
        }
        return put(failure("IO_ERROR"), "reason", reason);
    }

    private static JSONObject success() {
        // Every result carries "ok"; failures add "code", and workspace I/O failures also add
        // "reason".
        return put(new JSONObject(), "ok", true);
    }

    private static JSONObject failure(String code) {
        return put(put(new JSONObject(), "ok", false), "code", code);
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException error) {
            // The names and values used here are always valid for JSONObject, so a JSONException
            // is treated as impossible.
            throw new AssertionError(error);
        }
    }

    /**
     * Extends IOException so it passes through the IOException throws clauses. call catches it
     * first, ahead of the generic I/O handler.
     */
    private static final class Rejected extends IOException {
        final String code;

        Rejected(String code) {
            this.code = code;
        }
    }

    /** Single-pass JSON syntax check with a fixed-size reader buffer. */
    private static final class JsonSyntax {
        /**
         * One state per open container. FIRST allows an immediate close, KEY and VALUE require
         * another member after a comma, and TAIL expects a comma or the close.
         */
        private static final byte OBJECT_FIRST = 1;
        private static final byte OBJECT_KEY = 2;
        private static final byte OBJECT_TAIL = 3;
        private static final byte ARRAY_FIRST = 4;
        private static final byte ARRAY_VALUE = 5;
        private static final byte ARRAY_TAIL = 6;

        private final Reader reader;
        private final int limit;
        /* Receives the text read so far, when not null. */
        private final StringBuilder copy;
        private final char[] buffer = new char[BUFFER];
        /**
         * Grows by doubling; nesting depth is limited only by the char limit.
         */
        private byte[] stack = new byte[32];
        private int depth;
        /**
         * Count of valid chars in buffer. It stays -1 once the reader reports end of input, which
         * peek treats as final.
         */
        private int end;
        private int pos;
        /**
         * Total chars read over all refills, compared against limit.
         */
        private int length;

        JsonSyntax(Reader reader, int limit, StringBuilder copy) {
            this.reader = reader;
            this.limit = limit;
            this.copy = copy;
        }

        /**
         * The top level must be an object. For {"a":[1]} the steps are: push OBJECT_FIRST, read
         * key "a", push ARRAY_FIRST, read 1, close the array from ARRAY_TAIL, then close the
         * object from OBJECT_TAIL, leaving depth 0.
         */
        void check() throws IOException {
            space();
            expect('{');
            push(OBJECT_FIRST);
            while (depth > 0) {
                space();
                int top = depth - 1;
                int next = peek();
                switch (stack[top]) {
                    case OBJECT_FIRST:
                    case OBJECT_KEY:
                        if (next == '}' && stack[top] == OBJECT_FIRST) {
                            pos++;
                            depth--;
                            break;
                        }
                        string();
                        space();
                        expect(':');
                        space();
                        // The state is set before value(), because value may push a child frame.
                        // When that child closes, this frame already expects a comma or a brace.
                        stack[top] = OBJECT_TAIL;
                        value();
                        break;
                    case OBJECT_TAIL:
                    case ARRAY_TAIL: {
                        boolean object = stack[top] == OBJECT_TAIL;
                        if (next == (object ? '}' : ']')) {
                            pos++;
                            depth--;
                        } else {
                            expect(',');
                            stack[top] = object ? OBJECT_KEY : ARRAY_VALUE;
                        }
                        break;
                    }
                    case ARRAY_FIRST:
                    case ARRAY_VALUE:
                        if (next == ']' && stack[top] == ARRAY_FIRST) {
                            pos++;
                            depth--;
                        } else {
                            stack[top] = ARRAY_TAIL;
                            value();
                        }
                        break;
                    default:
                        throw new AssertionError();
                }
            }
            space();
            // Anything but whitespace after the closing brace is refused, as in "{} {}".
            if (peek() != -1) throw invalid();
        }

        private void value() throws IOException {
            switch (peek()) {
                case '{':
                    pos++;
                    push(OBJECT_FIRST);
                    break;
                case '[':
                    pos++;
                    push(ARRAY_FIRST);
                    break;
                case '"':
                    string();
                    break;
                case 't':
                    literal("true");
                    break;
                case 'f':
                    literal("false");
                    break;
                case 'n':
                    literal("null");
                    break;
                default:
                    number();
            }
        }

        private void push(byte state) {
            if (depth == stack.length) stack = Arrays.copyOf(stack, depth * 2);
            stack[depth++] = state;
        }

        private void string() throws IOException {
            expect('"');
            for (;;) {
                int value = peek();
                // End of input peeks as -1, which is below 0x20, so an unterminated string is
                // refused too.
                if (value < 0x20) throw invalid();
                pos++;
                if (value == '"') return;
                if (value != '\\') continue;
                int escaped = peek();
                pos++;
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                    case 'b':
                    case 'f':
                    case 'n':
                    case 'r':
                    case 't':
                        break;
                    case 'u':
                        for (int i = 0; i < 4; i++) {
                            int hex = peek();
                            if (!digit(hex) && (hex < 'a' || hex > 'f')
                                    && (hex < 'A' || hex > 'F')) throw invalid();
                            pos++;
                        }
                        break;
                    default:
                        throw invalid();
                }
            }
        }

        private void literal(String literal) throws IOException {
            for (int i = 0; i < literal.length(); i++) expect(literal.charAt(i));
        }

        private void number() throws IOException {
            /* JSON forbids a plus sign and forbids leading zeros before more digits. */
            if (peek() == '-') pos++;
            // For "01" only the 0 is consumed; the caller then meets '1' where it expects a comma
            // or close, and rejects it.
            if (peek() == '0') {
                pos++;
            } else {
                digits();
            }
            if (peek() == '.') {
                pos++;
                digits();
            }
            // In "-0.5e+3" the steps take '-', '0', then ".5", then 'e', '+', "3".
            int marker = peek();
            if (marker == 'e' || marker == 'E') {
                pos++;
                int sign = peek();
                if (sign == '+' || sign == '-') pos++;
                digits();
            }
        }

        private void digits() throws IOException {
            if (!digit(peek())) throw invalid();
            do {
                pos++;
            } while (digit(peek()));
        }

        private void space() throws IOException {
            for (;;) {
                int value = peek();
                if (value != ' ' && value != '\t' && value != '\r' && value != '\n') return;
                pos++;
            }
        }

        private void expect(char expected) throws IOException {
            if (peek() != expected) throw invalid();
            pos++;
        }

        private int peek() throws IOException {
            if (pos >= end) {
                // Once end of input is seen, the reader is not read again.
                if (end == -1) return -1;
                end = reader.read(buffer);
                if (end == -1) return -1;
                pos = 0;
                length += end;
                // Checked per chunk, so the read fails during the chunk that first pushes the
                // total past limit.
                if (length > limit) throw new Rejected("TOO_LARGE");
                // Appended only after the limit check, so the copy never holds more than limit
                // chars.
                if (copy != null) copy.append(buffer, 0, end);
            }
            return buffer[pos];
        }

        private static Rejected invalid() {
            return new Rejected("INVALID_REQUEST");
        }

        private static boolean digit(int value) {
            return value >= '0' && value <= '9';
        }
    }
}
