/*
 * Keeps the working encrypted vault image in an atomic checkpoint file in the no-backup directory,
 * and reads or writes user-chosen documents through the content resolver. Every write is read back
 * and compared before it counts as done. The checkpoint methods are synchronized so a load never
 * overlaps a rewrite.
 */
package com.talderex.cybervault;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.AtomicFile;

import com.talderex.cybervault.core.Vault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

final class SafeStorage {
  private final Context context;
  private final AtomicFile checkpoint;

  SafeStorage(Context context) {
    this.context = context;
    // AtomicFile writes to a separate file and only replaces the base file on finishWrite, so a
    // crash leaves either the old or the new image.
    this.checkpoint = new AtomicFile(new File(context.getNoBackupFilesDir(), "working.cvlt"));
  }

  boolean exists() {
    return checkpoint.getBaseFile().exists();
  }

  synchronized byte[] load() throws IOException {
    try (InputStream input = checkpoint.openRead()) {
      // Reads through a size limit so an oversized file is not loaded whole; read uses the same
      // limit.
      return Vault.readLimited(input, Vault.LIMIT);
    }
  }

  // Writes the encrypted image atomically with a sync, then reads it back to verify it.
  synchronized void checkpoint(byte[] encrypted) throws IOException {
    FileOutputStream out = null;
    try {
      out = checkpoint.startWrite();
      out.write(encrypted);
      // Syncing before finishWrite makes the bytes durable before the new file takes the old one's
      // place.
      out.getFD().sync();
      checkpoint.finishWrite(out);
      // The write is committed now, so a failed verification below must not roll it back.
      out = null;
      // Verification reads from disk, not from the buffer, and wipes the copy it read afterwards.
      byte[] reread = load();
      try {
        if (!Arrays.equals(reread, encrypted)) throw new IOException("Encrypted checkpoint verification failed.");
      } finally { Vault.wipe(reread); }
    } catch (IOException e) {
      if (out != null) checkpoint.failWrite(out);
      throw e;
    }
  }

  byte[] read(Uri uri) throws IOException {
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      // openInputStream can return null for some providers, which is reported as an IOException.
      if (input == null) throw new IOException("Storage is unavailable.");
      return Vault.readLimited(input, Vault.LIMIT);
    }
  }

  /**
   * Writes bytes to a document, syncing where the provider allows it, then reads them back and
   * compares SHA-256 digests. Any failure attempts to delete the document and is rethrown as one
   * IOException that keeps the cause.
   */
  void writeNewVerified(Uri uri, byte[] bytes) throws Exception {
    try {
      try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "w")) {
        if (fd == null) throw new IOException("The destination is unavailable.");
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
          out.write(bytes); out.flush(); try { fd.getFileDescriptor().sync(); } catch (IOException ignored) {}
        }
      }
      byte[] verify = read(uri);
      try {
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(bytes), MessageDigest.getInstance("SHA-256").digest(verify)))
          throw new IOException("Saved file failed readback verification.");
      } finally { Vault.wipe(verify); }
    } catch (Exception e) {
      // Try to remove the incomplete destination document.
      try { DocumentsContract.deleteDocument(context.getContentResolver(), uri); } catch (Exception ignored) {}
      throw new IOException("Save failed or storage disconnected. The encrypted local checkpoint and original vault remain safe. A partial new file may need removal.", e);
    }
  }
}
