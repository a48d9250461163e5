/*
 * Robolectric tests that drive the emulator's game screen the way a user would. Each test writes a
 * generated ROM to a temporary folder and opens the activity with a VIEW intent. It waits until a
 * console is active and the attached host surface has drawn frames, then acts through the back-key
 * menu, dialogs, function keys or preference edits. Every opened controller is kept in a list, and
 * the teardown finishes and destroys any that are still alive, newest first. Helpers read the
 * frame counter out of saved states, tap rows or views by their shown text, and relay the slot
 * screen's result back to the game screen.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.zalvevik.gba.input.ChangeListener;
import com.zalvevik.gba.input.InputHandler;
import com.zalvevik.gba.peripheral.BrightnessButtonController;
import com.zalvevik.gba.peripheral.SolarSensorController;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The game screen, opened with a ROM file as the ROM browser opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostBitmap.class)
public class EmulatorActivityTest {
  /**
   * ROM, BIOS and patch files are written here; the rule deletes the folder after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every controller built by open(), in opening order; closeAll walks it backwards and frames()
   * treats the last entry as the activity to refocus.
   */
  private final List<ActivityController<EmulatorActivity>> opened = new ArrayList<>();
  private SharedPreferences prefs;
  private HostSurface surface;

  @Before
  public void storage() {
    TestStorage.reset();
    // The activity reads these default preferences; tests edit them with commit() so each change
    // is written before the next assertion runs.
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
  }

  @After
  public void closeAll() {
    // Newest instances close first; controllers a test already destroyed itself are skipped so
    // their lifecycle is not driven a second time.
    for (int i = opened.size() - 1; i >= 0; i--) {
      ActivityController<EmulatorActivity> controller = opened.get(i);
      if (!controller.get().isDestroyed()) {
        // finish() comes before destroy so the activity is finishing rather than being recreated;
        // the first test shows that this path stops the service and clears the active console.
        controller.get().finish();
        controller.pause().stop().destroy();
      }
    }
  }

  /**
   * The file name's stem becomes the console's romName, so "Game.gba" loads as "Game" and its
   * saves are filed under that name.
   */
  private File rom(String name, String code) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), TestRoms.rom(code));
    return file;
  }

  /**
   * Polls up to 1000 rounds, idling the main looper and sleeping 10 ms each time (at least about
   * 10 s), so results that other threads post to the main looper are delivered between checks; the
   * final assertion fails if the condition never held.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  /** Opens the ROM from a VIEW intent, waits for the load, then gives the game its surface. */
  private ActivityController<EmulatorActivity> open(File rom) throws Exception {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), app, EmulatorActivity.class);
    // setup() returns before the ROM has finished loading, which is why the next step waits for
    // activeConsole to be set.
    ActivityController<EmulatorActivity> controller = Robolectric.buildActivity(EmulatorActivity.class, view).setup();
    opened.add(controller);
    EmulatorActivity activity = controller.get();
    await(() -> activity.link.activeConsole != null);
    // The window gets focus before the surface is attached; two frames must then arrive within
    // 5000 ms, proving the emulation loop runs before the test acts.
    controller.windowFocusChanged(true);
    surface = HostSurface.attach(activity.surfaceView);
    assertTrue(surface.awaitFrames(2, 5000));
    return controller;
  }

  /**
   * Adds a fake sensor of this type to Robolectric's SensorManager; tests call it before open() so
   * the sensor is already listed when the activity starts.
   */
  private void sensor(int type) {
    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
  }

  /**
   * Saves the state to memory and reads a little-endian 32-bit int at byte 49; state files read
   * elsewhere use the same offset, so the values compare directly.
   */
  private static int frameCount(Console console) {
    return ByteBuffer.wrap(console.saveStateToMemory(), 49, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  /** Lets frames pass, after the window got its focus back from a closed dialog as on Android. */
  private void frames(int count) throws InterruptedException {
    // menu() told the activity it lost focus, and no window manager gives it back, so when no
    // dialog is left showing, focus is returned to the last opened activity by hand. While a
    // dialog still shows, focus stays lost.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog == null || !dialog.isShowing()) {
      opened.get(opened.size() - 1).get().onWindowFocusChanged(true);
    }
    assertTrue(surface.awaitFrames(count, 5000));
  }

  /** Back opens the game menu, which takes the window focus; this taps the item showing the text. */
  private void menu(EmulatorActivity activity, int item) {
    // Only a key-down event is sent; the menu dialog exists once the looper has idled.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog menu = ShadowDialog.getLatestDialog();
    assertTrue(menu.isShowing());
    // Mirrors Android taking window focus away when the dialog appears; frames() later returns it.
    activity.onWindowFocusChanged(false);
    // The item label is resolved from the string resource and searched for anywhere in the
    // dialog's view tree.
    assertTrue(tap(menu.getWindow().getDecorView(), activity.getString(item)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps what shows the text: a list row, or the clickable view around a text. */
  private static boolean tap(View view, String text) {
    // Children that are laid out are matched first and clicked with their adapter position, which
    // is the first visible position plus the child index, e.g. first visible 3 and child 1 give
    // position 4. If no laid-out row matches, the adapter items are compared by String.valueOf and
    // clicked through the shadow.
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      for (int i = 0; i < list.getChildCount(); i++) {
        if (shows(list.getChildAt(i), text)) {
          int position = list.getFirstVisiblePosition() + i;
          return list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
        }
      }
      for (int i = 0; i < list.getCount(); i++) {
        if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
          return shadowOf(list).performItemClick(i);
        }
      }
      return false;
    }
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      // Climbs from the matching text to the nearest clickable ancestor but stops below a
      // ListView, so the list itself is never clicked this way; the tap fails if no ancestor is
      // clickable.
      while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof ListView)) {
        view = (View) view.getParent();
      }
      return view.isClickable() && view.performClick();
    }
    // Depth-first search: the first subtree that handles the tap wins and the rest are not
    // visited.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (tap(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean shows(View view, String text) {
    // True when this view, or any view below it, is a TextView showing exactly the text.
    if (view instanceof TextView) {
      return text.equals(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Starts the activity the game screen asked for, lets the user tap, and hands the result back. */
  private void slot(EmulatorActivity activity, String label) {
    // The game screen started the slot screen for a result. The test builds that activity from the
    // same intent, taps the row, and delivers its result code and data back to the game screen.
    Intent request = shadowOf(activity).getNextStartedActivity();
    SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class, request).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(tap(slots.getListView(), label));
    shadowOf(activity).receiveResult(request, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
  }

  @Test
  public void opensTheRomDrawsItsFramesAndShowsAppRunning() throws Exception {
    // A battery file named after the ROM stem is written before opening so the load picks it up.
    File battery = new File(StoragePaths.getSaveDir(), "Game.sav");
    Files.write(battery.toPath(), new byte[] {1, 0, 0, 0});
    EmulatorActivity activity = open(rom("Game.gba", "AGME")).get();

    assertEquals("Game", activity.link.activeConsole.romName);
    // The stand-in shows the battery save's counter as squares at the top left: bit 0 is set.
    assertEquals(0xffffff00, activity.session.captureFrame().getPixel(5, 5));
    // Robolectric only records the started service, so the test builds it and runs startCommand
    // itself to see the foreground notification.
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(EmulatorService.class.getName(), service.getComponent().getClassName());
    ServiceController<EmulatorService> running = Robolectric.buildService(EmulatorService.class, service).create().startCommand(0, 1);
    Notification notification = shadowOf(running.get()).getLastForegroundNotification();
    assertEquals(activity.getString(R.string.app_running), notification.tickerText.toString());

    activity.finish();
    opened.get(0).pause().stop().destroy();
    // Destroying the finished activity stops the service and clears the active console.
    assertEquals(EmulatorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(activity.link.activeConsole);
  }

  private static File ips(File file, int offset, String bytes) throws Exception {
    // A minimal IPS patch: "PATCH", then one record with a 3-byte offset whose high byte is 0, a
    // 2-byte length whose high byte is 0, the bytes, and "EOF". For example, offset 0xAC and
    // "V49J" give 00 00 AC 00 04. Only offsets below 0x10000 and up to 255 bytes fit.
    byte[] head = {'P', 'A', 'T', 'C', 'H', 0, (byte) (offset >> 8), (byte) offset, 0, (byte) bytes.length()};
    // ISO-8859-1 maps each char to a single byte, so header bytes and text round-trip unchanged.
    Files.write(file.toPath(), (new String(head, "ISO-8859-1") + bytes + "EOF").getBytes("ISO-8859-1"));
    return file;
  }

  @Test
  public void loadingTakesBiosRomConfigAutoSaveSlotAndStoredPatch() throws Exception {
    // 100 bytes is below the 16384-byte minimum checked in biosIsUsedOnlyWhenItHasAtLeast16KiB, so
    // the load reports load_bios_failed and runs without a BIOS.
    File bios = new File(folder.getRoot(), "short.bin");
    Files.write(bios.toPath(), new byte[100]);
    prefs.edit().putBoolean("useBios", true).putString("biosUri", Uri.fromFile(bios).toString())
        .putBoolean("autoSave", true).commit();
    File game = rom("Drill.gba", "V49E");
    ActivityController<EmulatorActivity> first = open(game);
    assertTrue(ShadowToast.showedToast(app.getString(R.string.load_bios_failed)));
    // This ROM code makes the console list a rumble addon, so a rumble input device is registered;
    // turning enableRumble off removes it at once.
    assertTrue(first.get().link.activeConsole.addons.contains("rumble"));
    assertTrue(first.get().inputDevices.containsKey("rumble"));
    prefs.edit().putBoolean("enableRumble", false).commit();
    assertFalse(first.get().inputDevices.containsKey("rumble"));
    // Forty frames run before closing, so the auto-save written on close carries a frame count of
    // at least 40.
    frames(40);
    first.get().finish();
    first.pause().stop().destroy();
    // With autoSave on, closing writes the state to slot 10.
    File auto = SaveSlotsActivity.getSaveStateFile("Drill", 10);
    assertTrue(auto.exists());

    Console console = open(game).get().link.activeConsole;
    // Reopening resumes from the auto-save, so the counter continues from 40 or more instead of
    // starting over.
    assertTrue(frameCount(console) >= 40);
    opened.get(1).get().finish();
    opened.get(1).pause().stop().destroy();

    // A patch stored for "Drill" turns the game code into V49J while the ROM loads; the
    // auto-save of the unpatched ROM then no longer fits it.
    File patch = ips(new File(folder.getRoot(), "drill.ips"), 0xAC, "V49J");
    // The patch is stored straight into the patch_list table of the Room database, keyed by the
    // ROM name "Drill".
    com.zalvevik.gba.db.RomDatabase.getInstance(app).getOpenHelper().getWritableDatabase()
        .execSQL("INSERT INTO patch_list (name, uri) VALUES (?, ?)", new Object[] {"Drill", Uri.fromFile(patch).toString()});
    assertEquals("V49J", new String(open(game).get().link.activeConsole.getRomCode()));
    assertTrue(ShadowToast.showedToast(app.getString(R.string.savestate_error_rom_mismatch)));
  }

  @Test
  public void savesAndLoadsStatesThroughTheSlotScreen() throws Exception {
    EmulatorActivity activity = open(rom("Game.gba", "AGME")).get();
    // No state has been saved yet, so Load state only shows a toast and starts no slot screen.
    menu(activity, R.string.load_state);
    assertTrue(ShadowToast.showedToast(app.getString(R.string.savestate_not_avail)));

    menu(activity, R.string.save_state);
    // slot_nth formatted with 2 gives the row label; saving writes the state file and a screenshot
    // beside it.
    slot(activity, app.getString(R.string.slot_nth, 2));
    File state = SaveSlotsActivity.getSaveStateFile("Game", 2);
    assertTrue(SaveSlotsActivity.screenshotFile(state).exists());
    int saved = ByteBuffer.wrap(Files.readAllBytes(state.toPath()), 49, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    // Thirty frames pass before loading. Without the load the counter would be at least saved+30,
    // so a value below saved+20 proves the state was restored.
    frames(30);
    menu(activity, R.string.load_state);
    slot(activity, app.getString(R.string.slot_nth, 2));
    assertTrue(frameCount(activity.link.activeConsole) < saved + 20);

    // A file that is not a state makes the load fail with the savestate_error toast.
    Files.write(state.toPath(), "not a state".getBytes());
    menu(activity, R.string.load_state);
    slot(activity, app.getString(R.string.slot_nth, 2));
    assertTrue(ShadowToast.showedToast(app.getString(R.string.savestate_error)));
  }

  private static float speed(EmulatorActivity activity) throws Exception {
    // speedMultiplier is private to EmulationLoop, which activity.session is, so it is read by
    // reflection.
    Field field = EmulationLoop.class.getDeclaredField("speedMultiplier");
    field.setAccessible(true);
    return field.getFloat(activity.session);
  }

  /** The title of the last picture put into the gallery (Robolectric has no media provider). */
  private String galleryTitle() {
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
    // The last insert must target the external images collection; its DISPLAY_NAME is the
    // screenshot's title.
    ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
    return insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME);
  }

  private static void ok(AlertDialog dialog) {
    // Clicks the positive button, then idles so work the click posted to the main looper runs
    // before the test checks its result.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog alert() {
    // Fails unless the latest dialog is showing; the cast requires it to be an
    // android.app.AlertDialog.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  @Test
  public void menuFastForwardsTakesScreenshotsResetsAndCloses() throws Exception {
    // With "4x" set, the Fast forward item sets the multiplier to 4. The menu then offers
    // no_fast_forward, which puts it back to 1.
    prefs.edit().putString("fastForwardSpeed", "4x").commit();
    EmulatorActivity activity = open(rom("Game.gba", "AGME")).get();
    menu(activity, R.string.fast_forward);
    assertEquals(4f, speed(activity), 0);
    menu(activity, R.string.no_fast_forward);
    assertEquals(1f, speed(activity), 0);

    menu(activity, R.string.screenshot);
    // Screenshot titles begin with the ROM name and an underscore.
    assertTrue(galleryTitle().startsWith("Game_"));

    frames(30);
    // After 30 frames, a confirmed reset drops the counter below 20.
    menu(activity, R.string.reset_game);
    ok(alert());
    assertTrue(frameCount(activity.link.activeConsole) < 20);

    // A second console of the same game, then Close asks, and unticking the box stops the asking.
    menu(activity, R.string.link_local);
    assertTrue(tap(alert().getListView(), "Game"));
    assertEquals(2, activity.link.consoles.size());
    menu(activity, R.string.close);
    // The close confirmation holds a checkbox; unticking it before OK stores confirmOnClose as
    // false.
    CheckBox ask = alert().findViewById(R.id.confirm_on_close);
    ask.setChecked(false);
    ok(alert());
    assertEquals(1, activity.link.consoles.size());
    assertFalse(prefs.getBoolean("confirmOnClose", true));
    // With two consoles, Close removes only the active one and the activity keeps running.
    assertFalse(activity.isFinishing());

    menu(activity, R.string.link_local);
    assertTrue(tap(alert().getListView(), "Game"));
    menu(activity, R.string.close_all);
    ok(alert());
    // Close all finishes the activity itself.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void settingsChangedWhilePlayingApplyAtOnce() throws Exception {
    // A light sensor must exist for the light_sensor solar mode; this ROM code gives the console a
    // "solar" device, which starts as brightness buttons.
    sensor(Sensor.TYPE_LIGHT);
    EmulatorActivity activity = open(rom("Sunny.gba", "U3IE")).get();
    Console console = activity.link.activeConsole;
    assertTrue(activity.inputDevices.get("solar") instanceof BrightnessButtonController);
    // Each commit is followed directly by its assertion, so the activity applies every setting
    // while it plays, with no restart.
    prefs.edit().putString("solarEmulation", "light_sensor").commit();
    assertTrue(activity.inputDevices.get("solar") instanceof SolarSensorController);
    prefs.edit().putBoolean("enableSound", false).commit();
    assertNull(activity.audioTrack);
    prefs.edit().putBoolean("enableSound", true).commit();
    prefs.edit().putString("soundFrequency", "22050").commit();
    // Re-enabling sound and then changing the frequency leaves an audio track running at 22050 Hz.
    assertEquals(22050, activity.audioTrack.getSampleRate());
    prefs.edit().putBoolean("enableVKeypad", false).commit();
    assertNull(activity.virtualKeypad);
    prefs.edit().putString("useSensor", "tilt").commit();
    assertTrue(activity.inputHandlers.contains(activity.sensorInput));
    prefs.edit().putString("screenOrientation", "portrait").commit();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    prefs.edit().putBoolean("fullScreenMode", false).commit();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    prefs.edit().putBoolean("enableCheats", false).commit();
    // Turning cheats off takes the console out of the cheat store's consoles; turning them on puts
    // it back.
    assertTrue(console.cheatStore.consoles.isEmpty());
    prefs.edit().putBoolean("enableCheats", true).commit();
    assertTrue(console.cheatStore.consoles.contains(console));
    activity.setFastForward(true);
    prefs.edit().putString("fastForwardSpeed", "2x").commit();
    assertEquals(2f, speed(activity), 0);
    // Switching the trigger to hold clears a fast forward that was toggled on.
    prefs.edit().putString("fastForwardTrigger", "hold").commit();
    assertFalse(activity.fastForward);
    // Confirms the game still draws frames after all these changes.
    frames(5);
  }

  @Test
  public void newRomIntentSecondInstanceAndRotation() throws Exception {
    ActivityController<EmulatorActivity> controller = open(rom("One.gba", "AONE"));
    Console one = controller.get().link.activeConsole;
    // recreate() acts like a rotation; the new instance's link still holds the same console
    // object.
    controller.recreate();
    assertSame(one, controller.get().link.activeConsole);
    // The new instance needs focus and its own surface before frames can be awaited.
    controller.windowFocusChanged(true);
    surface = HostSurface.attach(controller.get().surfaceView);
    frames(2);

    // A new VIEW intent for another ROM replaces the running console, removing One from the link's
    // consoles.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom("Two.gba", "ATWO"))));
    await(() -> controller.get().link.activeConsole != null && "Two".equals(controller.get().link.activeConsole.romName));
    assertFalse(controller.get().link.consoles.contains(one));

    File battery = new File(StoragePaths.getSaveDir(), "Two.sav");
    // Two has no battery file until another game is opened; opening Three writes Two's battery
    // save, and the first instance's link then reports Three as active.
    assertFalse(battery.exists());
    open(rom("Three.gba", "ATHR"));
    assertTrue(battery.exists());
    assertEquals("Three", controller.get().link.activeConsole.romName);
  }

  @Test
  public void functionKeysQuickSaveLoadFastForwardScreenshotAndMenu() throws Exception {
    EmulatorActivity activity = open(rom("Game.gba", "AGME")).get();
    TestKeys keys = new TestKeys();
    // Each press hands the added handler a key mask, and the assertions after each call show its
    // effect.
    activity.addInputHandler(keys);
    keys.press(0x20000);
    keys.press(0);
    // After the first press and release, the slot 0 state file exists, and its frame counter is
    // read for comparison.
    File quick = SaveSlotsActivity.getSaveStateFile("Game", 0);
    int saved = ByteBuffer.wrap(Files.readAllBytes(quick.toPath()), 49, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    frames(30);
    // This combined mask restores slot 0: after 30 more frames, the counter is back below
    // saved+20.
    keys.press(0x10000 | 0x1);
    assertTrue(frameCount(activity.link.activeConsole) < saved + 20);

    // Fast forward toggles on each press, or follows the key in hold mode, and never while linked.
    keys.press(0x40000);
    keys.press(0);
    assertTrue(activity.fastForward);
    keys.press(0x40000);
    assertFalse(activity.fastForward);
    prefs.edit().putString("fastForwardTrigger", "hold").commit();
    keys.press(0);
    keys.press(0x40000);
    assertTrue(activity.fastForward);
    keys.press(0);
    assertFalse(activity.fastForward);
    // While a link protocol is set, the press leaves fast forward off; the field is cleared again
    // before the check.
    activity.linkProtocol = new unnamed.LinkProtocol(activity.linkHandler, null);
    keys.press(0x40000);
    activity.linkProtocol = null;
    assertFalse(activity.fastForward);

    keys.press(0x80000);
    assertTrue(galleryTitle().startsWith("Game_"));
    keys.press(0x100000);
    shadowOf(Looper.getMainLooper()).idle();
    // The last key opens the game menu, which shows once the looper idles.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void fastForwardSpeedIsTheNumberBeforeTheSuffixElse8() throws Exception {
    EmulatorActivity activity = open(rom("Game.gba", "AGME")).get();
    activity.fastForward = true;
    // The number before the trailing x is parsed as a float; "x", "fast", the empty string and
    // null carry no number and give 8.
    String[] values = {"4x", "1.5x", "x", "fast", "", null};
    float[] speeds = {4f, 1.5f, 8f, 8f, 8f, 8f};
    for (int i = 0; i < values.length; i++) {
      activity.prefs.edit().putString("fastForwardSpeed", values[i]).commit();
      activity.updateFastForwardSpeed();
      assertEquals(values[i], speeds[i], speed(activity), 0);
    }
    // With fast forward off, the multiplier is 1 whatever the setting holds.
    activity.fastForward = false;
    activity.updateFastForwardSpeed();
    assertEquals(1f, speed(activity), 0);
  }

  @Test
  public void biosIsUsedOnlyWhenItHasAtLeast16KiB() throws Exception {
    File game = rom("Game.gba", "AGME");
    // 16384 and 20000 bytes are accepted; 16383, one byte short, is rejected.
    int[] sizes = {16384, 20000, 16383};
    for (int i = 0; i < sizes.length; i++) {
      File bios = new File(folder.getRoot(), "bios" + i + ".bin");
      Files.write(bios.toPath(), new byte[sizes[i]]);
      prefs.edit().putBoolean("useBios", true).putString("biosUri", Uri.fromFile(bios).toString()).commit();
      ActivityController<EmulatorActivity> controller = open(game);
      // The stand-in's state records whether a BIOS is loaded.
      assertEquals(i < 2 ? 1 : 0, controller.get().link.activeConsole.saveStateToMemory()[8]);
      // Only the rejected size shows the load_bios_failed toast.
      assertEquals(i == 2, ShadowToast.showedToast(app.getString(R.string.load_bios_failed)));
      controller.get().finish();
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void orientationIsLockedWhereItIsWhileAGyroGameRunsElseTheSetting() throws Exception {
    // A gyroscope is registered, and this ROM code runs a gyro game.
    sensor(Sensor.TYPE_GYROSCOPE);
    EmulatorActivity activity = open(rom("Twisted.gba", "RZWE")).get();
    prefs.edit().putBoolean("lockScreenOrientation", true).commit();
    // Robolectric's default configuration is portrait, so turning the lock on requests portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    prefs.edit().putString("screenOrientation", "landscape").commit();
    // A landscape setting takes effect at once while the lock is on; with the lock off, the
    // setting's sensor mode is requested.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    prefs.edit().putString("screenOrientation", "sensor").putBoolean("lockScreenOrientation", false).commit();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
  }
}
