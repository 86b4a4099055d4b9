/*
 * Exercises Vault directly, without Android. Before each test a vault is made holding a docs
 * folder and docs/a.txt, and it is closed afterwards. The tests cover reopening sealed bytes with
 * the vault's key, refusing altered bytes, and the tree rules that move and put keep.
 */
package com.talderex.cybervault.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Set;

import javax.crypto.AEADBadTagException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Vault rules that the app's jobs rest on. */
public class VaultTest {
  private Vault vault;

  @Before public void create() throws Exception {
    vault = Vault.create("correct horse battery".toCharArray(), Vault.recoveryKey().toCharArray());
    vault.put("docs", new byte[0], true);
    vault.put("docs/a.txt", new byte[] {1, 2}, false);
  }

  @After public void close() {
    vault.close();
  }

  // Sealing and opening

  @Test public void sealedVaultOpensAgainByItsKeyWithTheSameEntries() throws Exception {
    byte[] key = vault.key();
    // The key from key() is enough to open the sealed bytes, which give back the same paths and
    // the same file bytes.
    try (Vault reopened = Vault.openWithKey(vault.seal(), key)) {
      assertEquals(Set.of("docs", "docs/a.txt"), reopened.entries().keySet());
      assertArrayEquals(new byte[] {1, 2}, reopened.entries().get("docs/a.txt").bytes);
    }
  }

  @Test public void aChangedByteInASealedFileFailsToOpen() throws Exception {
    byte[] sealed = vault.seal(), key = vault.key();
    // One bit flipped near the end of the sealed bytes must make opening fail rather than hand
    // back changed entries.
    sealed[sealed.length - 20] ^= 1;
    assertThrows(AEADBadTagException.class, () -> Vault.openWithKey(sealed, key));
  }

  // The tree's rules

  @Test public void moveRefusesItsOwnInsideAndAnExistingName() throws Exception {
    vault.put("b.txt", new byte[] {3}, false);
    // docs cannot move inside itself, and b.txt cannot take the name of the existing docs/a.txt;
    // after both refusals the entries are unchanged.
    assertEquals("Invalid destination.", assertThrows(IOException.class, () -> vault.move("docs", "docs/inner")).getMessage());
    assertEquals("Destination already exists.", assertThrows(IOException.class, () -> vault.move("b.txt", "docs/a.txt")).getMessage());
    assertEquals(Set.of("docs", "docs/a.txt", "b.txt"), vault.entries().keySet());
  }

  @Test public void namesDifferingOnlyInCaseAreRefused() {
    // DOCS/A.txt differs from the existing docs/a.txt only in case.
    assertEquals("Case-conflicting Windows filenames are unsupported.",
        assertThrows(IOException.class, () -> vault.put("DOCS/A.txt", new byte[] {4}, false)).getMessage());
  }

  @Test public void aFileCannotStandWhereAFolderPathRuns() {
    // docs/a.txt is a file, so it cannot act as a folder on the path docs/a.txt/b.
    assertEquals("A file conflicts with a folder path.",
        assertThrows(IOException.class, () -> vault.put("docs/a.txt/b", new byte[] {5}, false)).getMessage());
  }
}
