package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The ROM browser as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivity.class)
public class MainActivityTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File dir;
  private File rom;

  @Before
  public void roms() throws Exception {
    dir = folder.newFolder("roms");
    new File(dir, "sub").mkdir();
    rom = write(new File(dir, "zelda.gba"), TestRoms.rom("AZLE"));
    write(new File(dir, "Advance.GBA"), new byte[1]);
    write(new File(dir, "notes.txt"), new byte[1]);
    write(new File(dir, ".hidden.gba"), new byte[1]);
    TestStorage.reset();
    StoragePaths.getSaveDir();
  }

  private static File write(File file, byte[] bytes) throws Exception {
    Files.write(file.toPath(), bytes);
    return file;
  }

  private static MainActivity launch(String action, boolean played) {
    if (played) {
      RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
          .putString("lastGame", "/no/such/folder").commit();
    }
    return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
  }

  private static List<String> items(MainActivity activity) {
    List<String> items = new ArrayList<>();
    for (int i = 0; i < activity.getListView().getCount(); i++) {
      items.add(activity.getListView().getItemAtPosition(i).toString());
    }
    return items;
  }

  private static void go(MainActivity activity, File folder) {
    EditText path = activity.findViewById(R.id.path);
    path.setText(folder.getPath());
    path.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
  }

  private void tap(MainActivity activity, String name) {
    shadowOf(activity.getListView()).performItemClick(items(activity).indexOf(name));
  }

  /** Long-presses the entry and picks the context menu item at index. */
  private static void longPress(MainActivity activity, String name, int item) {
    ListView list = activity.getListView();
    shadowOf(activity.getMainLooper()).idle();
    list.showContextMenuForChild(list.getChildAt(items(activity).indexOf(name)));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(menu.getListView()).performItemClick(item);
    shadowOf(activity.getMainLooper()).idle();
  }

  @Test
  public void browsesFoldersFirstAndOnlyRomsFromTheLastGamesFolder() throws Exception {
    MainActivity first = launch(Intent.ACTION_MAIN, false);
    assertEquals(first.getString(R.string.app_intro),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    ShadowDialog.reset();

    MainActivity activity = launch(Intent.ACTION_MAIN, true);
    assertEquals(0, ShadowDialog.getShownDialogs().size());
    go(activity, dir);
    assertEquals(Arrays.asList("sub/", "Advance.GBA", "zelda.gba"), items(activity));
    go(activity, new File(dir, "sub"));
    assertEquals(0, activity.getListView().getCount());
    activity.findViewById(R.id.parent_dir).performClick();
    write(new File(dir, "new.gba"), new byte[1]);
    assertNotNull("the menu's way in", activity.getActionBar());
    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    assertEquals(Arrays.asList("sub/", "Advance.GBA", "new.gba", "zelda.gba"), items(activity));
  }

  @Test
  public void pickingARomRemembersItAndOpensItInTheGameScreen() {
    MainActivity activity = launch(Intent.ACTION_MAIN, true);
    go(activity, dir);
    tap(activity, "zelda.gba");

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.fromFile(rom), started.getData());
    assertEquals(EmulatorActivity.class.getName(), started.getComponent().getClassName());
    MainActivity again = launch(Intent.ACTION_MAIN, false);
    assertEquals(Arrays.asList("sub/", "Advance.GBA", "zelda.gba"), items(again));
  }

  @Test
  public void createShortcutNamesTheRomAndReturnsALauncherForIt() {
    MainActivity activity = launch(Intent.ACTION_CREATE_SHORTCUT, true);
    go(activity, dir);
    tap(activity, "zelda.gba");

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText name = dialog.findViewById(R.id.name);
    assertEquals("zelda", name.getText().toString());
    name.setText("Zelda!");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("Zelda!", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    assertEquals(Intent.ACTION_VIEW, launch.getAction());
    assertEquals(Uri.fromFile(rom), launch.getData());
    assertEquals(EmulatorActivity.class.getName(), launch.getComponent().getClassName());
  }

  @Test
  public void contextMenuPatchesAndDeletesRomsAndSaves() throws Exception {
    MainActivity activity = launch(Intent.ACTION_MAIN, true);
    go(activity, dir);
    longPress(activity, "zelda.gba", 0);
    assertEquals(activity.getString(R.string.patch_error_file_not_found, "zelda.ips"),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    write(new File(dir, "zelda.ips"), "PATCH".getBytes());
    longPress(activity, "zelda.gba", 0);
    assertEquals(activity.getString(R.string.patch_error_invalid_format),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // One record writes "PATCHED" over the title at 0xA0.
    write(new File(dir, "zelda.ips"), ("PATCH\0\0\u00a0\0\u0007PATCHEDEOF").getBytes("ISO-8859-1"));
    longPress(activity, "zelda.gba", 0);
    File patched = new File(dir, "zelda (patched).gba");
    byte[] expected = TestRoms.rom("AZLE");
    System.arraycopy("PATCHED".getBytes(), 0, expected, 0xA0, 7);
    assertArrayEquals(expected, Files.readAllBytes(patched.toPath()));
    assertTrue(items(activity).contains(patched.getName()));

    File battery = write(new File(StoragePaths.getSaveDir(), "zelda.sav"), new byte[1]);
    longPress(activity, "zelda.gba", 1);
    assertFalse(battery.exists());

    write(battery, new byte[1]);
    File state = write(SaveSlotsActivity.getSaveStateFile("zelda", 1), new byte[1]);
    longPress(activity, "zelda.gba", 2);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.delete_rom_confirm, "zelda.gba"),
        ((TextView) confirm.findViewById(R.id.delete_rom_confirm)).getText().toString());
    ((CheckBox) confirm.findViewById(R.id.delete_saves)).setChecked(true);
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(rom.exists());
    assertFalse(battery.exists());
    assertFalse(state.exists());
    assertFalse(items(activity).contains("zelda.gba"));
  }
}
