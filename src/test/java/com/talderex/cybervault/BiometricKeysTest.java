/*
 * Checks two ways a stored fingerprint record can fail: its bytes were altered, or its key has
 * left the key store. Before each test, enroll and remember store one record under the id that a
 * 200-byte image gives.
 */
package com.talderex.cybervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error paths of a fingerprint record. */
@RunWith(RobolectricTestRunner.class)
public class BiometricKeysTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final BiometricKeys keys = new BiometricKeys(context);
  private String id;

  /**
   * AndroidKeyStoreStandIn is installed before enroll makes its first key store call, so every
   * test starts with exactly one record under id.
   */
  @Before public void enroll() throws Exception {
    AndroidKeyStoreStandIn.install();
    id = keys.id(new byte[200]);
    keys.remember(id, keys.enroll(id), new byte[32]);
  }

  @Test public void anAlteredRecordFailsToOpen() throws Exception {
    SharedPreferences records = context.getSharedPreferences("biometric", Context.MODE_PRIVATE);
    byte[] record = Base64.decode(records.getString(id, null), Base64.NO_WRAP);
    // One flipped bit in the decoded record is enough for recover to refuse it with
    // AEADBadTagException instead of returning a key.
    record[20] ^= 1;
    records.edit().putString(id, Base64.encodeToString(record, Base64.NO_WRAP)).commit();
    Cipher cipher = keys.decrypt(id);
    assertThrows(AEADBadTagException.class, () -> keys.recover(id, cipher));
  }

  @Test public void aRecordWhoseKeyIsGoneAsksForThePassword() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Deleting only the key store entry leaves the record in the preferences, so has still reports
    // it while decrypt must throw with a message that sends the user to the password.
    store.deleteEntry(id);
    assertTrue(keys.has(id));
    assertEquals("Biometric key is unavailable; unlock with your password.",
        assertThrows(KeyStoreException.class, () -> keys.decrypt(id)).getMessage());
  }
}
