/*
 * Holds an encrypted container whose 32-byte master key is wrapped twice, once by a password and
 * once by a recovery key, and whose contents are an AES-GCM encrypted gzip tar. A sealed file is
 * laid out as the 8-byte magic, two 76-byte wrap records, a 12-byte payload nonce, and the payload
 * ciphertext. open or openWithKey decrypts the payload and loadArchive checks it into the sorted
 * entries map. put, move and delete edit that map, and seal writes it back out with the same wraps
 * and a fresh nonce. Every method that needs the key calls checkOpen, and close wipes all secrets
 * and locks the vault.
 */
package com.talderex.cybervault.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.crypto.generators.SCrypt;

/**
 * CyberVault v1 container: a scrypt-wrapped master key and an AES-GCM encrypted tar.gz payload.
 */
public final class Vault implements AutoCloseable {
    /**
     * Starts every sealed file and is the whole AAD of the payload; aad also uses it as the prefix
     * of the wrap AAD.
     */
    public static final byte[] MAGIC = {'C','V','L','T','v','1',0,0};
    /**
     * 8 magic bytes plus 152 bytes of wraps plus a 12-byte nonce gives 172.
     */
    public static final int HEADER = 172;
    /**
     * Caps the sealed file size, the summed entry bytes and the declared expanded size of an
     * archive.
     */
    public static final int LIMIT = 64 * 1024 * 1024;
    public static final int MAX_ENTRIES = 10_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The 32-byte AES key; null after close, which checkOpen treats as locked.
     */
    private byte[] master;
    /**
     * Two 76-byte wrap records (password, then recovery), copied unchanged into every sealed
     * header so re-sealing needs no password.
     */
    private byte[] wraps;
    /**
     * Keys are normalized by path with no trailing slash; seal writes entries in this sorted
     * order.
     */
    private final TreeMap<String, Entry> entries = new TreeMap<>();

    /**
     * The vault owns bytes and wipes it on replace, delete or close; directory entries hold an
     * empty array.
     */
    public static final class Entry {
        public final boolean directory;
        public final byte[] bytes;
        public final long modified;
        Entry(boolean directory, byte[] bytes, long modified) {
            this.directory = directory; this.bytes = bytes; this.modified = modified;
        }
    }

    /**
     * Takes ownership of both arrays, which close later wipes.
     */
    private Vault(byte[] master, byte[] wraps) { this.master = master; this.wraps = wraps; }

    public static byte[] random(int bytes) { byte[] b = new byte[bytes]; RANDOM.nextBytes(b); return b; }
    /**
     * Accepts null so finally blocks can wipe keys that may never have been assigned.
     */
    public static void wipe(byte[] value) { if (value != null) Arrays.fill(value, (byte) 0); }

    /** Reads at most {@code limit} bytes, wiping the intermediate buffers afterwards. */
    public static byte[] readLimited(InputStream source, int limit) throws IOException {
        // Closing the buffer wipes its internal array, while toByteArray hands back a separate
        // copy.
        try (WipingBuffer output = new WipingBuffer()) {
            byte[] chunk = new byte[8192];
            try {
                int read;
                while ((read = source.read(chunk)) != -1) {
                    // The long cast avoids int overflow, and the check runs before writing.
                    // Example: limit 100, size 96, read 8 gives 104 and throws. loadArchive passes
                    // the entry size as the limit, so an entry longer than declared also fails
                    // here.
                    if ((long) output.size() + read > limit) {
                        throw new IOException("This vault exceeds the mobile memory safety limit (64 MiB). Use Windows for larger vaults.");
                    }
                    output.write(chunk, 0, read);
                }
                return output.toByteArray();
            } finally {
                wipe(chunk);
            }
        }
    }

