/*
 * Drives a KeyController through a plain View's key dispatch and records every key mask it reports
 * to its listener. The keymap is an XML file in the StoragePaths keymap folder, named after the
 * profile stored in the preferences. The checks show which keys the controller consumes, how bound
 * keys become mask bits, how a paired Bluetooth pad's letter keys are read, and when loadSettings
 * reads a rewritten keymap again.
 */
package com.zalvevik.gba.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gba.StoragePaths;
import com.zalvevik.gba.TestStorage;
import com.zalvevik.gba.settings.KeyMappingsFragment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class KeyControllerTest {
    private View view;
    private KeyController keys;
    private final List<Integer> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets the StoragePaths root first, because keymap() writes into its keymap folder; the
        // "keyProfile" value makes loadSettings read Pad.xml.
        TestStorage.reset();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("keyProfile", "Pad").commit();
        view = new View(RuntimeEnvironment.getApplication());
        keys = new KeyController(view);                               // as the game screen: listener, then settings
        // Each report appends the current mask, so seen holds the masks in the order the
        // controller announced them.
        keys.setListener(() -> seen.add(keys.getPressedKeys()));
    }

    /** Writes the "Pad" profile's keymap: name=code pairs. */
    private static void keymap(Object... pairs) throws Exception {
        // Arguments come in name, code order, each pair becoming one key element, so an odd count
        // would fail on the missing code.
        StringBuilder xml = new StringBuilder("<keymap>");
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append("<key name=\"").append(pairs[i]).append("\">").append(pairs[i + 1]).append("</key>");
        }
        try (FileWriter out = new FileWriter(new File(StoragePaths.getKeymapDir(), "Pad.xml"))) {
            out.write(xml.append("</keymap>").toString());
        }
    }

    private boolean key(int action, int code) {
        // The return value tells whether the controller consumed the event.
        return view.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void profileKeysDriveButtonsAndFunctionKeys() throws Exception {
        // Z is bound to both A and turbo A, so one press sets both bits.
        keymap("a", KeyEvent.KEYCODE_Z, "turbo_a", KeyEvent.KEYCODE_Z, "ff", KeyEvent.KEYCODE_F,
                "save", KeyEvent.KEYCODE_S, "menu", KeyEvent.KEYCODE_M);
        keys.loadSettings(PreferenceManager.getDefaultSharedPreferences(view.getContext()));

        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        // A repeated down (repeat count 1) is still consumed but adds no report, as the sequence
        // below shows.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 1)));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F);                // fast forward held
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S);                // quick save
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));    // menu: one pulse
        // Traced: Z down gives 0x1001 (A 1 plus turbo A 0x1000); F down adds 0x40000; Z up leaves
        // 0x40000; S down adds 0x20000 (393216); F up leaves 0x20000; S up gives 0; M down reports
        // 0x100000 and then 0 at once.
        assertEquals("[4097, 266241, 262144, 393216, 131072, 0, 1048576, 0]", seen.toString());

        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); // unmapped menu key: eaten
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));   // other unmapped keys pass
        assertEquals(8, seen.size());
        // the game screen's Back key looks for a key bound to the menu
        assertEquals(0x100000, keys.keyMasks.get(KeyEvent.KEYCODE_M));
        // The controller keeps the view it was built on.
        assertSame(view, keys.view);

        // With an iCade paired, the game reads its letters as the mapping dialog does: O presses
        // BUTTON_A when it goes up, G releases it; their down halves are swallowed.
        keymap("a", KeyEvent.KEYCODE_BUTTON_A);
        BluetoothDevice iCade = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(iCade).setName("Pocket iCade Pad");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(iCade));
        // A fresh controller and loadSettings pick up the bonded device with that name and the
        // keymap that binds only A.
        keys = new KeyController(view);
        keys.setListener(() -> seen.add(keys.getPressedKeys()));
        keys.loadSettings(PreferenceManager.getDefaultSharedPreferences(view.getContext()));
        seen.clear();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_O);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_G);
        // Only the up halves of O and G produce reports: 1 for A pressed, then 0.
        assertEquals("[1, 0]", seen.toString());
    }

    /**
     * With the menu key bound to the menu, it is neither consumed nor reported. Rewriting the file
     * alone changes nothing until mappingsDirty is set, after which the same key drives Select
     * (0x4).
     */
    @Test
    public void menuKeyBoundToTheMenuKeepsItsRoleAndTheMapReloadsOnlyWhenChanged() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        keymap("menu", KeyEvent.KEYCODE_MENU);
        keys.loadSettings(prefs);
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(0, seen.size());

        keymap("menu", KeyEvent.KEYCODE_MENU, "select", KeyEvent.KEYCODE_MENU);
        keys.loadSettings(prefs);                                     // nothing changed in settings
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(0, keys.getPressedKeys());
        KeyMappingsFragment.mappingsDirty = true;                     // the mappings screen saved
        keys.loadSettings(prefs);
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); // Select only, not eaten
        assertEquals(0x4, keys.getPressedKeys());
    }
}
