/*
 * Captures the first key event in a KeyPreference dialog, remapped through the preference's
 * ICadeMapper when there is one, and closes the dialog as a positive result so that this key
 * becomes the mapping.
 */
package com.zalvevik.gba.settings;

import android.content.DialogInterface;
import android.view.KeyEvent;

class KeyPreferenceKeyListener implements DialogInterface.OnKeyListener {

	final KeyPreference preference;

	KeyPreferenceKeyListener(KeyPreference preference) {
		this.preference = preference;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (preference.keyMapper != null) {
			KeyEvent mapped = preference.keyMapper.remap(event);
			// A null remap swallows the event and keeps the dialog open for another key.
			if (mapped == null)
				return true;
			keyCode = mapped.getKeyCode();
		}
		preference.pendingKeyCode = keyCode;
		// superOnClick records the positive button without the reset to 0 that
		// KeyPreference.onClick performs.
		preference.superOnClick(dialog, DialogInterface.BUTTON_POSITIVE);
		dialog.dismiss();
		return true;
	}

}