    public static byte[] utf8(char[] text) {
        // Encodes straight from the char array, so the password never becomes an immutable String.
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(text));
        byte[] bytes = new byte[buffer.remaining()]; buffer.get(bytes);
        if (buffer.hasArray()) wipe(buffer.array()); // Heap buffers from encode share a secret backing array.
        return bytes;
    }

    /**
     * Uses a 128-bit tag, so encryption output is 16 bytes longer than the input. Decryption
     * throws a GeneralSecurityException if the key, nonce, AAD or data differ from those used to
     * encrypt.
     */
    static byte[] crypt(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    /**
     * Returns the magic followed by the ASCII label; for "PW" that is 10 bytes. A record wrapped
     * under one label fails to decrypt under the other.
     */
    static byte[] aad(String label) {
        byte[] suffix = label.getBytes(StandardCharsets.US_ASCII);
        byte[] value = Arrays.copyOf(MAGIC, MAGIC.length + suffix.length);
        System.arraycopy(suffix, 0, value, MAGIC.length, suffix.length);
        return value;
    }

    /**
     * Builds a 76-byte record: 16-byte salt, 12-byte nonce, then 48 bytes of ciphertext (32-byte
     * master plus 16-byte tag). The KEK comes from scrypt with N=32768, r=8, p=1 and a 32-byte
     * output. Salt and nonce are fresh on every call.
     */
    static byte[] wrap(byte[] master, char[] password, String label) throws GeneralSecurityException {
        byte[] salt = random(16), nonce = random(12);
        byte[] password8 = utf8(password), key = null;
        try {
            key = SCrypt.generate(password8, salt, 1 << 15, 8, 1, 32);
            byte[] output = new byte[76];
            System.arraycopy(salt, 0, output, 0, 16);
            System.arraycopy(nonce, 0, output, 16, 12);
            byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, key, nonce, aad(label), master);
            // Copying exactly 48 bytes relies on the master key being 32 bytes long.
            System.arraycopy(ciphertext, 0, output, 28, 48);
            return output;
        } finally { wipe(password8); wipe(key); }
    }

    public static void validateHeader(byte[] vault) throws IOException {
        // The minimum of 188 is the header plus the 16-byte tag that even an empty payload has.
        if (vault.length < HEADER + 16 || vault.length > LIMIT || !Arrays.equals(MAGIC, Arrays.copyOf(vault, 8)))
            throw new IOException("Unsupported, oversized or incomplete CyberVault file.");
    }

    public static byte[] unlock(byte[] vault, char[] password, boolean recovery) throws Exception {
        validateHeader(vault);
        // The password record starts at 8 and the recovery record at 84, matching the order create
        // writes them in.
        int offset = recovery ? 84 : 8;
        byte[] password8 = utf8(password), key = null;
        try {
            key = SCrypt.generate(password8, Arrays.copyOfRange(vault, offset, offset + 16), 1 << 15, 8, 1, 32);
            byte[] nonce = Arrays.copyOfRange(vault, offset + 16, offset + 28);
            byte[] ciphertext = Arrays.copyOfRange(vault, offset + 28, offset + 76);
            // Returns the 32-byte master key; a wrong password fails the tag check and throws.
            return crypt(Cipher.DECRYPT_MODE, key, nonce, aad(recovery ? "REC" : "PW"), ciphertext);
        } finally { wipe(password8); wipe(key); }
    }

    public static Vault open(byte[] vault, char[] password, boolean recovery) throws Exception {
        byte[] key = unlock(vault, password, recovery);
        // openWithKey keeps its own clone, so this unwrapped copy can be wiped at once.
        try { return openWithKey(vault, key); } finally { wipe(key); }
    }

    /** Opens the vault with an already unwrapped master key. */
    public static Vault openWithKey(byte[] vault, byte[] key) throws Exception {
        validateHeader(vault);
        // The payload nonce sits at bytes 160 to 172 and the AAD is the magic alone, matching
        // seal.
        byte[] payload = crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(vault, 160, 172), MAGIC,
            Arrays.copyOfRange(vault, HEADER, vault.length));
        // Keeps the wraps so that a later seal reproduces the same unlock records.
        Vault opened = new Vault(key.clone(), Arrays.copyOfRange(vault, 8, 160));
        // If loading fails, close wipes the key clone and any entries already read before
        // rethrowing.
        try { opened.loadArchive(payload); return opened; } catch (Exception failure) { opened.close(); throw failure; }
        finally { wipe(payload); }
    }

    public static Vault create(char[] password, char[] recoveryKey) throws Exception {
        // Only the password length is checked here; recoveryKey is wrapped as given.
        if (password.length < 12) throw new IllegalArgumentException("Use a password of at least 12 characters.");
        byte[] master = random(32), wraps = new byte[152];
        try {
            System.arraycopy(wrap(master, password, "PW"), 0, wraps, 0, 76);
            System.arraycopy(wrap(master, recoveryKey, "REC"), 0, wraps, 76, 76);
            // The vault gets a clone because the finally block wipes master.
            return new Vault(master.clone(), wraps);
        } finally { wipe(master); }
    }

    public static String recoveryKey() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder value = new StringBuilder();
        // Draws 32 characters from 36 symbols and puts a dash before every fourth after the first,
        // giving 8 groups and 39 characters.
        for (int i = 0; i < 32; i++) { if (i > 0 && i % 4 == 0) value.append('-'); value.append(alphabet.charAt(RANDOM.nextInt(alphabet.length()))); }
        return value.toString();
    }

    public static String path(String value) throws IOException {
        // Example: "docs\\notes/" becomes "docs/notes" after the slash conversion and trimming.
        String normalized = value.replace('\\', '/');
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        if (normalized.isEmpty() || normalized.length() > 2048 || normalized.startsWith("/"))
            throw new IOException("Use a relative path inside the vault.");
        // The -1 limit keeps empty parts, so "a//b" is rejected for its empty segment.
        for (String part : normalized.split("/", -1)) {
            // The device-name pattern matches in any case and with any extension, so "con.txt" is
            // rejected.
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ") || part.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?"))
                throw new IOException("Unsafe or Windows-incompatible filename.");
            // Rejects control characters below 32 as well as the listed punctuation.
            for (char character : part.toCharArray()) if (character < 32 || ":*?\"<>|".indexOf(character) >= 0)
                throw new IOException("Unsafe or Windows-incompatible filename.");
        }
        return normalized;
    }

    private void loadArchive(byte[] payload) throws Exception {
        // Caps the raw decompressed tar stream, headers and padding included, at 80 MiB; expanded
        // below counts only declared entry sizes.
        try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(payload));
             TarArchiveInputStream tar = new TarArchiveInputStream(new BudgetInputStream(zip, 83886080L), "UTF-8")) {
            long expanded = 0;
            TarArchiveEntry item;
            while ((item = tar.getNextEntry()) != null) {
                byte type = item.getLinkFlag();
                // Only regular files (flag '0' or NUL) and directories (flag '5') pass.
                if (!item.isCheckSumOK() || item.isSymbolicLink() || item.isLink()
                    || item.isSparse() || (type != '0' && type != 0 && type != '5'))
                    throw new IOException("Unsupported or unsafe archive entry.");
                // path strips the trailing slash of tar directory names, so they match the keys
                // that seal wrote.
                String name = path(item.getName());
                if (entries.size() >= MAX_ENTRIES || entries.containsKey(name)) throw new IOException("Too many or duplicate archive entries.");
                // Declared sizes are summed and checked before any data is read; directories must
                // declare zero.
                if (item.getSize() < 0 || item.isDirectory() && item.getSize() != 0 || (expanded += item.getSize()) > LIMIT) throw new IOException("Invalid entry size or expanded vault exceeds the 64 MiB mobile safety limit.");
                // The int cast cannot truncate, since the previous check keeps the size at or
                // below LIMIT.
                byte[] data = item.isDirectory() ? new byte[0] : readLimited(tar, (int) item.getSize());
                // A short result means the stream ended before the declared size.
                if (data.length != item.getSize() && !item.isDirectory()) { wipe(data); throw new IOException("Truncated archive entry."); }
                entries.put(name, new Entry(item.isDirectory(), data, item.getLastModifiedDate().getTime()));
            }
            // Runs after every entry is read, because a folder's entry may appear after the files
            // inside it.
            validateTree(entries);
        }
    }

    /**
     * Rejects names that differ only in case, and any file whose name is also used as a folder
     * prefix.
     */
    static void validateTree(Map<String, Entry> values) throws IOException {
        Map<String, Entry> caseFolded = new HashMap<>();
        for (String name : values.keySet())
            if (caseFolded.put(name.toLowerCase(Locale.ROOT), values.get(name)) != null)
                throw new IOException("Case-conflicting Windows filenames are unsupported.");
        // Visits each prefix that ends before a slash, so "a/b/c" checks "a" and "a/b".
        for (String name : values.keySet()) for (int i = name.indexOf('/'); i >= 0; i = name.indexOf('/', i + 1)) {
            Entry parent = caseFolded.get(name.substring(0, i).toLowerCase(Locale.ROOT));
            // Example: a file "a" and an entry "A/b" fold to the same prefix "a", which is not a
            // directory, so the tree is rejected. A missing parent (null) is allowed.
            if (parent != null && !parent.directory) throw new IOException("A file conflicts with a folder path.");
        }
    }

    /**
     * The view is read-only and live, but the Entry byte arrays it exposes are the vault's own.
     */
    public Map<String, Entry> entries() { checkOpen(); return Collections.unmodifiableMap(entries); }
    /**
     * Hands out a copy, so the caller can wipe it independently.
     */
    public byte[] key() { checkOpen(); return master.clone(); }
    private void checkOpen() { if (master == null) throw new IllegalStateException("Vault is locked."); }

    public void put(String rawPath, byte[] data, boolean directory) throws IOException {
        checkOpen();
        String name = path(rawPath);
        if (name.equals(".CyberVaultRecycle") || name.startsWith(".CyberVaultRecycle/")) throw new IOException("The Windows recycle bin is reserved.");
        long total = data.length;
        // Skips the entry being replaced. Example: 60 MiB stored, 10 MiB of it at this name, new
        // data 12 MiB gives a total of 62 MiB, which passes.
        for (Map.Entry<String, Entry> existing : entries.entrySet()) if (!existing.getKey().equals(name)) total += existing.getValue().bytes.length;
        // Only new names count against MAX_ENTRIES; replacing an existing name does not.
        if (total > LIMIT || !entries.containsKey(name) && entries.size() >= MAX_ENTRIES) throw new IOException("Mobile vault safety limit exceeded.");
        Entry old = entries.get(name);
        if (old != null && old.directory != directory) throw new IOException("A different entry already uses this path.");
        // Validates a copy, so a rejected put leaves entries untouched.
        TreeMap<String, Entry> next = new TreeMap<>(entries);
        // Clones the data, so the vault owns its own copy and the caller keeps theirs.
        Entry newValue = new Entry(directory, data.clone(), System.currentTimeMillis());
        next.put(name, newValue);
        try { validateTree(next); } catch (IOException invalid) { wipe(newValue.bytes); throw invalid; }
        entries.put(name, newValue);
        // The old bytes are wiped only after the replacement is stored.
        if (old != null) wipe(old.bytes);
    }

    public void move(String source, String target) throws IOException {
        checkOpen();
        String oldName = path(source), newName = path(target);
        if (oldName.equals(newName)) return;
        // Forbids moving a folder into itself, for example "a" to "a/b", and any move into or out
        // of the reserved recycle prefix.
        if (newName.startsWith(oldName + "/") || newName.startsWith(".CyberVaultRecycle") || oldName.startsWith(".CyberVaultRecycle"))
            throw new IOException("Invalid destination.");
        TreeMap<String, Entry> next = new TreeMap<>(entries);
        boolean changed = false;
        for (String existing : entries.keySet()) if (existing.equals(oldName) || existing.startsWith(oldName + "/")) {
            // Example: old "a", new "b", existing "a/x" becomes "b/x".
            String replacement = newName + existing.substring(oldName.length());
            // Conflicts are checked against the current entries; moved Entry objects are reused,
            // not copied or wiped.
            if (entries.containsKey(replacement)) throw new IOException("Destination already exists.");
            next.remove(existing); next.put(replacement, entries.get(existing)); changed = true;
        }
        if (!changed) throw new IOException("Entry no longer exists.");
        // The live map is only replaced after the whole moved tree validates.
        validateTree(next); entries.clear(); entries.putAll(next);
    }

    public void delete(String rawPath) throws IOException {
        checkOpen();
        String name = path(rawPath);
        // Iterates a snapshot of the keys so removal is safe; it removes the name and its
        // descendants, and does nothing if none match.
        for (String existing : new ArrayList<>(entries.keySet()))
            if (existing.equals(name) || existing.startsWith(name + "/")) wipe(entries.remove(existing).bytes);
    }

    public byte[] seal() throws Exception {
        checkOpen();
        byte[] tar = null;
        // Resources close in reverse, so the buffer holding the plain tar is wiped last.
        try (WipingBuffer tarBuffer = new WipingBuffer(); GZIPOutputStream zip = new GZIPOutputStream(tarBuffer);
             TarArchiveOutputStream writer = new TarArchiveOutputStream(zip, "UTF-8")) {
            // POSIX modes use PAX headers, so paths up to the 2048 characters that path allows,
            // and large values, survive.
            writer.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            writer.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            writer.setAddPaxHeadersForNonAsciiNames(true);
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry value = item.getValue();
                // The trailing slash marks directories for tar readers; loadArchive strips it
                // again through path.
                TarArchiveEntry header = new TarArchiveEntry(item.getKey() + (value.directory ? "/" : ""));
                header.setSize(value.directory ? 0 : value.bytes.length); header.setModTime(value.modified);
                header.setMode(value.directory ? 0755 : 0644);
                writer.putArchiveEntry(header);
                if (!value.directory) writer.write(value.bytes);
                writer.closeArchiveEntry();
            }
            // Both finish calls must run before toByteArray so the tar end blocks and the gzip
            // trailer are in the buffer.
            writer.finish(); zip.finish(); tar = tarBuffer.toByteArray();
            // A fresh nonce on each seal keeps the master key from reusing a nonce.
            byte[] nonce = random(12), ciphertext = crypt(Cipher.ENCRYPT_MODE, master, nonce, MAGIC, tar);
            if (ciphertext.length + HEADER > LIMIT) throw new IOException("Encrypted vault exceeds the 64 MiB mobile limit.");
            byte[] result = new byte[HEADER + ciphertext.length];
            // Layout: magic at 0, wraps at 8, nonce at 160, ciphertext from 172, as openWithKey
            // expects.
            System.arraycopy(MAGIC, 0, result, 0, 8); System.arraycopy(wraps, 0, result, 8, 152);
            System.arraycopy(nonce, 0, result, 160, 12); System.arraycopy(ciphertext, 0, result, HEADER, ciphertext.length);
            return result;
        } finally { wipe(tar); }
    }

    /** Byte buffer that wipes its internal array when closed. */
    static final class WipingBuffer extends ByteArrayOutputStream {
        /**
         * reset sets the count to zero after the wipe, so nothing can be read back from the
         * buffer.
         */
        @Override public void close() { wipe(buf); reset(); }
    }

    /** Limits the number of decompressed bytes that may be read, guarding against decompression bombs. */
    static final class BudgetInputStream extends FilterInputStream {
        /**
         * Goes negative on the read that crosses the budget, which then throws.
         */
        long remaining;
        BudgetInputStream(InputStream input, long remaining) { super(input); this.remaining = remaining; }
        @Override public int read() throws IOException { int value = super.read(); if (value >= 0 && --remaining < 0) throw new IOException("Archive expansion limit exceeded."); return value; }
        @Override public int read(byte[] output, int offset, int length) throws IOException { int read = in.read(output, offset, length); if (read > 0 && (remaining -= read) < 0) throw new IOException("Archive expansion limit exceeded."); return read; }
        /**
         * Skips by reading, so skipped bytes count against the budget too; a zero count allocates
         * an empty buffer and the loop never runs.
         */
        @Override public long skip(long count) throws IOException { byte[] buffer = new byte[(int) Math.min(count, 8192)]; long skipped = 0; while (skipped < count) { int read = read(buffer, 0, (int) Math.min(buffer.length, count - skipped)); if (read < 0) break; skipped += read; } return skipped; }
    }

    /**
     * Calling close twice is harmless because wipe accepts null. After it, checkOpen throws on
     * every guarded method.
     */
    @Override public void close() { wipe(master); master = null; wipe(wraps); wraps = null; for (Entry entry : entries.values()) wipe(entry.bytes); entries.clear(); }
}
