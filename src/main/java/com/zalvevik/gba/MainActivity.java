/*
 * ROM picker built on FileBrowserActivity, restricted to the ROM filter list and reopening in the
 * folder of the last chosen game. Choosing a file either launches EmulatorActivity or, when the
 * activity was started to create a shortcut, opens a rename dialog instead. Context-menu actions
 * on a ROM are patching it, deleting it through a confirmation dialog, or deleting its battery
 * save. The ROM a dialog refers to is passed through the static pendingRom field, which
 * onPrepareDialog and the dialog listeners read.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvevik.gba.settings.EmulatorSettings;

import java.io.File;

public class MainActivity extends FileBrowserActivity {

  private static final int ABOUT_DIALOG = 1;
  private static final int CREATE_SHORTCUT_DIALOG = 2;
  private static final int DELETE_ROM_DIALOG = 3;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // prefs must be set before super.onCreate, because that call invokes the overridden
    // loadInitialPath below, which reads prefs.
    prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setTitle(R.string.load_rom);
    getListView().setOnCreateContextMenuListener(this);

    shortcutMode = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());

    // No saved lastGame means no ROM has been chosen yet, so the about dialog appears on the first
    // launch only.
    if (savedInstanceState == null && loadInitialPath() == null) {
      // Show the about dialog on first run.
      showDialog(ABOUT_DIALOG);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    if (!shortcutMode) {
      getMenuInflater().inflate(R.menu.main, menu);
    }
    return true;
  }

  // Handles item selections
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_settings:
      startActivity(new Intent(this, EmulatorSettings.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // Shortcut mode offers no context actions. Directories also get no menu, so every action below
    // receives a ROM file.
    if (shortcutMode) {
      return;
    }
    File romFile = getFileAt(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
    if (!romFile.isDirectory()) {
      menu.setHeaderTitle(romFile.getName());
      getMenuInflater().inflate(R.menu.main_context, menu);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    File romFile = getFileAt(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
    switch (item.getItemId()) {
    default:
      return super.onContextItemSelected(item);

    case R.id.patch_rom:
      applyPatch(romFile);
      // Patching still returns the superclass result rather than true.
      return super.onContextItemSelected(item);

    case R.id.delete_rom:
      // A managed dialog is created once per id, so the ROM is handed over through this field
      // instead of through the dialog itself.
      pendingRom = romFile;
      showDialog(DELETE_ROM_DIALOG);
      return true;

    case R.id.delete_battery_save:
      deleteSaveFile(romFile);
      return true;
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    switch (dialogId) {
    case ABOUT_DIALOG:
      return createAboutDialog();
    case CREATE_SHORTCUT_DIALOG:
      return createShortcutDialog();
    case DELETE_ROM_DIALOG:
      return createDeleteDialog();
    default:
      return super.onCreateDialog(dialogId);
    }
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)  {
    switch (dialogId) {
    case DELETE_ROM_DIALOG:
      // onPrepareDialog runs on every show, so the confirmation text and shortcut name are
      // refreshed for the current pendingRom. The text set in onCreateDialog would otherwise stay
      // stale.
      if (pendingRom != null) {
        TextView confirmMessage = dialog.findViewById(R.id.delete_rom_confirm);
        String message = getResources().getString(R.string.delete_rom_confirm, pendingRom.getName());
        confirmMessage.setText(message);
      }
      break;

    case CREATE_SHORTCUT_DIALOG:
      if (pendingRom != null) {
        EditText name = dialog.findViewById(R.id.name);
        name.setText(Console.getRomBaseName(pendingRom));
        name.selectAll();
      }
      break;
    }
  }

  @Override
  protected String loadInitialPath() {
    // The stored value is a ROM file path, not a folder. FileBrowserActivity.resolveDirectory
    // falls back to its parent directory, so the browser reopens where the last game lives.
    return prefs.getString("lastGame", null);
  }
  
  @Override
  protected String[] loadFilters() {
    return getResources().getStringArray(R.array.gba_rom_filters);
  }

  // Called when a ROM file is chosen.
  @Override
  protected void onFileChosen(File file) {
    // commit() writes synchronously, so the path is saved before the emulator activity starts.
    prefs.edit().putString("lastGame", file.getAbsolutePath()).commit();
    if (!shortcutMode) {
      startActivity(launchIntent(file));

    } else {
      // Show a dialog for renaming.
      pendingRom = file;
      showDialog(CREATE_SHORTCUT_DIALOG);
    }
  }

  // Patches the ROM if a patch file exists next to it.
  private void applyPatch(File file) {
    String path = file.getAbsolutePath();
    // For example, "/sdcard/roms/game.gba" gives "/sdcard/roms/game". A path with no dot is used
    // unchanged.
    int dot = path.lastIndexOf('.');
    String noExtension = dot >= 0 ? path.substring(0, dot) : path;
    
    // Patch the ROM if one or more ROM patches exist.
    boolean patchFileExists = false;
    String[] patchFileFilters = getResources().getStringArray(R.array.patch_file_filters);
    // Each configured patch extension is appended to the extension-less path. The first one that
    // exists is enough to attempt patching.
    for (String patchFilter : patchFileFilters) {
      if (new File(noExtension + patchFilter).exists()) {
        patchFileExists = true;
        break;
      }
    }
    int result = -1; // Default: patch file not found
    if (patchFileExists) {
      // For example, "/sdcard/roms/game (patched).gba". On result 0, the new file is added to the
      // visible list without rereading the directory.
      String patchedRomPath = noExtension + " (patched).gba";
      result = Console.patchRom(patchedRomPath, path);
      if (result == 0) {
        insertSorted(new File(patchedRomPath));
        return;
      }
    }
    
    // An error occurred while patching; alert the user and do nothing else.
    String message;
    // Result codes: -1 means no patch file was found, -3 means an invalid patch format, -4 means
    // the ROM does not match the patch. Any other nonzero code is reported as an I/O error.
    switch (result) {
    default:
      message = getString(R.string.patch_error_io);
      break;

    case -1:
      String romName = new File(noExtension).getName();
      // The message always names the ".ips" file, e.g. "game.ips", whichever patch extensions are
      // configured.
      message = getString(R.string.patch_error_file_not_found, romName + ".ips");
      break;

    case -3:
      message = getString(R.string.patch_error_invalid_format);
      break;

    case -4:
      message = getString(R.string.patch_error_rom_mismatch);
      break;
    }

    new AlertDialog.Builder(this)
      .setTitle(R.string.error)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, null)
      .show();
  }

  final void deleteSaveFile(File romFile) {
    // The battery save is the one Console writes to the save folder with the same base name,
    // e.g. "game.gba" to "save/game.sav".
    File saveFile = new File(StoragePaths.getSaveDir(), Console.getRomBaseName(romFile) + ".sav");
    saveFile.delete();
  }

  final Intent launchIntent(File file) {
    // The ROM is passed as a file URI in the data of a VIEW intent that is addressed explicitly to
    // EmulatorActivity.
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), this, EmulatorActivity.class);
  }

  // Returns the about dialog which displays a short description of this App.
  private Dialog createAboutDialog() {
    return new AlertDialog.Builder(this)
      .setIcon(R.drawable.app_icon)
      .setTitle(R.string.app_name)
      .setMessage(R.string.app_intro)
      .setPositiveButton(android.R.string.ok, null)
      .create();
  }

  private Dialog createShortcutDialog() {
    RenameClickListener okListener = new RenameClickListener(this);

    return new AlertDialog.Builder(this)
        .setTitle(R.string.shortcut_name)
        .setView(getLayoutInflater().inflate(R.layout.rename_dialog, null))
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  private Dialog createDeleteDialog() {
    DeleteSaveListener okListener = new DeleteSaveListener(this);

    return new AlertDialog.Builder(this)
        .setTitle(R.string.delete_rom)
        .setView(getLayoutInflater().inflate(R.layout.delete_rom_dialog, null))
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  /**
   * shortcutMode is true when the activity was started with ACTION_CREATE_SHORTCUT.
   */
  private boolean shortcutMode;
  private SharedPreferences prefs;

  // ROM file the shortcut or delete dialog refers to.
  static File pendingRom;
}
