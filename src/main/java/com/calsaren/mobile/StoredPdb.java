/*
 * Encodes and decodes PDB text in two string formats. Format 0 is a fixed prefix followed by
 * Base64 of the UTF-8 bytes. Format 1 is Base64 of a record holding a 32-byte header, a random
 * 16-byte IV and AES-CBC ciphertext under a built-in key. decode tolerates whitespace and loose
 * padding, returns null on bad records, and turns invalid UTF-8 into U+FFFD through its own
 * decoder.
 */
package com.calsaren.mobile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Standalone PDB string codec: plain Base64 with a prefix, or AES-CBC encrypted Base64. */
public final class StoredPdb {
    private static final String PREFIX = "SUPRNST001";
    private static final String KEY_HEX = "cd8ac18e4ac1fa3260e5f0e7ebef0b94a4372eb450dac4b6425bc8bed5d85101";
    private static final int HEADER = 32, IV = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private StoredPdb() {}

    public static String encodeType0(String plain) {
        return PREFIX + Base64.getEncoder().encodeToString(utf8(plain));
    }

    public static String encodeType1(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, 0);
        byte[] encrypted = cipher.doFinal(utf8(plain));
        // The 32 header bytes stay zero; decode skips them unread.
        byte[] record = new byte[HEADER + IV + encrypted.length];
        System.arraycopy(iv, 0, record, HEADER, IV);
        System.arraycopy(encrypted, 0, record, HEADER + IV, encrypted.length);
        return Base64.getEncoder().encodeToString(record);
    }

    private static Cipher cipher(int mode, byte[] ivBytes, int offset) throws GeneralSecurityException {
        byte[] key = new byte[32];
        // The key is rebuilt from its hex text on each call, two digits per byte.
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(KEY_HEX.substring(i * 2, i * 2 + 2), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes, offset, IV));
        return cipher;
    }

    /** Returns null for unsupported formats or malformed records. */
    public static String decode(int format, String pdb) {
        // Null input and inputs over 36 Mi characters give null; format 0 skips as many leading
        // characters as the prefix has.
        if ((format != 0 && format != 1) || pdb == null || pdb.length() > 36 * 1024 * 1024) return null;
        byte[] body = bodyBytes(pdb, format == 0 ? PREFIX.length() : 0);
        if (body == null) return null;
        byte[] plain = body;
        if (format == 1) {
            // A 96-byte record leaves 96 - 32 - 16 = 48 bytes, three AES blocks; zero or fewer, or
            // a count not divisible by 16, is rejected before decryption.
            int ciphertext = body.length - HEADER - IV;
            if (ciphertext <= 0 || ciphertext % IV != 0) return null;
            try {
                Cipher cipher = cipher(Cipher.DECRYPT_MODE, body, HEADER);
                plain = cipher.doFinal(body, HEADER + IV, ciphertext);
            } catch (GeneralSecurityException invalid) {
                return null;
            }
        }
        String decoded = utf8String(plain);
        // A leading byte-order mark is dropped.
        return decoded.startsWith("\ufeff") ? decoded.substring(1) : decoded;
    }

    /**
     * Skips jsSpace and allows at most two '=' characters, only at the end, rejecting any Base64
     * character after one. Padding is left out and the decoder takes the unpadded text, so 6 kept
     * characters give 4 bytes.
     */
    private static byte[] bodyBytes(String pdb, int start) {
        if (start >= pdb.length()) return null;
        StringBuilder base64 = new StringBuilder(pdb.length() - start);
        int padding = 0;
        for (int i = start; i < pdb.length(); i++) {
            char c = pdb.charAt(i);
            if (jsSpace(c)) continue;
            if (c == '=') {
                if (++padding > 2) return null;
                continue;
            }
            if (padding != 0 || !((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')) return null;
            base64.append(c);
        }
        int length = base64.length();
        if (length == 0) return null;
        // A single trailing character cannot form a byte, so it is dropped.
        if ((length & 3) == 1) base64.setLength(length - 1);
        return Base64.getDecoder().decode(base64.toString());
    }

    /**
     * Unpaired surrogates become EF BF BD, the UTF-8 form of U+FFFD, so encoding never fails.
     */
    static byte[] utf8(String value) {
        try {
            ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE).replaceWith(new byte[] {(byte)0xEF, (byte)0xBF, (byte)0xBD})
                .encode(CharBuffer.wrap(value));
            byte[] bytes = new byte[buffer.remaining()]; buffer.get(bytes); return bytes;
        } catch (CharacterCodingException error) { throw new AssertionError(error); }
    }

    /**
     * Rejects overlong forms, surrogates and values above U+10FFFF by narrowing the second byte's
     * range. A bad lead byte gives one U+FFFD; a truncated or broken sequence gives one U+FFFD,
     * and decoding resumes at the offending byte.
     */
    private static String utf8String(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length;) {
            int b = bytes[i++] & 255;
            if (b < 0x80) { out.append((char) b); continue; }
            if (b < 0xC2 || b > 0xF4) { out.append('\ufffd'); continue; }
            // The lead byte fixes the continuation count and payload bits: 0xE2 needs two and
            // contributes 0xE2 & 0x0F = 2, and with 0x82 and 0xAC this builds (2 << 6 | 2) << 6 |
            // 0x2C = 0x20AC.
            int continuation = b < 0xE0 ? 1 : b < 0xF0 ? 2 : 3, code = b & (127 >> (continuation + 1));
            // Only the first continuation byte is narrowed: E0 takes A0..BF, ED 80..9F, F0 90..BF,
            // F4 80..8F, and later bytes reset to 80..BF.
            int min = b == 0xE0 ? 0xA0 : b == 0xF0 ? 0x90 : 0x80, max = b == 0xED ? 0x9F : b == 0xF4 ? 0x8F : 0xBF;
            while (continuation-- > 0 && i < bytes.length) {
                int c = bytes[i] & 255; if (c < min || c > max) break;
                code = (code << 6) | (bytes[i++] & 63); min = 0x80; max = 0xBF;
            }
            // continuation reaches -1 only when every expected byte was consumed.
            out.appendCodePoint(continuation < 0 ? code : 0xFFFD);
        }
        return out.toString();
    }

    /**
     * Whitespace skipped in Base64 input: tab through carriage return, space, no-break space, the
     * listed Unicode spaces, line and paragraph separators, and the byte-order mark.
     */
    static boolean jsSpace(char c) {
        return (c >= '\t' && c <= '\r') || c == ' ' || c == '\u00a0' || c == '\u1680' || (c >= '\u2000' && c <= '\u200a') ||
            c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' || c == '\u3000' || c == '\ufeff';
    }
}
