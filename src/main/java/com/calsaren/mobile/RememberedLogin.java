/*
 * Keeps one remembered username and password, encrypted with AES-GCM under a key from the Android
 * keystore or from an injected KeySource. The file holds a 12-byte IV followed by the ciphertext
 * with its 16-byte tag, and the base URL is bound in as associated data. Writing takes two steps:
 * prepare fills and syncs a temporary file, then publish renames it over the target, or discard
 * deletes it. load returns null on any failure and deletes the file when its size, authentication
 * tag or JSON shows it is corrupt; clear deletes the file and any leftover temporaries.
 */
package com.calsaren.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps at most one encrypted credential file in Android's private storage. */
final class RememberedLogin {
  private static final String STORE = "AndroidKeyStore";
  private static final String ALIAS = "procut.remember.v1";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BYTES = 16;
  /**
   * Cap on the whole file, IV included, enforced both when writing and when reading.
   */
  private static final int MAX_BYTES = 16 * 1024;
  private final File target;
  /**
   * Binds the file to one base URL: decrypting under another URL fails tag verification, and load
   * then deletes the file.
   */
  private final byte[] aad;
  private final KeySource keys;

  interface KeySource {
    SecretKey key() throws GeneralSecurityException, IOException;
  }

  RememberedLogin(Context context, String baseUrl) {
    this(context.getNoBackupFilesDir(), baseUrl, RememberedLogin::androidKey);
  }

  RememberedLogin(File directory, String baseUrl, KeySource keySource) {
    // A null directory leaves target null: supported returns false, prepare throws, load returns
    // null and clear does nothing.
    target = directory == null ? null : new File(directory, "remembered-login.bin");
    aad = ("procut.remember.v1:" + baseUrl).getBytes(StandardCharsets.UTF_8);
    keys = keySource;
  }

  /**
   * The synchronized lock keeps two first-time callers from both generating a key under the alias.
   * A non-secret entry under the alias throws. Because randomized encryption is required, the
   * cipher chooses each IV and prepare reads it back.
   */
  private static synchronized SecretKey androidKey()
      throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance(STORE);
    store.load(null);
    Key existing = store.getKey(ALIAS, null);
    if (existing instanceof SecretKey) return (SecretKey) existing;
    if (existing != null) throw new KeyStoreException();
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, STORE);
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  /**
   * Beyond checking the directory, encrypts an empty input to show the key is usable now; any
   * exception means unsupported.
   */
  boolean supported() {
    if (target == null || !target.getParentFile().isDirectory()
        || !target.getParentFile().canWrite()) {
      return false;
    }
    try {
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, keys.key());
      cipher.doFinal(new byte[0]);
      return true;
    } catch (GeneralSecurityException | IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * Returns a temporary file that is not yet active; the caller must pass it to publish or
   * discard. The IV length is checked because load always reads exactly 12 bytes.
   */
  File prepare(String username, String password)
      throws GeneralSecurityException, IOException {
    if (target == null) throw new IOException("Private storage unavailable");
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, keys.key());
    cipher.updateAAD(aad);
    byte[] iv = cipher.getIV();
    if (iv == null || iv.length != IV_BYTES) {
      throw new GeneralSecurityException();
    }
    byte[] clear = ApiTransport.object(
        "username", username, "password", password).toString()
        .getBytes(StandardCharsets.UTF_8);
    byte[] encrypted;
    try {
      encrypted = cipher.doFinal(clear);
    } finally {
      Arrays.fill(clear, (byte) 0);
    }
    // Matches load's upper bound. For example, 16,373 bytes of ciphertext plus the 12-byte IV
    // makes 16,385, which is over 16,384 and refused.
    if (IV_BYTES + encrypted.length > MAX_BYTES) {
      throw new IOException("Credential limit");
    }
    File temporary = File.createTempFile(
        "remember-", ".part", target.getParentFile());
    try {
      try (FileOutputStream out = new FileOutputStream(temporary)) {
        out.write(iv);
        out.write(encrypted);
        // Synced before returning, so publish renames content already on disk.
        out.getFD().sync();
      }
      return temporary;
    } catch (IOException | RuntimeException e) {
      discard(temporary);
      throw e;
    }
  }

  void publish(File temporary) throws IOException {
    // With ATOMIC_MOVE, a reader sees either the old file or the complete new one.
    Files.move(temporary.toPath(), target.toPath(),
        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  static void discard(File temporary) {
    if (temporary != null) temporary.delete();
  }

  void clear() {
    // A delete failure must not disappear silently.
    try {
      if (target == null || Files.notExists(target.getParentFile().toPath())) {
        return;
      }
      Files.deleteIfExists(target.toPath());
      // Also sweep temporaries left behind by prepare.
      try (DirectoryStream<Path> temporaries = Files.newDirectoryStream(
          target.getParentFile().toPath(), "remember-*.part")) {
        for (Path temporary : temporaries) Files.deleteIfExists(temporary);
      }
    } catch (IOException | SecurityException e) {
      throw new IllegalStateException("Cannot forget saved login");
    }
  }

  JSONObject load() {
    if (target == null) return null;
    try (DataInputStream in = new DataInputStream(new FileInputStream(target))) {
      long length = target.length();
      // Under 28 bytes cannot hold the IV and tag. Out-of-range files are deleted; if that delete
      // throws, the RuntimeException catch below returns null.
      if (length < IV_BYTES + TAG_BYTES || length > MAX_BYTES) {
        clear();
        return null;
      }
      byte[] iv = new byte[IV_BYTES];
      // The cast cannot overflow, since length is at most MAX_BYTES here.
      byte[] encrypted = new byte[(int) length - IV_BYTES];
      in.readFully(iv);
      in.readFully(encrypted);
      // Extra bytes after the expected length return null without deleting the file.
      if (in.read() != -1) return null;
      Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.DECRYPT_MODE, keys.key(),
          new GCMParameterSpec(TAG_BYTES * 8, iv));
      cipher.updateAAD(aad);
      byte[] clear = cipher.doFinal(encrypted);
      try {
        return new JSONObject(new String(clear, StandardCharsets.UTF_8));
      } finally {
        Arrays.fill(clear, (byte) 0);
      }
    } catch (BadPaddingException | JSONException e) {
      clear();
      return null;
    } catch (IOException | GeneralSecurityException | RuntimeException e) {
      return null;
    }
  }
}
