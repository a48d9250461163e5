/*
 * Handles a confirm click on a name-entry dialog: reads the text field with id name from the
 * dialog and passes that text, exactly as typed, to activity.addProfile.
 */
package com.zalvevik.gba.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zalvevik.gba.R;

import unnamed.ProfileListActivity;

public class ProfileNameDialogListener implements DialogInterface.OnClickListener {

	final ProfileListActivity activity;

	public ProfileNameDialogListener(ProfileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Dialog d = (Dialog) dialog;
		TextView textView = d.findViewById(R.id.name);
		String name = textView.getText().toString();
		activity.addProfile(name);
	}

}
