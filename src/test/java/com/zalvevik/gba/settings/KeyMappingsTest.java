/*
 * Covers key profiles and key mappings through Robolectric-driven activities and dialogs. Profiles
 * are created with the new-profile dialog, becoming current and opening the mapping editor, and
 * deleting one takes its keymap file with it. Keys pressed in a mapping dialog are read back with
 * getKeyCodes once the activity is paused and are honoured by KeyController. The tests also cover
 * letter translation for a bonded pad, resetting to DEFAULT_KEYS, and reading a keymap passed to
 * SetMyboyConfig.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlelio.Utils.EmuUtils;
import com.zalvevik.gba.R;
import com.zalvevik.gba.TestStorage;
import com.zalvevik.gba.input.KeyController;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingsTest {
    /**
     * Default preferences of the application; "keyProfile" in them names the current profile that
     * KeyController loads.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Each test reuses the profile names "Pad" and "Default", so it starts from TestStorage's
        // reset state.
        TestStorage.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A key's position in KEY_NAMES serves both as its row in the mapping list and as its slot in
     * the getKeyCodes array; an unknown name gives -1.
     */
    private static int index(String key) {
        return Arrays.asList(KeyMappingsFragment.KEY_NAMES).indexOf(key);
    }

    /**
     * Runs the main looper's pending work so that dialog clicks, toasts and saves posted to it
     * have happened before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The profile-name dialog is the androidx AlertDialog, unlike the reset dialog below, which is
     * android.app.AlertDialog.
     */
    private static Dialog newProfile(KeyProfilesActivity activity, String name) {
        activity.findViewById(R.id.new_profile).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    // opens the key's dialog the way a tap on its row does
    private static Dialog openKey(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        // This assumes row positions match KEY_NAMES order, with no header rows ahead of the keys.
        list.performItemClick(null, index(key), 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The mapping fragment is attached in android.R.id.content, so its preferences are found
     * through it.
     */
    private static KeyPreference preference(Activity activity, String key) {
        return (KeyPreference) ((KeyMappingsFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
    }

    private static void press(Dialog dialog, int keyCode) {
        // Both halves are sent, because some keys are taken only on release (see the pad test
        // below).
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    public void newProfileIsSelectedEditedAndDeletedWithItsKeymap() throws Exception {
        KeyProfilesActivity activity = Robolectric.setupActivity(KeyProfilesActivity.class);
        // The padded name is trimmed, so the profile is stored as "Pad".
        newProfile(activity, "  Pad ");

        // "Default" plus the new profile gives 2 rows. The new one is checked, becomes current and
        // is opened for editing with its name in the "profile-name" extra.
        assertEquals(2, activity.adapter.getCount());
        assertEquals("Pad", activity.adapter.getItem(1));
        assertEquals(1, activity.listView.getCheckedItemPosition());
        assertEquals("Pad", KeyProfilesActivity.getCurrent(prefs));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyMappingsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Pad", edit.getStringExtra("profile-name"));

        // createNewFile returning true also shows that no keymap file existed yet, so the delete
        // below is what removes it.
        assertTrue(KeyMappingsFragment.keymapFile("Pad").createNewFile());
        shadowOf(activity).clickMenuItem(R.id.menu_delete_profile);
        assertFalse(KeyMappingsFragment.keymapFile("Pad").exists());
        assertEquals(1, activity.adapter.getCount());
        assertEquals("Default", KeyProfilesActivity.getCurrent(prefs));
    }

    @Test
    public void emptyAndDuplicateProfileNamesAreRefused() {
        KeyProfilesActivity activity = Robolectric.setupActivity(KeyProfilesActivity.class);
        // A name that is blank after trimming is refused as invalid, and " Default" trims to an
        // existing name and is refused as a duplicate. Neither adds a row or starts the editor.
        newProfile(activity, "   ");
        assertEquals(activity.getString(R.string.profile_name_invalid), ShadowToast.getTextOfLatestToast());
        newProfile(activity, " Default");
        assertEquals(activity.getString(R.string.profile_name_duplicated), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.adapter.getCount());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pressedKeysAreSavedForTheProfileAndUsedByKeyController() {
        ActivityController<KeyMappingsActivity> controller = Robolectric.buildActivity(KeyMappingsActivity.class,
                new Intent().putExtra("profile-name", "Pad")).setup();
        KeyMappingsActivity activity = controller.get();
        // "a" is mapped to Q, and "b" is cleared with the first dialog button, so its slot holds
        // 0.
        press(openKey(activity, "a"), KeyEvent.KEYCODE_Q);
        openKey(activity, "b").findViewById(android.R.id.button1).performClick(); // "Clear"
        idle();
        assertEquals("Q", preference(activity, "a").getSummary());
        // Every test here reads the keymap back only after pause.
        controller.pause();

        int[] codes = KeyMappingsFragment.getKeyCodes("Pad");
        assertEquals(KeyEvent.KEYCODE_Q, codes[index("a")]);
        assertEquals(0, codes[index("b")]);
        // "up" was never touched, so it keeps its default.
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, codes[index("up")]);

        prefs.edit().putString("keyProfile", "Pad").commit();
        View view = new View(activity);
        KeyController keys = new KeyController(view);
        int[] changes = new int[1];
        // The listener counts changes to the pressed-key mask.
        keys.setListener(() -> changes[0]++);
        keys.loadSettings(prefs);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        assertEquals(0x1, keys.getPressedKeys());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(0, keys.getPressedKeys());
        // The count is 2: one change for Q going down (mask 0x1, the bit of "a") and one for its
        // release. BUTTON_B is no longer mapped to "b", so the mask stays 0 and the listener is
        // not called.
        assertEquals(2, changes[0]);
    }

    @Test
    public void iCadeLettersAreRecordedAsTheKeysTheyStandFor() {
        // A bonded device with this name makes the mapping dialog read letter keys as the
        // directions they stand for.
        BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(pad).setName("ION iCade Core");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));
        KeyMappingsActivity activity = Robolectric.buildActivity(KeyMappingsActivity.class,
                new Intent().putExtra("profile-name", "Pad")).setup().get();
        Dialog dialog = openKey(activity, "left");
        // the iCade sends W on pressing up; only its release is taken, as DPAD_UP
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        // The dialog stays open on the press, since only the release is recorded.
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
        idle();
        assertEquals("DPAD Up", preference(activity, "left").getSummary());
    }

    @Test
    public void resetMappingsAsksThenRestoresTheDefaults() {
        ActivityController<KeyMappingsActivity> controller = Robolectric.buildActivity(KeyMappingsActivity.class,
                new Intent().putExtra("profile-name", "Pad")).setup();
        KeyMappingsActivity activity = controller.get();
        // Mapping "up" to W and then pausing and resuming shows the change reached the keymap
        // before the reset.
        press(openKey(activity, "up"), KeyEvent.KEYCODE_W);
        controller.pause().resume();
        assertEquals(KeyEvent.KEYCODE_W, KeyMappingsFragment.getKeyCodes("Pad")[index("up")]);

        // The static flag is cleared first, so the assert below proves that the reset set it.
        KeyMappingsFragment.mappingsDirty = false;
        shadowOf(activity).clickMenuItem(R.id.menu_reset_keymappings);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(KeyMappingsFragment.mappingsDirty);
        controller.pause();
        // Comparing the Arrays.toString forms makes a failure print both whole arrays.
        assertEquals(Arrays.toString(KeyMappingsFragment.DEFAULT_KEYS),
                Arrays.toString(KeyMappingsFragment.getKeyCodes("Pad")));
    }

    @Test
    public void readsTheKeymapFileWrittenBySetMyboyConfig() {
        // The "keymap" array is read by position: entries 0 to 3 are up, down, left and right.
        // Entry 4 (45) is "tl", entry 6 (37) is turbo_a, entry 7 (39) is "b", entry 9 (40) is "a",
        // entries 10 and 11 (66, 62) are select and start, and entry 12 (44) is turbo_tl.
        int[] keymap = {51, 47, 29, 32, 45, 33, 37, 39, 38, 40, 66, 62, 44, 42, 1, 0, 0};
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("keymap", keymap)).setup().get();
        // SetMyboyConfig writes the mappings into the "Default" profile.
        EmuUtils.SetMyboyConfig(activity);

        int[] codes = KeyMappingsFragment.getKeyCodes("Default");
        assertEquals(51, codes[index("up")]);
        assertEquals(47, codes[index("down")]);
        assertEquals(29, codes[index("left")]);
        assertEquals(32, codes[index("right")]);
        assertEquals(40, codes[index("a")]); // Circle
        assertEquals(39, codes[index("b")]); // Cross
        assertEquals(45, codes[index("tl")]);
        assertEquals(66, codes[index("select")]);
        assertEquals(62, codes[index("start")]);
        assertEquals(37, codes[index("turbo_a")]); // Triangle
        assertEquals(44, codes[index("turbo_tl")]);
        assertEquals(0, codes[index("load")]);
        // "menu" gets BACK and does not come from the array.
        assertEquals(KeyEvent.KEYCODE_BACK, codes[index("menu")]);
    }
}
