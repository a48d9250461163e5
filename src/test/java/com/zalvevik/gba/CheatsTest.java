/*
 * Exercises the cheat list screen and the cheat edit form together. Helpers fill the form's three
 * preferences the way their dialogs do, and hand the form's result back to the list as its
 * activity result. Another helper counts the cheat codes that are on from pixels the console
 * draws. The tests cover adding, toggling, editing, deleting and saving cheats for two consoles
 * sharing one store. They also cover the prompt to enable cheats, the warning for a code the
 * console refuses, and how codes are checked and reformatted per type.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
  /** Fills the cheat form as the user does (each preference dialog calls the listener, then sets). */
  private static EditCheatActivity.CheatFragment type(EditCheatActivity activity, String type, String name, String code) {
    EditCheatActivity.CheatFragment form = (EditCheatActivity.CheatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
    // A value is set only when the change listener accepts it, so a refused value leaves the field
    // as it was.
    if (form.cheatTypePref.callChangeListener(type)) form.cheatTypePref.setValue(type);
    if (form.cheatNamePref.callChangeListener(name)) form.cheatNamePref.setText(name);
    if (form.cheatCodePref.callChangeListener(code)) form.cheatCodePref.setText(code);
    return form;
  }

  /** New cheat, typed in, then Back: the codes it returns, or null when it stays open with the error. */
  private static String[] save(String type, String code) {
    // A form started without extras is the new-cheat form.
    EditCheatActivity activity = Robolectric.buildActivity(EditCheatActivity.class).setup().get();
    type(activity, type, "", code);
    activity.onBackPressed();
    // A form still open after Back has refused the code; idling lets its error dialog show before
    // it is read.
    if (!activity.isFinishing()) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(error.isShowing());
      assertEquals(activity.getString(R.string.cheat_code_invalid), shadowOf(error).getMessage().toString());
      error.dismiss();
      return null;
    }
    Intent result = shadowOf(activity).getResultIntent();
    // A new cheat comes back with the index -1.
    assertEquals(-1, result.getIntExtra("cheatIndex", 0));
    return result.getStringArrayExtra("cheatCode");
  }

  /** The console's frame shows one red square per cheat code that is on. */
  private static int codesOn(Console console) {
    byte[] px = TestRoms.draw(console, 0);
    int on = 0;
    for (int i = 0; i < 20; i++) {
      // Pixels take two bytes each in a 240-wide frame; check i reads row 4 at x = 232 - 6i, so i
      // = 0 reads offset (960 + 232) * 2 = 2384 and i = 19 reads x = 118.
      int at = (4 * 240 + 232 - i * 6) * 2;
      // A square counts as on only for this exact pair of bytes, low byte 0 and high byte 0xF8.
      if (px[at] == 0 && px[at + 1] == (byte) 0xF8) on++;
    }
    return on;
  }

  /** Opens the cheat form the list started, types into it, presses Back and hands the result back. */
  private static void fillForm(CheatsActivity list, String type, String name, String code) {
    // Runs the form with the very intent the list started, so an edit form receives the row's
    // extras.
    ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
    EditCheatActivity form = Robolectric.buildActivity(EditCheatActivity.class, started.intent).setup().get();
    type(form, type, name, code);
    form.onBackPressed();
    // Passes the form's result code and intent to the list as if the form had returned.
    shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
  }

  /** Long-press on a row and pick an item of the context menu (0 edit, 1 delete). */
  private static void contextMenu(CheatsActivity activity, int row, int item) {
    // Idling first lays out the rows so getChildAt finds the row; idling afterwards lets the
    // chosen item take effect.
    shadowOf(Looper.getMainLooper()).idle();
    activity.cheatList.showContextMenuForChild(activity.cheatList.getChildAt(row));
    // The context menu shows as a dialog whose list holds the items.
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void cheatsAreAddedToggledEditedDeletedAndKeptInTheRomsFile() throws Exception {
    TestStorage.reset();
    // As the game screen runs it: two consoles of the ROM, both with the active console's cheats.
    Link link = new Link();
    Link.instance = link;
    Console first = TestRoms.open(link, TestRoms.rom("AXVE"), "Game.gba");
    Console second = TestRoms.open(link, TestRoms.rom("AXVE"), "Game.gba");
    link.activeConsole = first;
    // Both consoles sit in the first console's store, so a change reaches the second console too,
    // as the equal counts below show.
    first.cheatStore.consoles.add(first);
    first.cheatStore.consoles.add(second);

    ActivityController<CheatsActivity> controller = Robolectric.buildActivity(CheatsActivity.class).setup();
    CheatsActivity activity = controller.get();
    activity.findViewById(R.id.new_cheat).performClick();
    // The first cheat has two codes and the second has one, giving three codes on.
    fillForm(activity, "auto", "Two codes", "02000000 FF\n03000000 12");
    activity.findViewById(R.id.new_cheat).performClick();
    // Twelve digits typed for cb come back split as 8 + 4 with a space, as the row text shows.
    fillForm(activity, "cb", "", "820000001234");
    assertEquals(2, activity.cheatList.getCount());
    assertEquals("82000000 1234", activity.cheatList.getItemAtPosition(1).toString());
    assertTrue(activity.cheatList.isItemChecked(1));
    assertEquals(3, codesOn(first));
    assertEquals(3, codesOn(second));

    // Codes are numbered across cheats: the second cheat's code is code 2.
    shadowOf(activity.cheatList).performItemClick(0);
    // Turning off row 0 drops its two codes, leaving 1; turning off row 1 then leaves 0 on both
    // consoles.
    assertEquals(1, codesOn(first));
    shadowOf(activity.cheatList).performItemClick(1);
    assertFalse(activity.cheatList.isItemChecked(1));
    assertEquals(0, codesOn(first));
    assertEquals(0, codesOn(second));
    shadowOf(activity.cheatList).performItemClick(1);
    // Turning row 1 back on lights its code on the second console as well.
    assertEquals(1, codesOn(second));

    // Edits row 0 into a raw cheat named Lives, which stays off, as the saved XML shows.
    contextMenu(activity, 0, 0);
    fillForm(activity, "raw", "Lives", "02000000 FF\n03000000 12");
    assertEquals("Lives", activity.cheatList.getItemAtPosition(0).toString());
    // The cht file, named after the ROM file so that Game.gba gives Game.cht, is read only after
    // the screen is paused and stopped.
    controller.pause().stop();
    File cht = new File(StoragePaths.getCheatDir(), "Game.cht");
    String xml = new String(Files.readAllBytes(cht.toPath()), "UTF-8");
    assertTrue(xml, xml.contains("<cheat type=\"raw\" name=\"Lives\" enabled=\"false\">"));
    // The cb cheat, unnamed and on, is written with the type attribute alone.
    assertTrue(xml, xml.contains("<code>03000000 12</code>") && xml.contains("<cheat type=\"cb\">"));

    controller.restart().resume();
    // Deleting row 0 leaves the cb cheat checked, with its code still on for the second console.
    contextMenu(activity, 0, 1);
    assertEquals(1, activity.cheatList.getCount());
    assertTrue(activity.cheatList.isItemChecked(0));
    assertEquals(1, codesOn(second));
    contextMenu(activity, 0, 1);
    assertEquals(0, codesOn(first));
    controller.pause().stop();
    // Once every cheat is deleted, stopping the screen leaves no cht file at all rather than an
    // empty one.
    assertFalse(cht.exists());
  }

  @Test
  public void offersToTurnCheatsOnAndWarnsOfACheatThatDoesNotFitTheRom() throws Exception {
    TestStorage.reset();
    Link.instance = new Link();
    Link.instance.activeConsole = TestRoms.open(Link.instance, TestRoms.rom("AXVE"), "Game.gba");
    Link.instance.activeConsole.cheatStore.consoles.add(Link.instance.activeConsole);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // With cheats turned off, opening the list is expected to offer to turn them on.
    prefs.edit().putBoolean("enableCheats", false).commit();

    CheatsActivity activity = Robolectric.buildActivity(CheatsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.cheats_disabled_warning), shadowOf(offer).getMessage().toString());
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Accepting the offer stores enableCheats as true.
    assertTrue(prefs.getBoolean("enableCheats", false));

    // The stand-in core refuses a code whose shape does not fit its type: the cheat stays listed.
    Intent result = new Intent().putExtra("cheatType", "cb").putExtra("cheatName", "").putExtra("cheatCode", new String[] {"82000000 12345678"});
    activity.findViewById(R.id.new_cheat).performClick();
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
    AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.cheats_rom_mismatch), shadowOf(warning).getMessage().toString());
    assertEquals(1, activity.cheatList.getCount());
  }

  @Test
  public void codesAreCheckedAndNormalisedPerType() {
    // raw accepts a colon, a space or nothing between address and value, and several codes per
    // line or per newline. Values are uppercased and keep their typed width: ff stays two digits
    // and 00ab stays four.
    assertArrayEquals(new String[] {"02000000 FF", "03000000 1234ABCD", "02000010 00AB"},
        save("raw", "02000000:ff 03000000 1234abcd\n0200001000ab"));
    // gs1 and gs3 both come out as 8 + 8 digits.
    assertArrayEquals(new String[] {"01234567 89ABCDEF"}, save("gs1", "0123456789abcdef"));
    assertArrayEquals(new String[] {"01234567 89ABCDEF"}, save("gs3", "01234567 89abcdef"));
    assertArrayEquals(new String[] {"82000000 1234"}, save("cb", "820000001234"));
    assertArrayEquals(new String[] {"82000000 1234"}, save("auto", "82000000 1234"));
    // auto splits sixteen digits as 8 + 8 and accepts the colon form too.
    assertArrayEquals(new String[] {"02000000 12345678"}, save("auto", "0200000012345678"));
    assertArrayEquals(new String[] {"02000000 FF"}, save("auto", "02000000:ff"));
    // Refused: a three-digit value, a non-hex G, a four-digit gs1 value, an eight-digit cb value,
    // an address with no value and empty input.
    assertNull(save("raw", "02000000 123"));
    assertNull(save("raw", "02000000:ff 0200000G 12"));
    assertNull(save("gs1", "01234567 89AB"));
    assertNull(save("cb", "82000000 12345678"));
    assertNull(save("auto", "82000000"));
    assertNull(save("auto", ""));
  }

  @Test
  public void editFormStartsFromTheCheatAndBackWithoutChangesReturnsNothing() {
    Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditCheatActivity.class).putExtra("cheatIndex", 1)
        .putExtra("cheatType", "gs3").putExtra("cheatName", "Inf HP").putExtra("cheatCode", new String[] {"01234567 89ABCDEF", "76543210 FEDCBA98"});
    EditCheatActivity activity = Robolectric.buildActivity(EditCheatActivity.class, edit).setup().get();
    // A cheatIndex extra makes this an edit form; the codes are joined with newlines into the one
    // text field.
    assertEquals("Edit cheat", activity.getTitle().toString());
    EditCheatActivity.CheatFragment form = (EditCheatActivity.CheatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
    assertEquals("01234567 89ABCDEF\n76543210 FEDCBA98", form.cheatCodePref.getText());
    // Back with nothing changed finishes with RESULT_CANCELED instead of returning the cheat.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

    // The form is not persistent: a new cheat starts empty with the type "auto".
    save("cb", "820000001234");
    // A cheat saved just before must not carry into the next new form, neither through its fields
    // nor through the default preferences.
    EditCheatActivity fresh = Robolectric.buildActivity(EditCheatActivity.class).setup().get();
    form = (EditCheatActivity.CheatFragment) fresh.getSupportFragmentManager().findFragmentById(R.id.main);
    assertEquals("New cheat", fresh.getTitle().toString());
    assertEquals("auto", form.cheatTypePref.getValue());
    assertNull(form.cheatCodePref.getText());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(fresh).contains("cheatCode"));
  }
}
