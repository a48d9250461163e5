/*
 * Adds the control picked from the layout editor's list dialog: which is the tapped row, and that
 * row's item, turned into a string, is passed to editor.addControl as the control name.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

class LayoutEditorItemClickListener implements DialogInterface.OnClickListener {

	final LayoutEditor editor;

	LayoutEditorItemClickListener(LayoutEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		ListView list = ((AlertDialog) dialog).getListView();
		String name = list.getItemAtPosition(which).toString();
		editor.addControl(name);
	}

}
