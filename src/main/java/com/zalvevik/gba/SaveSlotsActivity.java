/*
 * Lists the save-state slots of one ROM for either saving or loading, and returns the chosen slot
 * file and slot number to the caller. The static helpers map a ROM name and a slot number to files
 * in the save directory. Those helpers also let other code check for existing states or delete
 * them together with their screenshots. Save mode shows all ten writable slots; load mode shows
 * only slots with existing files, plus an optional new-game row.
 */
package com.zalvevik.gba;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveSlotsActivity extends ListActivity {

  /** The order of slots when displayed in the UI. */
  public static int[] loadSlotOrder = { 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  /**
   * Slot 10 is left out, so the user can never pick the autosave slot for saving.
   */
  private static int[] saveSlotOrder = {     0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

  boolean saveMode;

  private SaveSlotAdapter adapter;

  /** @return Whether any saved snapshots exist for the given ROM. */
  public static boolean hasSaveStates(String romName) {
    File saveDir = StoragePaths.getSaveDir();
    // Every load slot is checked, so an autosave alone counts as a saved state.
    for (int id : loadSlotOrder) {
      if (slotFile(saveDir, romName, id).exists()) {
        return true;
      }
    }
    return false;
  }

  /** @return The file for the given save slot. */
  public static File getSaveStateFile(String romName, int slot) {
    return slotFile(StoragePaths.getSaveDir(), romName, slot);
  }

  /** Deletes all save states for the given ROM. */
  public static void deleteSaveStates(String romName) {
    File saveDir = StoragePaths.getSaveDir();
    for (int id : loadSlotOrder) {
      File file = slotFile(saveDir, romName, id);
      if (file.exists()) {
        deleteStateFile(file);
      }
    }
  }

  public static File slotFile(File saveDir, String romName, int slot) {
    // For example, romName "game" and slot 3 give "game.st3" in saveDir.
    return new File(saveDir, romName + ".st" + slot);
  }

  /** Deletes the given state file and its screenshot. @return True if the file was deleted. */
  public static boolean deleteStateFile(File file) {
    // The screenshot is removed only when the state file itself was deleted.
    if (file.delete()) {
      screenshotFile(file).delete();
      return true;
    }
    return false;
  }

  static File screenshotFile(File stateFile) {
    // For example, "game.st3" gives "game.st3.png" in the same folder.
    return new File(stateFile.getAbsolutePath() + ".png");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    saveMode = intent.getBooleanExtra("saveMode", false);
    setTitle(saveMode ? R.string.save_state_title : R.string.load_state_title);
    String romName = intent.getStringExtra("romName");
    File saveDir = StoragePaths.getSaveDir();
    List slotFiles = new ArrayList();
    List slotIds = new ArrayList();

    // Save mode lists every writable slot, including empty ones, so a new state can be written to
    // any of them.
    if (saveMode) {
      for (int id : saveSlotOrder) {
        File file = slotFile(saveDir, romName, id);
        slotFiles.add(file);
        slotIds.add(id);
      }

    } else {
      for (int id : loadSlotOrder) {
        File file = slotFile(saveDir, romName, id);
        if (file.exists()) {
          slotFiles.add(file);
          slotIds.add(id);
        }
      }
      if (intent.getBooleanExtra("newGame", false)) {
        // The null file with id -1 marks a "new game" row, which is shown after all existing
        // states.
        slotFiles.add(null);
        slotIds.add(-1);
      }
    }

    adapter = new SaveSlotAdapter(this, slotFiles, slotIds);
    setListAdapter(adapter);
    getListView().setOnCreateContextMenuListener(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    File stateFile = (File)getListView().getItemAtPosition(info.position);
    // Empty save slots and the null new-game row get no delete option.
    if (stateFile != null && stateFile.exists()) {
      // The row id is passed to slotLabel as the slot number.
      menu.setHeaderTitle(slotLabel((int) info.id));
      menu.add(Menu.NONE, 1, 0, R.string.delete);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    switch (item.getItemId()) {
    case 1:
      adapter.removeSlot(menuInfo.position);
      // When the last row has been removed, nothing is left to choose, so the activity closes.
      if (adapter.getCount() == 0) {
        finish();
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // The null new-game row finishes without setting a result, so the caller receives the default
    // canceled result.
    File stateFile = (File)list.getItemAtPosition(position);
    if (stateFile != null) {
      // In load mode, a row whose file has vanished is ignored and the list stays open.
      if (!saveMode && !stateFile.exists()) {
        return;
      }
      Intent intent = new Intent();
      intent.setData(Uri.fromFile(stateFile));
      intent.putExtra("saveSlot", (int) id);
      setResult(RESULT_OK, intent);
    }
    finish();
  }

  String slotLabel(int slot) {
    // For example, 10 gives the autosave label, 0 gives the quick label, and 3 gives the numbered
    // label formatted with 3.
    switch (slot) {
    case 10:
      return getString(R.string.slot_autosave);
    case 0:
      return getString(R.string.slot_quick);
    default:
      return getString(R.string.slot_nth, slot);
    }
  }
}
