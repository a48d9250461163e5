package com.zalvevik.gba.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Shell only, with the members DispatchingCallback sets: the key-mapping issue writes this page.
 */
public class KeyMappingsFragment extends PreferenceFragmentCompat {
    public static boolean mappingsDirty = true;
    public boolean mappingsChanged;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
