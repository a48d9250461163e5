package com.zalvevik.gba.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import unnamed.SyncDialogFragment;
import unnamed.SyncDialogHost;

/**
 * Hosts only the sync status dialog fragment, which is shown from the first onCreate.
 */
public class SyncStatusDialogActivity extends FragmentActivity implements SyncDialogHost {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated with saved state, the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            new SyncDialogFragment().show(getSupportFragmentManager(), null);
        }
    }
}
