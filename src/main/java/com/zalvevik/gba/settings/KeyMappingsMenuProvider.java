/*
 * Supplies the key mappings screen's options menu. The menu is inflated from the key_mappings
 * resource, and choosing the reset item opens the fragment's reset dialog in its child fragment
 * manager.
 */
package com.zalvevik.gba.settings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuProvider;

import com.zalvevik.gba.R;

public final class KeyMappingsMenuProvider implements MenuProvider {
    public final KeyMappingsFragment fragment;

    public KeyMappingsMenuProvider(KeyMappingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemSelected(MenuItem item) {
        // Returning true marks the reset item as handled. Any other item returns false, so another
        // provider or the host can take it.
        if (item.getItemId() == R.id.menu_reset_keymappings) {
            new KeyMappingsFragment.ResetMappingsDialog().show(fragment.getChildFragmentManager(), null);
            return true;
        }
        return false;
    }

    @Override
    public final void onPrepareMenu(Menu menu) {
    }

    @Override
    public final void onCreateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.key_mappings, menu);
    }

    @Override
    public final void onMenuClosed(Menu menu) {
    }
}
