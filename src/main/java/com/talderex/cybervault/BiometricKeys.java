/*
 * Seals a vault password under a strong-biometric AES-GCM key in the Android Keystore, keeping the
 * sealed bytes in the private "biometric" preferences under the same alias. Enrollment calls
 * enroll, authenticates the returned cipher, then calls remember; unlocking calls decrypt,
 * authenticates, then calls recover. The alias is fed in as associated data, so a record only
 * opens under the id it was sealed for.
 */
package com.talderex.cybervault;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class BiometricKeys {
  private final Context context;

  BiometricKeys(Context context) {
    this.context = context;
  }

  /**
   * The alias is a SHA-256 hash of bytes 8 up to 160 of the file, so it changes only when that
   * range changes; copyOfRange zero-pads a file shorter than 160 bytes and throws if it is shorter
   * than 8.
   */
  String id(byte[] file) throws Exception {
    byte[] stable = Arrays.copyOfRange(file, 8, 160);
    return "cv-" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(stable), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  private KeyStore store() throws Exception {
    KeyStore s = KeyStore.getInstance("AndroidKeyStore");
    s.load(null);
    return s;
  }

  boolean has(String id) {
    return context.getSharedPreferences("biometric", Context.MODE_PRIVATE).contains(id);
  }

  Cipher enroll(String id) throws Exception {
    // Clearing the old record and key first means a re-enrollment never leaves a record sealed
    // under a key that no longer exists.
    forget(id);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(id, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
    // From API 30 every use needs a fresh strong-biometric authentication; the -1 validity on
    // older releases likewise asks for authentication on each operation.
    if (Build.VERSION.SDK_INT >= 30) builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    else builder.setUserAuthenticationValidityDurationSeconds(-1);
    generator.init(builder.build());
    SecretKey key = generator.generateKey();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Encrypt init lets the keystore pick a random IV, which remember later reads back with getIV.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
    return cipher;
  }

  void remember(String id, Cipher cipher, byte[] password) throws Exception {
    byte[] encrypted = cipher.doFinal(password);
    // The record is the 12-byte IV followed by ciphertext plus 16-byte tag: a 16-byte password
    // gives 32 encrypted bytes and a 44-byte record.
    byte[] record = new byte[12 + encrypted.length];
    System.arraycopy(cipher.getIV(), 0, record, 0, 12);
    System.arraycopy(encrypted, 0, record, 12, encrypted.length);
    boolean saved = context.getSharedPreferences("biometric", Context.MODE_PRIVATE).edit()
        .putString(id, Base64.encodeToString(record, Base64.NO_WRAP)).commit();
    if (!saved) throw new IOException("Could not save biometric enrollment.");
  }

  Cipher decrypt(String id) throws Exception {
    byte[] record = record(id);
    SecretKey key = (SecretKey) store().getKey(id, null);
    if (key == null) throw new KeyStoreException("Biometric key is unavailable; unlock with your password.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Reuses the IV stored in the record's first 12 bytes, with a 128-bit tag.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(record, 12)));
    cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
    return cipher;
  }

  byte[] recover(String id, Cipher cipher) throws Exception {
    byte[] record = record(id);
    // Opens everything after the IV; a different alias or an altered record fails the GCM tag
    // check in doFinal.
    return cipher.doFinal(Arrays.copyOfRange(record, 12, record.length));
  }

  private byte[] record(String id) throws Exception {
    String encoded = context.getSharedPreferences("biometric", Context.MODE_PRIVATE).getString(id, null);
    // has checks only this preference, so a record can exist while its keystore key is gone, which
    // decrypt reports separately.
    if (encoded == null) throw new KeyStoreException("Unlock with your password first.");
    return Base64.decode(encoded, Base64.NO_WRAP);
  }

  void forget(String id) throws Exception {
    context.getSharedPreferences("biometric", Context.MODE_PRIVATE).edit().remove(id).commit();
    store().deleteEntry(id);
  }
}
