/*
 * Forwards a dialog button click to editor.onNegativeClick, whichever button it was; the dialog
 * itself is left untouched.
 */
package com.zalvevik.gba.settings;

import android.content.DialogInterface;

class LayoutEditorNegativeListener implements DialogInterface.OnClickListener {

	final LayoutEditor editor;

	LayoutEditorNegativeListener(LayoutEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.onNegativeClick();
	}

}
