/*
 * Drives the save-state slot screen for the ROM name "game": state() creates empty state files
 * through getSaveStateFile, open() starts the activity in load or save mode, and each test checks
 * the rows, the result intent, or deletion from the long-press menu. Per the assertions, slot 10
 * is labelled Autosave, slot 0 Quick save and any other slot Slot N.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotsActivityTest {
  @Before
  public void setUp() {
    TestStorage.reset();
  }

  private static File state(int slot) throws Exception {
    File file = SaveSlotsActivity.getSaveStateFile("game", slot);
    // Opening and closing the stream creates an empty file; the screen is expected to list a state
    // by the file's existence alone.
    new FileOutputStream(file).close();
    return file;
  }

  /** Opens the screen the way the game menu does (EmulatorActivity, load or save state). */
  private static SaveSlotsActivity open(boolean saveMode) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveSlotsActivity.class).putExtra("romName", "game");
    // Load mode is the default: saveMode is only added when true.
    if (saveMode) {
      intent.putExtra("saveMode", true);
    }
    return Robolectric.buildActivity(SaveSlotsActivity.class, intent).setup().get();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void loadListsExistingStatesInSlotOrderAndReturnsTheChosenSlot() throws Exception {
    state(3);
    state(0);
    // The thumbnail path is derived from the slot 10 state file; a 240x160 PNG there gives the
    // Autosave row a drawable.
    File thumbnail = SaveSlotsActivity.screenshotFile(state(10));
    try (FileOutputStream out = new FileOutputStream(thumbnail)) {
      Bitmap.createBitmap(240, 160, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(SaveSlotsActivity.hasSaveStates("game"));

    SaveSlotsActivity activity = open(false);
    ListView list = activity.getListView();
    // Only the three existing states are listed, in the order Autosave, Quick save, Slot 3,
    // whatever order the files were created in.
    assertEquals(3, list.getCount());
    View auto = list.getAdapter().getView(0, null, list);
    assertEquals("Autosave", text(auto, R.id.name));
    assertFalse(text(auto, R.id.date).isEmpty());
    assertFalse(text(auto, R.id.time).isEmpty());
    assertNotNull(((ImageView) auto.findViewById(R.id.screenshot)).getDrawable());
    assertEquals("Quick save", text(list.getAdapter().getView(1, null, list), R.id.name));
    assertEquals("Slot 3", text(list.getAdapter().getView(2, null, list), R.id.name));

    // Row 2 is slot 3, so the result carries saveSlot 3 and that state file's path.
    shadowOf(list).performItemClick(2);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(3, result.getIntExtra("saveSlot", -1));
    assertTrue(result.getData().getPath().endsWith("game.st3"));
  }

  @Test
  public void saveListsEverySlotAndReturnsAnEmptyOne() throws Exception {
    state(2);
    SaveSlotsActivity activity = open(true);
    ListView list = activity.getListView();
    // Save mode lists ten rows whose index equals the slot number, from Quick save at 0; a missing
    // slot shows Empty in its date field, the existing slot 2 does not.
    assertEquals(10, list.getCount());
    assertEquals("Quick save", text(list.getAdapter().getView(0, null, list), R.id.name));
    assertEquals("Empty", text(list.getAdapter().getView(5, null, list), R.id.date));
    assertFalse("Empty".equals(text(list.getAdapter().getView(2, null, list), R.id.date)));

    shadowOf(list).performItemClick(5);
    assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("saveSlot", -1));
  }

  @Test
  public void longPressDeletesAStateAndClosesWhenNoneIsLeft() throws Exception {
    File auto = state(10);
    File thumbnail = SaveSlotsActivity.screenshotFile(auto);
    // An empty thumbnail file is enough to check that deleting the autosave removes it too.
    new FileOutputStream(thumbnail).close();
    File quick = state(0);
    SaveSlotsActivity activity = open(false);
    ListView list = activity.getListView();
    // Idling the looper lets the list lay out its rows so getChildAt returns them.
    shadowOf(activity.getMainLooper()).idle();

    // Child 1 is Quick save because Autosave sorts first; menu item 0 deletes it, leaving one row.
    list.showContextMenuForChild(list.getChildAt(1));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Quick save", shadowOf(menu).getTitle().toString());
    shadowOf(menu.getListView()).performItemClick(0);
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(quick.exists());
    assertEquals(1, list.getCount());

    list.showContextMenuForChild(list.getChildAt(0));
    menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Autosave", shadowOf(menu).getTitle().toString());
    shadowOf(menu.getListView()).performItemClick(0);
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(auto.exists());
    assertFalse(thumbnail.exists());
    // Deleting the last state finishes the screen.
    assertTrue(activity.isFinishing());
  }
}
