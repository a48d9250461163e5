package com.zalvevik.gba.settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shell only, so that the Input page's intent compiles: the key-mapping issue writes this screen.
 */
public class KeyProfilesActivity extends AppCompatActivity {
}
