package com.zalvevik.gba.settings;

import android.content.DialogInterface;

/**
 * Sends any dialog button press to fragment.resetMappings, whichever button it was.
 */
class KeyMappingClickListener implements DialogInterface.OnClickListener {

	final KeyMappingsFragment fragment;

	KeyMappingClickListener(KeyMappingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.resetMappings();
	}

}
