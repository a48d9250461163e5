package com.zalvevik.gba.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the key mappings of the profile named by the "profile-name" extra (the selected key
 * profile when it is absent).
 */
public class KeyMappingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new KeyMappingsFragment()).commit();
        }
    }
}
