/*
 * Forwards a dialog button click to editor.onPositiveClick, whichever button it was; the dialog
 * itself is left untouched.
 */
package com.zalvevik.gba.settings;

import android.content.DialogInterface;

class LayoutEditorPositiveListener implements DialogInterface.OnClickListener {

	final LayoutEditor editor;

	LayoutEditorPositiveListener(LayoutEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.onPositiveClick();
	}

}
