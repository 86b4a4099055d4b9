/*
 * The app's one activity: the first screen, create and unlock, the vault's contents and the
 * fingerprint switch, each built in code with MintUi. The slow vault work (scrypt, seal,
 * checkpoint, document reads and writes) runs on one worker thread, which posts its result or
 * error back to the screen. Passwords are taken from their field as char arrays and wiped after
 * use.
 */
package com.talderex.cybervault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talderex.cybervault.core.Vault;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

public final class MainActivity extends Activity {
  private static final int OPEN_VAULT = 1, ADD_FILE = 2, EXPORT = 3, SAVE_COPY = 4;

  /** A step on the main thread that may throw; its error is shown like any other. */
  private interface Step<T> { void run(T value) throws Exception; }

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private SafeStorage storage;
  private BiometricKeys biometrics;
  /** The sealed image that the unlock screen opens; while the vault is open, the working copy. */
  private byte[] image;
  /** True while image is a picked file that has not unlocked yet, so is not the working copy. */
  private boolean picked;
  private Vault vault;
  /** The current folder's path inside the vault, "" at the top. */
  private String folder = "";
  private String exportPath;
  /** What the back key does on the current screen; null leaves the app. */
  private Runnable back;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    storage = new SafeStorage(this);
    biometrics = new BiometricKeys(this);
    if (!storage.exists()) { start(); return; }
    page(true, null);
    // A working copy that cannot be read leaves the first screen, under its error.
    later(() -> {
      try { return storage.load(); } catch (Exception e) { main.post(() -> error(e)); return null; }
    }, loaded -> { image = loaded; start(); });
  }

  @Override protected void onDestroy() {
    worker.shutdown();
    if (vault != null) vault.close();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    if (back != null) back.run(); else super.onBackPressed();
  }

  /** The first screen without a working copy, else the unlock screen for image. */
  private void start() {
    LinearLayout page = page(true, null);
    if (image == null) {
      text(page, "CyberVault", MintUi.TEXT, 26);
      text(page, "Keep your files in an encrypted vault.", MintUi.MUTED, 15);
    } else {
      text(page, "Unlock your vault", MintUi.TEXT, 22);
      EditText secret = field(page, "Password or recovery key", true);
      action(page, "lock", "Unlock", v -> unlock(secret(secret), false));
      action(page, "shield", "Unlock with recovery key", v -> unlock(secret(secret), true));
      try {
        String id = biometrics.id(image);
        if (biometrics.has(id)) action(page, "fingerprint", "Unlock with fingerprint", v -> fingerprintUnlock(id));
      } catch (Exception e) { error(e); }
    }
    action(page, "plus", "Create vault", v -> create());
    action(page, "folder", "Open vault", v -> pick(OPEN_VAULT, null));
  }

  private void create() {
    LinearLayout page = page(true, this::start);
    text(page, "Create vault", MintUi.TEXT, 22);
    EditText password = field(page, "Password, at least 12 characters", true);
    action(page, "plus", "Create", v -> {
      char[] secret = secret(password);
      String recovery = Vault.recoveryKey();
      later(() -> {
        char[] key = recovery.toCharArray();
        try { return Vault.create(secret, key); } finally { Arrays.fill(secret, '\0'); Arrays.fill(key, '\0'); }
      }, created -> {
        vault = created; picked = false; folder = "";
        change(x -> {});
        new AlertDialog.Builder(this).setTitle("Recovery key").setCancelable(false)
            .setMessage("Write this key down now; it is shown only this once and opens the vault without the password.\n\n" + recovery)
            .setPositiveButton("I wrote it down", null).show();
      });
    });
    action(page, "back", "Back", v -> start());
  }

  private void unlock(char[] secret, boolean recovery) {
    byte[] file = image;
    open(() -> { try { return Vault.open(file, secret, recovery); } finally { Arrays.fill(secret, '\0'); } });
  }

  /** Opens the vault on the worker; a picked file becomes the working copy once it unlocks. */
  private void open(Callable<Vault> unlock) {
    byte[] file = image;
    boolean adopt = picked;
    later(() -> {
      Vault opened = unlock.call();
      try { if (adopt) storage.checkpoint(file); } catch (Exception e) { opened.close(); throw e; }
      return opened;
    }, opened -> { vault = opened; picked = false; folder = ""; contents(); });
  }

  /** The entries directly inside the current folder and the controls. */
  private void contents() {
    LinearLayout page = page(false, folder.isEmpty() ? null : this::up);
    text(page, "/" + folder, MintUi.MUTED, 15);
    if (!folder.isEmpty()) action(page, "back", "Back", v -> up());
    action(page, "plus", "Add file", v -> pick(ADD_FILE, null));
    action(page, "folder", "New folder", v -> ask("New folder", "", "Create", name -> change(x -> x.put(child(folder, name), new byte[0], true))));
    action(page, "backup", "Save copy", v -> pick(SAVE_COPY, "vault.cvlt"));
    try {
      String id = biometrics.id(image);
      if (biometrics.has(id)) action(page, "fingerprint", "Fingerprint off", v -> { try { biometrics.forget(id); contents(); } catch (Exception e) { error(e); } });
      else action(page, "fingerprint", "Fingerprint on", v -> fingerprintOn(id));
    } catch (Exception e) { error(e); }
    action(page, "lock", "Lock", v -> { vault.close(); vault = null; start(); });
    // A path deeper down also shows the folder that it runs through, even where that folder has
    // no entry of its own.
    String prefix = folder.isEmpty() ? "" : folder + "/";
    TreeMap<String, Boolean> children = new TreeMap<>();
    for (Map.Entry<String, Vault.Entry> item : vault.entries().entrySet()) {
      if (!item.getKey().startsWith(prefix)) continue;
      String rest = item.getKey().substring(prefix.length());
      int slash = rest.indexOf('/');
      children.merge(slash < 0 ? rest : rest.substring(0, slash), slash >= 0 || item.getValue().directory, Boolean::logicalOr);
    }
    if (children.isEmpty()) text(page, "This folder is empty.", MintUi.MUTED, 15);
    for (Map.Entry<String, Boolean> child : children.entrySet()) {
      String path = prefix + child.getKey();
      boolean directory = child.getValue();
      LinearLayout row = action(page, directory ? "folder" : kind(child.getKey()), child.getKey(), v -> {
        if (directory) { folder = path; contents(); } else actions(path, false);
      });
      TextView more = text(row, "Actions", MintUi.MINT, 14);
      more.setOnClickListener(v -> actions(path, directory));
    }
  }

  private void up() {
    folder = folder.substring(0, Math.max(folder.lastIndexOf('/'), 0));
    contents();
  }

  private static String child(String parent, String name) {
    return parent.isEmpty() ? name : parent + "/" + name;
  }

  /** Image and audio names get their own icon; anything else gets the document outline. */
  private static String kind(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.matches(".*\\.(png|jpe?g|gif|webp|bmp|heic)")) return "image";
    return lower.matches(".*\\.(mp3|wav|ogg|m4a|flac|aac)") ? "audio" : "file";
  }

  private void actions(String path, boolean directory) {
    String name = path.substring(path.lastIndexOf('/') + 1);
    String[] items = directory ? new String[] {"Rename or move", "Delete"} : new String[] {"Rename or move", "Delete", "Export"};
    new AlertDialog.Builder(this).setTitle(name).setItems(items, (dialog, which) -> {
      if (which == 0) ask("Rename or move", path, "Move", target -> change(x -> x.move(path, target)));
      else if (which == 1) new AlertDialog.Builder(this).setMessage("Delete " + name + (directory ? " and all inside it?" : "?"))
          .setPositiveButton("Delete", (d, w) -> change(x -> x.delete(path))).setNegativeButton("Cancel", null).show();
      else { exportPath = path; pick(EXPORT, name); }
    }).show();
  }

  /**
   * Runs a change to the open vault on the worker, then seals and checkpoints it so that a restart
   * resumes it, and shows the new state.
   */
  private void change(Step<Vault> edit) {
    Vault open = vault;
    later(() -> {
      edit.run(open);
      byte[] sealed = open.seal();
      storage.checkpoint(sealed);
      return sealed;
    }, sealed -> {
      image = sealed;
      // A lock while the change ran has left the contents screen.
      if (vault == open) contents();
    });
  }

  private void fingerprintOn(String id) {
    try {
      prompt(biometrics.enroll(id), cipher -> {
        byte[] key = vault.key();
        try { biometrics.remember(id, cipher, key); } finally { Vault.wipe(key); }
        contents();
      });
    } catch (Exception e) { error(e); }
  }

  private void fingerprintUnlock(String id) {
    try {
      byte[] file = image;
      prompt(biometrics.decrypt(id), cipher -> {
        byte[] key = biometrics.recover(id, cipher);
        open(() -> { try { return Vault.openWithKey(file, key); } finally { Vault.wipe(key); } });
      });
    } catch (Exception e) { error(e); }
  }

  /**
   * Asks for the finger, then goes on with the Cipher that it handed to the prompt: the result's
   * CryptoObject wraps that same object, now authenticated.
   */
  private void prompt(Cipher cipher, Step<Cipher> then) {
    new BiometricPrompt.Builder(this).setTitle("Confirm your fingerprint")
        .setNegativeButton("Cancel", getMainExecutor(), (dialog, which) -> {}).build()
        .authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                attempt(then, cipher);
              }
              @Override public void onAuthenticationError(int code, CharSequence message) { show(String.valueOf(message)); }
            });
  }

  /** Starts the document picker; a title asks it to create a new document under that name. */
  private void pick(int request, String title) {
    Intent intent = new Intent(title == null ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType(title == null ? "*/*" : "application/octet-stream");
    if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
    try { startActivityForResult(intent, request); } catch (Exception e) { error(e); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (request == OPEN_VAULT) {
      later(() -> { byte[] file = storage.read(uri); Vault.validateHeader(file); return file; },
          file -> { image = file; picked = true; start(); });
    } else if (request == ADD_FILE) {
      String parent = folder;
      change(x -> {
        byte[] bytes = storage.read(uri);
        try { x.put(child(parent, name(uri)), bytes, false); } finally { Vault.wipe(bytes); }
      });
    } else if (request == EXPORT || request == SAVE_COPY) {
      Vault open = vault;
      String path = exportPath;
      later(() -> {
        storage.writeNewVerified(uri, request == EXPORT ? open.entries().get(path).bytes : open.seal());
        return null;
      }, done -> Toast.makeText(this, "Saved.", Toast.LENGTH_SHORT).show());
    }
  }

  /** The document's display name, or the Uri's last path segment where it has none (file://). */
  private String name(Uri uri) {
    try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
    }
    return uri.getLastPathSegment();
  }

  /** Runs work on the worker thread and hands its result, or shows its error, on the main thread. */
  private <T> void later(Callable<T> work, Step<T> then) {
    worker.execute(() -> {
      try {
        T value = work.call();
        main.post(() -> attempt(then, value));
      } catch (Exception e) { main.post(() -> error(e)); }
    });
  }

  private <T> void attempt(Step<T> step, T value) {
    try { step.run(value); } catch (Exception e) { error(e); }
  }

  private void error(Exception e) {
    // A failed GCM tag carries the cipher's own words, which mean nothing to the user.
    if (e instanceof AEADBadTagException) show("Wrong password or key, or the vault file is damaged.");
    else show(e.getMessage() != null ? e.getMessage() : e.toString());
  }

  private void show(String message) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
  }

  private void ask(String title, String value, String confirm, Step<String> then) {
    EditText input = field(null, "Name", false);
    input.setText(value);
    new AlertDialog.Builder(this).setTitle(title).setView(input).setNegativeButton("Cancel", null)
        .setPositiveButton(confirm, (dialog, which) -> attempt(then, input.getText().toString())).show();
  }

  /** A fresh screen: a scrolling column on MintUi's background, under the shield if asked. */
  private LinearLayout page(boolean shield, Runnable onBack) {
    back = onBack;
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    int pad = MintUi.dp(this, 20);
    column.setPadding(pad, pad, pad, pad);
    if (shield) column.addView(new MintUi.ShieldView(this), new LinearLayout.LayoutParams(-1, MintUi.dp(this, 180)));
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(MintUi.BG);
    scroll.addView(column);
    setContentView(scroll);
    return column;
  }

  private TextView text(LinearLayout parent, String value, int color, int sp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(color);
    view.setTextSize(sp);
    view.setPadding(0, MintUi.dp(this, 6), 0, MintUi.dp(this, 6));
    parent.addView(view, new LinearLayout.LayoutParams(parent.getOrientation() == LinearLayout.VERTICAL ? -1 : -2, -2));
    return view;
  }

  /** A control: a decorative MintUi icon and the word that carries its meaning. */
  private LinearLayout action(LinearLayout parent, String icon, String word, View.OnClickListener click) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    int pad = MintUi.dp(this, 12);
    row.setPadding(pad, pad / 2, pad, pad / 2);
    row.setBackground(MintUi.touch(this, MintUi.SURFACE, MintUi.BORDER, 14));
    row.setOnClickListener(click);
    row.addView(MintUi.icon(this, icon, MintUi.MINT, 22));
    TextView label = text(row, word, MintUi.TEXT, 16);
    label.setPadding(pad, pad / 2, pad, pad / 2);
    label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = MintUi.dp(this, 8);
    parent.addView(row, params);
    return row;
  }

  private EditText field(LinearLayout parent, String hint, boolean secret) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setSingleLine();
    view.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
    view.setTextColor(MintUi.TEXT);
    view.setHintTextColor(MintUi.MUTED);
    view.setBackground(MintUi.surface(this, MintUi.SURFACE, MintUi.BORDER, 12));
    int pad = MintUi.dp(this, 12);
    view.setPadding(pad, pad, pad, pad);
    if (parent != null) parent.addView(view);
    return view;
  }

  /** Takes the field's text as a char array and clears the field; the secret never is a String. */
  private static char[] secret(EditText field) {
    Editable text = field.getText();
    char[] value = new char[text.length()];
    text.getChars(0, value.length, value, 0);
    text.clear();
    return value;
  }
}
