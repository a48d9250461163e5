/*
 * Robolectric tests for the settings screen. Each test opens EmulatorSettings and taps a header in
 * the header list by its index, as a user would, to load that page into the detail pane. It then
 * checks preference values, summaries and enabled states, the intents the page starts, and the
 * dialogs it shows. A fresh temporary folder is exposed through the HostDocuments provider under
 * the authority "picked", so document and tree pickers can be answered with real files. Header
 * indexes follow the page order in the defaults table, with the about page at index 8.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;
import com.zalvevik.gba.settings.KeyProfilesActivity;
import com.zalvevik.gba.settings.LayoutsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EmulatorSettingsTest {
  /**
   * Held as a string and compared with the class name of started intents' components.
   */
  private static final String EDITOR = "com.zalvevik.gba.settings.LayoutEditor";
  private Application app;
  private SharedPreferences prefs;
  private EmulatorSettings activity;

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    TestStorage.reset();
    // Each test gets its own temporary folder; registering HostDocuments under "picked" makes
    // document Uris with that authority resolve to files inside it.
    HostDocuments.parent = Files.createTempDirectory("picked").toFile();
    Robolectric.setupContentProvider(HostDocuments.class, "picked");
  }

  private EmulatorSettings open(Intent intent) {
    activity = Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
    return activity;
  }

  private PreferenceHeaderFragmentCompat main() {
    // The header fragment sits in R.id.main, and both the header pane and the detail pane live in
    // its child fragment manager.
    return (PreferenceHeaderFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main);
  }

  private Fragment child(int id) {
    return main().getChildFragmentManager().findFragmentById(id);
  }

  /** Opens the settings and taps the header at index, as a user does. */
  @SuppressWarnings("unchecked")
  private <T extends Fragment> T page(int index) {
    // The activity is opened on first use only, so tests that opened it with their own intent keep
    // it, and later calls reuse it.
    if (activity == null) {
      open(new Intent(app, EmulatorSettings.class));
    }
    ((PreferenceFragmentCompat) child(R.id.preferences_header)).getPreferenceScreen().getPreference(index).performClick();
    // Idling lets the fragment transaction started by the click commit before the detail pane is
    // read.
    idle();
    return (T) child(R.id.preferences_detail);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static <T extends Preference> T pref(Fragment page, String key) {
    return ((PreferenceFragmentCompat) page).findPreference(key);
  }

  private static Object value(Preference p) {
    // Returns a switch or checkbox state, a list value, or otherwise a seek bar's int; any other
    // preference type fails the cast.
    return p instanceof TwoStatePreference ? (Object) ((TwoStatePreference) p).isChecked()
        : p instanceof ListPreference ? ((ListPreference) p).getValue() : (Object) ((SeekBarPreference) p).getValue();
  }

  private Intent nextStarted() {
    return shadowOf(activity).getNextStartedActivity();
  }

  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static File appFolder() {
    return StoragePaths.getConfigDir().getParentFile();
  }

  @Test
  @Config(qualifiers = "w1024dp-h768dp")
  public void opensHeaderListWithFirstPageBesideItOrTheInitialPage() {
    open(new Intent(app, EmulatorSettings.class));
    assertTrue(child(R.id.preferences_header) instanceof EmulatorSettings.HeaderFragment);
    assertTrue(child(R.id.preferences_detail) instanceof EmulatorSettings.InputFragment);
    assertFalse(main().getSlidingPaneLayout().isSlideable());

    // The initialPage extra chooses the first detail page by class name.
    open(new Intent(app, EmulatorSettings.class)
        .putExtra("initialPage", EmulatorSettings.AdvancedFragment.class.getName()));
    assertTrue(child(R.id.preferences_detail) instanceof EmulatorSettings.AdvancedFragment);
  }

  @Test
  public void everyPageShowsItsKeysWithTheDefaultsTheGameReadsAndWritesChanges() {
    // Each row holds a page class followed by key and default-value pairs; the row index is the
    // header index tapped.
    Object[][] pages = {
      {EmulatorSettings.InputFragment.class, "enableVKeypad", true, "useSensor", "none", "sensorSensitivity", 5},
      {EmulatorSettings.VKeypadFragment.class, "dpad4Way", false, "enableVibrator", false, "controlsSensitivity", 7,
          "controlsTransparency", 0, "abButtonPress", false},
      {EmulatorSettings.VideoFragment.class, "stretchToFit", false, "shader", "none", "enableGl", true,
          "linearFiltering", true, "fullScreenMode", true, "fullScreenImmersive", true, "screenOrientation", "sensor",
          "maxFrameSkips", 0},
      {EmulatorSettings.AudioFragment.class, "enableSound", true, "soundVolume", 100, "soundFrequency", "44100"},
      {EmulatorSettings.CartFeaturesFragment.class, "lockScreenOrientation", false, "enableRumble", true,
          "gyroSensitivity", 5},
      {EmulatorSettings.SyncSettingsFragment.class, "syncOnStart", false, "syncOnChanges", false},
      {EmulatorSettings.MiscFragment.class, "autoSave", false, "enableSyncNew", false, "confirmOnClose", true,
          "autoIPS", true, "enableCheats", true, "fastForwardSpeed", "8x", "fastForwardTrigger", "toggle"},
      {EmulatorSettings.AdvancedFragment.class, "speedHack", true, "cpuCore", "auto", "saveType", "auto",
          "smcCheck", 2, "useBios", false, "bootBios", false, "enableMosaic", true},
    };
    for (int i = 0; i < pages.length; i++) {
      Object[] row = pages[i];
      Fragment page = page(i);
      assertEquals(row[0], page.getClass());
      for (int k = 1; k < row.length; k += 2) {
        // The key is used as the assertion message so a mismatch names the setting.
        assertEquals(row[k] + "", row[k + 1], value(pref(page, (String) row[k])));
      }
      // The first key of every row is a two-state preference. Clicking it stores the opposite of
      // its default, e.g. enableVKeypad goes from true to false.
      TwoStatePreference changed = pref(page, (String) row[1]);
      changed.performClick();
      assertEquals(!(Boolean) row[2], prefs.getBoolean((String) row[1], (Boolean) row[2]));
    }
  }

  @Test
  public void inputPageShowsMultitouchAndOpensKeyScreensAndTheInputMethodPicker() {
    // Reporting distinct multitouch makes the keypad summary read multitouch_full_support.
    shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.touchscreen.multitouch.distinct", true);
    Fragment input = page(0);
    assertEquals(app.getString(R.string.multitouch_full_support), pref(input, "enableVKeypad").getSummary());
    assertEquals(KeyProfilesActivity.class.getName(),
        pref(input, "keyMappingProfiles").getIntent().getComponent().getClassName());
    // The profile chosen after the page was built is the one the mappings open.
    prefs.edit().putString("keyProfile", "Pad").apply();
    pref(input, "keyMappings").performClick();
    assertEquals("Pad", nextStarted().getStringExtra("profile-name"));
    Preference ime = pref(input, "selectInputMethod");
    // The input method picker's click listener reports the click as handled.
    assertTrue(ime.getOnPreferenceClickListener().onPreferenceClick(ime));
  }

  @Test
  public void withoutVibratorVibrationAndRumbleAreDisabled() {
    // Without a vibrator, the keypad page (1) and the cart features page (4) disable their
    // vibration settings.
    shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
    assertFalse(pref(page(1), "enableVibrator").isEnabled());
    assertFalse(pref(page(4), "enableRumble").isEnabled());
  }

  @Test
  public void keypadAndVideoPagesOpenTheLayoutEditorAndLayoutProfiles() {
    // The layout profile is set before the page opens and is passed to the editor as profile-name.
    prefs.edit().putString("layoutProfile", "Wide").apply();
    Fragment keypad = page(1);
    pref(keypad, "controlsLayout").performClick();
    Intent editor = nextStarted();
    assertEquals(EDITOR, editor.getComponent().getClassName());
    assertEquals("Wide", editor.getStringExtra("profile-name"));

    pref(keypad, "layoutProfiles").performClick();
    Intent profiles = nextStarted();
    assertEquals(LayoutsActivity.class.getName(), profiles.getComponent().getClassName());
    LayoutsActivity layouts = Robolectric.buildActivity(LayoutsActivity.class, profiles).setup().get();
    // The profile list starts with "Default" even while "Wide" is selected.
    assertEquals("Default", layouts.adapter.getItem(0));

    pref(page(2), "screenSize").performClick();
    assertEquals(EDITOR, nextStarted().getComponent().getClassName());
  }

  @Test
  public void shaderListOffersNoneAndInstallWithoutTheShaderPack() {
    // With no shader pack installed, the list offers only the "none" entry.
    pref(page(2), "shader").performClick();
    idle();
    // The list dialog is a fragment in the header fragment's child manager, found by its type.
    EmulatorSettings.ShaderListPreferenceDialog dialogFragment = (EmulatorSettings.ShaderListPreferenceDialog)
        main().getChildFragmentManager().getFragments().stream()
            .filter(f -> f instanceof EmulatorSettings.ShaderListPreferenceDialog).findFirst().get();
    AlertDialog dialog = (AlertDialog) dialogFragment.requireDialog();
    ListView list = dialog.getListView();
    assertEquals(1, list.getAdapter().getCount());
    assertEquals(app.getString(R.string.shader_none), list.getAdapter().getItem(0).toString());
    // The neutral button opens the pack's store page.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(Uri.parse("market://details?id=com.zalvevik.shaderpack"), nextStarted().getData());
  }

  @Test
  public void biosPickerKeepsAReadableFileAndCallsAnUnreadableOneInvalid() throws IOException {
    // The file is exactly 16384 bytes and is reachable as a document under the "picked" authority.
    File biosFile = new File(HostDocuments.parent, "gba_bios.bin");
    Files.write(biosFile.toPath(), new byte[16384]);
    Uri bios = DocumentsContract.buildDocumentUri("picked", "gba_bios.bin");

    Fragment advanced = page(7);
    Preference biosPref = pref(advanced, "biosUri");
    biosPref.performClick();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // An accepted file shows its display name as the summary, is stored as biosUri, and gets a
    // persisted read permission.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(bios));
    assertEquals("gba_bios.bin", biosPref.getSummary());
    assertEquals(bios.toString(), prefs.getString("biosUri", null));
    assertEquals(bios, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

    biosPref.performClick();
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A Uri that cannot be read sets the summary to invalid_bios_file and keeps the earlier stored
    // Uri.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.example.gone/bios.bin")));
    assertEquals(app.getString(R.string.invalid_bios_file), biosPref.getSummary());
    assertEquals(bios.toString(), prefs.getString("biosUri", null));
  }

  @Test
  public void resetPutsAdvancedOptionsBackToTheirDefaults() {
    // Every advanced option is set away from its default; a single reset click restores the
    // defaults listed in the table.
    prefs.edit().putString("cpuCore", "interpreter").putBoolean("useBios", true).putBoolean("bootBios", true)
        .putString("saveType", "sram").putInt("smcCheck", 6).putBoolean("speedHack", false)
        .putBoolean("enableMosaic", false).apply();
    pref(page(7), "resetAdvancedSettings").performClick();
    assertEquals("auto", prefs.getString("cpuCore", null));
    assertEquals("auto", prefs.getString("saveType", null));
    assertEquals(2, prefs.getInt("smcCheck", -1));
    assertFalse(prefs.getBoolean("useBios", true));
    assertFalse(prefs.getBoolean("bootBios", true));
    assertTrue(prefs.getBoolean("speedHack", false));
    assertTrue(prefs.getBoolean("enableMosaic", false));
  }

  @Test
  public void importChecksTheFolderNameThenCopiesTheOldFolder() throws Exception {
    File parent = HostDocuments.parent;
    // The import accepts a folder with the same name as the current app folder (the config
    // folder's parent); "Other" is a wrongly named folder.
    File old = new File(parent, appFolder().getName());
    new File(old, "save").mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(old, "save/game.sav"))) {
      out.write(new byte[] {1, 2, 3});
    }
    new File(parent, "Other").mkdir();
    Uri tree = DocumentsContract.buildTreeDocumentUri("picked", old.getName());

    Fragment misc = page(6);
    pref(misc, "importConfig").performClick();
    idle();
    ImportConfigDialog importDialog = (ImportConfigDialog) misc.getChildFragmentManager().getFragments().get(0);
    AlertDialog dialog = (AlertDialog) importDialog.requireDialog();
    // OK stays hidden until an import has completed.
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(DocumentsContract.buildTreeDocumentUri("picked", "Other")));
    // A wrongly named folder only changes the message; no copy executor is started.
    assertEquals(app.getString(R.string.import_config_invalid_folder), message(dialog));
    assertTrue(importDialog.executor == null);

    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(tree));
    // Shutting the executor down and waiting lets the copy finish; idling then delivers its result
    // to the dialog.
    importDialog.executor.shutdown();
    assertTrue(importDialog.executor.awaitTermination(10, TimeUnit.SECONDS));
    idle();
    // The 3-byte save is copied into the current save folder, and the message reports one copied
    // file.
    assertEquals(3, new File(StoragePaths.getSaveDir(), "game.sav").length());
    assertEquals(app.getString(R.string.import_config_done, 1), message(dialog));
    assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    // Once the import is done, OK shows and the negative button hides.
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Confirming stores showImportConfig as false.
    assertFalse(prefs.getBoolean("showImportConfig", true));
  }

  @Test
  public void openAppFolderShowsTheAppFolderThroughTheDocumentsProvider() {
    Robolectric.buildContentProvider(AppDocumentsProvider.class).create();
    // The save folder is looked up before the listing, which is later expected to contain a child
    // named save.
    StoragePaths.getSaveDir();
    pref(page(6), "openAppFolder").performClick();
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The view intent opens the provider's root named "document".
    Uri root = DocumentsContract.buildRootUri("com.zalvevik.gba.documents", "document");
    assertEquals(root, view.getData());

    // Queries the provider's roots, takes the first root's document id, and looks among its
    // children for "save".
    try (Cursor roots = app.getContentResolver().query(DocumentsContract.buildRootsUri(root.getAuthority()),
        null, (Bundle) null, null)) {
      roots.moveToFirst();
      String folder = roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
      try (Cursor children = app.getContentResolver().query(
          DocumentsContract.buildChildDocumentsUri(root.getAuthority(), folder), null, (Bundle) null, null)) {
        boolean save = false;
        while (children.moveToNext()) {
          save |= "save".equals(children.getString(children.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
        }
        assertTrue(save);
      }
    }
  }

  @Test
  public void aboutOpensInTheDetailPaneWithThePrivacyPolicy() {
    // Index 8 opens the about page in the detail pane; its privacy policy view opens the Uri held
    // in the privacy_policy_url string.
    Fragment about = page(8);
    assertTrue(about instanceof EmulatorSettings.AboutDialog);
    about.requireView().findViewById(R.id.privacy_policy).performClick();
    assertEquals(Uri.parse(app.getString(R.string.privacy_policy_url)), nextStarted().getData());
  }
}
