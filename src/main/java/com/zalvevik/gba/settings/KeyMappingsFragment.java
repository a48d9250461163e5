package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.KeyEvent;

import androidx.activity.ComponentActivity;

import com.zalvevik.gba.R;
import com.zalvevik.gba.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import unnamed.DispatchingCallback;

/**
 * Key mappings of one profile: one KeyPreference per entry of KEY_NAMES. The codes are kept in
 * config/keymap/&lt;profile&gt;.xml as &lt;keys&gt;&lt;key name="left"&gt;21&lt;/key&gt;...,
 * written when the screen pauses after a change.
 */
public class KeyMappingsFragment extends PreferenceFragment {

    /**
     * Set when a mapping or the selected profile changes; KeyController rebuilds its map while it
     * is set.
     */
    public static boolean mappingsDirty = true;

    // Parallel arrays: the key's name in the file and in res/xml/key_mappings, its GBA or
    // function bit, and the code mapped to it when the profile has no file.
    public static final String[] KEY_NAMES = {"up", "down", "left", "right", "a", "b", "tl", "tr", "select", "start",
            "turbo_a", "turbo_b", "turbo_tl", "turbo_tr", "load", "save", "ff", "ss", "menu"};
    public static final int[] KEY_MASKS = {0x40, 0x80, 0x20, 0x10, 0x1, 0x2, 0x200, 0x100, 0x4, 0x8,
            0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000};
    static final int[] DEFAULT_KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, 0, 0, 0, 0, 0};

    // unsaved changes of this screen
    public boolean mappingsChanged;
    private String profile;

    static File keymapFile(String profile) {
        return new File(StoragePaths.getKeymapDir(), Uri.encode(profile) + ".xml");
    }

    /**
     * Key codes of the profile in KEY_MASKS order, 0 meaning unmapped. A profile without a file
     * gets DEFAULT_KEYS; names the file lacks stay 0.
     */
    public static int[] getKeyCodes(String profile) {
        File file = keymapFile(profile);
        if (!file.exists()) {
            return DEFAULT_KEYS.clone();
        }
        int[] codes = new int[KEY_NAMES.length];
        try {
            NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("key");
            for (int i = 0; i < keys.getLength(); i++) {
                Element key = (Element) keys.item(i);
                int index = Arrays.asList(KEY_NAMES).indexOf(key.getAttribute("name"));
                if (index >= 0) {
                    codes[index] = Integer.parseInt(key.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codes;
    }

    private KeyPreference keyPreference(int index) {
        return (KeyPreference) findPreference(KEY_NAMES[index]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = getActivity().getIntent().getStringExtra("profile-name");
        if (profile == null) {
            profile = KeyProfilesActivity.getCurrent(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        }
        addPreferencesFromResource(R.xml.key_mappings);
        int[] codes = getKeyCodes(profile);
        // The preferences are framework ones, the change callback takes androidx ones: it reads
        // no preference, so none is passed.
        DispatchingCallback changes = new DispatchingCallback(this, 0);
        for (int i = 0; i < KEY_NAMES.length; i++) {
            keyPreference(i).setKeyCode(codes[i]);
            keyPreference(i).setOnPreferenceChangeListener((preference, newValue) -> changes.onPreferenceChange(null, newValue));
        }
        ((ComponentActivity) getActivity()).addMenuProvider(new KeyMappingsMenuProvider(this));
    }

    /**
     * "Reset mappings" confirmed: every key gets its default code.
     */
    public void resetMappings() {
        for (int i = 0; i < KEY_NAMES.length; i++) {
            keyPreference(i).setKeyCode(DEFAULT_KEYS[i]);
        }
        mappingsChanged = true;
        mappingsDirty = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!mappingsChanged) {
            return;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(keymapFile(profile)))) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "keys");
            for (int i = 0; i < KEY_NAMES.length; i++) {
                xml.startTag(null, "key");
                xml.attribute(null, "name", KEY_NAMES[i]);
                xml.text(String.valueOf(keyPreference(i).getKeyCode()));
                xml.endTag(null, "key");
            }
            xml.endTag(null, "keys");
            xml.endDocument();
            mappingsChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before "reset mappings"; yes resets the parent fragment's keys.
     */
    public static class ResetMappingsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reset_mappings)
                    .setMessage(R.string.reset_mappings_prompt)
                    .setPositiveButton(android.R.string.yes, new KeyMappingClickListener((KeyMappingsFragment) getParentFragment()))
                    .setNegativeButton(android.R.string.no, null)
                    .create();
        }
    }
}
