/*
 * Drives MainActivity under Robolectric as a user would: it finds views by their text, clicks
 * them, types into fields and answers dialogs and the document picker. Vault work runs on the
 * activity's worker thread, so every step ends in idle or await, which sleep briefly and then
 * drain the main looper until the posted result is on screen. restart destroys the activity and
 * builds a new one over the same storage, so a test can check what the checkpoint kept.
 * AndroidKeyStoreStandIn is installed before each activity is built, so the fingerprint tests have
 * a key store.
 */
package com.talderex.cybervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.cybervault.core.Vault;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PASSWORD = "correct horse battery";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before public void start() {
    AndroidKeyStoreStandIn.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  // The first screen

  @Test public void firstStartOffersCreateAndOpen() {
    // No working copy exists yet, so start shows only the first screen, with no unlock control.
    assertNotNull(find("Create vault"));
    assertNotNull(find("Open vault"));
    assertNull(find("Unlock"));
  }

  // Create, unlock, open and lock

  @Test public void createdVaultResumesAfterRestartAndOpensWithPassword() {
    // Creating the vault checkpointed it, so the new activity loads that copy and shows the unlock
    // screen that restart waits for.
    create(PASSWORD);
    restart();
    type(PASSWORD);
    click("Unlock");
    await("Lock");
  }

  @Test public void recoveryKeyUnlocks() {
    String key = create(PASSWORD);
    // Lock goes back to the unlock screen for the same image, and its one field takes the recovery
    // key as well as the password.
    click("Lock");
    type(key);
    click("Unlock with recovery key");
    await("Lock");
  }

  @Test public void wrongPasswordStaysLocked() {
    create(PASSWORD);
    click("Lock");
    type("not the password");
    click("Unlock");
    // MainActivity.error turns the failed tag into this fixed message, and the unlock screen stays
    // in place.
    assertEquals("Wrong password or key, or the vault file is damaged.", dialogMessage());
    assertNotNull(find("Unlock"));
    assertNull(find("Lock"));
  }

  @Test public void shortPasswordIsRefused() {
    click("Create vault");
    type("too short");
    click("Create");
    // The refusal happens in the create work; change, which checkpoints, runs only after that work
    // succeeds, so storage never gets a copy.
    assertEquals("Use a password of at least 12 characters.", dialogMessage());
    assertFalse(new SafeStorage(activity).exists());
  }

  @Test public void pickedVaultFileUnlocksAndBecomesTheWorkingCopy() throws Exception {
    File file = file("picked.cvlt");
    // The vault file is sealed by Vault directly, outside the app, with one entry to look for once
    // the app unlocks it.
    try (Vault vault = Vault.create(PASSWORD.toCharArray(), Vault.recoveryKey().toCharArray())) {
      vault.put("inside.txt", new byte[] {1}, false);
      Files.write(file.toPath(), vault.seal());
    }
    click("Open vault");
    pick(file);
    type(PASSWORD);
    click("Unlock");
    await("inside.txt");
    // Because the picked image unlocked, open checkpointed exactly those bytes as the new working
    // copy.
    assertArrayEquals(Files.readAllBytes(file.toPath()), new SafeStorage(activity).load());
  }

  @Test public void pickedFileThatIsNoVaultIsRefused() throws Exception {
    File file = file("notes.txt");
    Files.write(file.toPath(), new byte[300]);
    click("Open vault");
    pick(file);
    // validateHeader throws on the worker, so the bytes are never kept as image and the unlock
    // screen never appears.
    assertEquals("Unsupported, oversized or incomplete CyberVault file.", dialogMessage());
    assertNull(find("Unlock"));
  }

  @Test public void lockReturnsToTheUnlockScreen() {
    create(PASSWORD);
    click("Lock");
    await("Unlock");
    assertNull(find("Add file"));
  }

  // The vault's contents

  @Test public void addedFilesAndFoldersAreListedByFolder() throws Exception {
    create(PASSWORD);
    addFile("a.txt", new byte[] {1});
    addFile("b.png", new byte[] {2});
    newFolder("docs");
    click("docs");
    await("/docs");
    // The add captures the current folder, so c.mp3 is stored under docs/ rather than at the top.
    addFile("c.mp3", new byte[] {3});
    click("Back");
    await("a.txt");
    assertEquals("image", icon("b.png"));
    assertEquals("file", icon("a.txt"));
    assertEquals("folder", icon("docs"));
    // The top level lists only its direct children, so c.mp3 shows up only inside docs.
    assertNull(find("c.mp3"));
    click("docs");
    await("c.mp3");
    assertEquals("audio", icon("c.mp3"));
    // On a subfolder the back key runs up, which returns to the parent's listing.
    activity.onBackPressed();
    await("a.txt");
  }

  @Test public void renameOrMoveMovesTheEntry() throws Exception {
    create(PASSWORD);
    addFile("a.txt", new byte[] {1});
    entryAction("a.txt", 0);
    answer("Move", "moved/b.txt");
    await("moved");
    assertNull(find("a.txt"));
    click("moved");
    await("b.txt");
  }

  @Test public void deletingAFolderDeletesWhatIsInside() throws Exception {
    create(PASSWORD);
    newFolder("docs");
    click("docs");
    addFile("c.txt", new byte[] {3});
    click("Back");
    // Item 1 asks whether to delete docs and everything inside it; the confirming dialog's
    // positive button carries out the delete.
    entryAction("docs", 1);
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await("This folder is empty.");
    // After a restart and a fresh unlock the top level is still empty, which shows that the delete
    // reached the checkpoint.
    restart();
    type(PASSWORD);
    click("Unlock");
    await("This folder is empty.");
  }

  @Test public void exportWritesTheEntryBytes() throws Exception {
    create(PASSWORD);
    addFile("a.txt", new byte[] {4, 5, 6});
    entryAction("a.txt", 2);
    // peek leaves the request queued, so pick can still take it and answer it with the output
    // file.
    Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    assertEquals("a.txt", request.getStringExtra(Intent.EXTRA_TITLE));
    File out = file("out.txt");
    pick(out);
    awaitToast();
    assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(out.toPath()));
  }

  @Test public void savedCopyOpensWithThePassword() throws Exception {
    create(PASSWORD);
    newFolder("docs");
    click("Save copy");
    File copy = file("copy.cvlt");
    pick(copy);
    awaitToast();
    // The saved copy is the sealed image, so the password alone opens it and finds the docs
    // folder.
    try (Vault vault = Vault.open(Files.readAllBytes(copy.toPath()), PASSWORD.toCharArray(), false)) {
      assertTrue(vault.entries().get("docs").directory);
    }
  }

  @Test public void unsafeNameIsRefused() {
    create(PASSWORD);
    click("New folder");
    answer("Create", "a/../b");
    // The name is refused with this message, and the folder stays empty.
    assertEquals("Unsafe or Windows-incompatible filename.", dialogMessage());
    assertNotNull(find("This folder is empty."));
  }

  // Fingerprint

  @Test public void fingerprintUnlocksTheSameEntries() throws Exception {
    create(PASSWORD);
    newFolder("docs");
    fingerprintOnThenLock();
    // The prompt that Unlock with fingerprint opened succeeds, and the recovered key opens the
    // vault, folder included.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    await("docs");
  }

  @Test public void cancelledFingerprintStaysLocked() {
    create(PASSWORD);
    fingerprintOnThenLock();
    // An error from the prompt is shown as its own message, and no vault is opened.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled.");
    assertEquals("Cancelled.", dialogMessage());
    assertNull(find("Lock"));
  }

  @Test public void fingerprintOffRemovesTheOffer() {
    create(PASSWORD);
    click("Fingerprint on");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    // Turning it off forgets the record, so the unlock screen no longer offers a fingerprint
    // button for this image.
    click("Fingerprint off");
    await("Fingerprint on");
    click("Lock");
    await("Unlock");
    assertNull(find("Unlock with fingerprint"));
  }

  // Steps as the user takes them

  /** Creates a vault through the create screen; returns the recovery key that it shows once. */
  private String create(String password) {
    click("Create vault");
    type(password);
    click("Create");
    await("Lock");
    // The dialog's recovery key is found as eight groups of four capitals or digits, joined by
    // hyphens.
    Matcher key = Pattern.compile("[A-Z0-9]{4}(-[A-Z0-9]{4}){7}").matcher(dialogMessage());
    assertTrue(key.find());
    return key.group();
  }

  private void addFile(String name, byte[] bytes) throws Exception {
    File file = file(name);
    Files.write(file.toPath(), bytes);
    click("Add file");
    pick(file);
    // Waiting for the name also waits for the worker's change to seal, checkpoint and redraw the
    // listing.
    await(name);
  }

  private void newFolder(String name) {
    click("New folder");
    answer("Create", name);
    await(name);
  }

  /** Turns the fingerprint on, locks and asks for the fingerprint unlock, whose prompt is open. */
  private void fingerprintOnThenLock() {
    click("Fingerprint on");
    // A successful prompt stores the vault's key under the image id, and the redrawn contents
    // screen then offers Fingerprint off.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    await("Fingerprint off");
    click("Lock");
    click("Unlock with fingerprint");
  }

  private void entryAction(String name, int item) {
    // The name's TextView sits in the row that action builds, and that row also holds the entry's
    // Actions label.
    View row = (View) find(name).getParent();
    click("Actions", row);
    // Item indexes follow the actions dialog: 0 is rename or move, 1 is delete, and 2 is export,
    // which files alone have.
    shadowOf(latestDialog()).clickOnItem(item);
  }

  /** The name of the MintUi icon on the entry's row. */
  private String icon(String name) {
    ViewGroup row = (ViewGroup) find(name).getParent();
    // Child 0 of the row is the icon view that action adds first, and its drawable carries the
    // icon's name.
    return ((MintUi.LineIcon) ((ImageView) row.getChildAt(0)).getDrawable()).name;
  }

  private void restart() {
    // Destroying the activity shuts down the worker and closes any open vault; the new activity
    // then loads the working copy from storage.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    await("Unlock");
  }

  private File file(String name) {
    return new File(activity.getCacheDir(), name);
  }

  /** Plays the document picker: answers the last request with the file's Uri. */
  private void pick(File file) {
    // This takes the latest picker request off the queue and returns it with the file's Uri as the
    // chosen document.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    idle();
  }

  /**
   * Passing null as the text matches the first EditText on the screen.
   */
  private void type(String text) {
    ((EditText) await(EditText.class, null, screen())).setText(text);
  }

  /**
   * The dialog's view is the EditText that ask set, and the button label check confirms that the
   * expected dialog is open.
   */
  private void answer(String button, String text) {
    AlertDialog dialog = latestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  private void click(String text) {
    click(text, screen());
  }

  private void click(String text, View within) {
    // action puts the click listener on the row, so a clicked label is replaced by its nearest
    // clickable parent.
    View view = await(TextView.class, text, within);
    while (!view.isClickable()) view = (View) view.getParent();
    view.performClick();
    idle();
  }

  private View screen() {
    return activity.getWindow().getDecorView();
  }

  private View find(String text) {
    return find(TextView.class, text, screen());
  }

  private View await(String text) {
    return await(TextView.class, text, screen());
  }

  /** Runs the main looper, giving the worker thread time, until the view shows. */
  private View await(Class<?> type, String text, View within) {
    // 3000 rounds of a 10 ms sleep give the worker about 30 seconds before the view is reported
    // missing.
    for (int i = 0; i < 3000; i++) {
      View view = find(type, text, within);
      if (view != null) return view;
      idle();
    }
    throw new AssertionError("Not on screen: " + text);
  }

  private static View find(Class<?> type, String text, View view) {
    // A depth-first search that returns the first view of the given type whose text equals text,
    // or the first view of that type when text is null.
    if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(type, text, ((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  private AlertDialog latestDialog() {
    for (int i = 0; i < 3000; i++) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // Only a dialog that is still showing counts, so one that dialogMessage has already
      // dismissed is not returned again.
      if (dialog != null && dialog.isShowing()) return dialog;
      idle();
    }
    throw new AssertionError("No dialog");
  }

  /** The message of the latest dialog, which is then dismissed. */
  private String dialogMessage() {
    AlertDialog dialog = latestDialog();
    dialog.dismiss();
    return shadowOf(dialog).getMessage().toString();
  }

  private void awaitToast() {
    // Waits until any toast appears, then requires it to be the save confirmation.
    for (int i = 0; i < 3000 && ShadowToast.getTextOfLatestToast() == null; i++) idle();
    assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
  }

  private static void idle() {
    // The sleep lets the worker thread run, and idle then runs whatever it posted to the main
    // looper.
    try { Thread.sleep(10); } catch (InterruptedException e) { fail(); }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
