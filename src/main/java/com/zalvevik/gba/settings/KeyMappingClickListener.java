package com.zalvevik.gba.settings;

import android.content.DialogInterface;

/**
 * Sends any dialog button press to settings.onDialogClick, whichever button it was.
 */
class KeyMappingClickListener implements DialogInterface.OnClickListener {

	final KeyMappingsFragment settings;

	KeyMappingClickListener(KeyMappingsFragment settings) {
		this.settings = settings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		settings.onDialogClick();
	}

}
