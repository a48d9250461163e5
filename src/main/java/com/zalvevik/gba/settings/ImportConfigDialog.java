package com.zalvevik.gba.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.zalvevik.gba.R;

import java.util.concurrent.ExecutorService;

import unnamed.DispatchingCallback;
import unnamed.ViewClickCallback;

public class ImportConfigDialog extends DialogFragment {

	/**
	 * The launcher is registered in a field initializer, so registration happens before the
	 * fragment is created, as registerForActivityResult requires.
	 */
	public final ActivityResultLauncher<Intent> folderPicker = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), new DispatchingCallback(this, 5));
	public ExecutorService executor;
	/**
	 * Makes the button setup in onResume run only once, however often the dialog resumes.
	 */
	public boolean importStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(requireContext());
		dlg.setIcon(android.R.drawable.ic_dialog_alert);
		dlg.setTitle(R.string.import_config_title);
		dlg.setMessage(R.string.import_config_prompt);
		// The buttons start with null listeners. Setting the neutral button's View listener later
		// replaces AlertDialog's own click handling, so pressing it does not dismiss the dialog.
		dlg.setPositiveButton(android.R.string.ok, null);
		dlg.setNegativeButton(R.string.import_config_skip, null);
		dlg.setNeutralButton(R.string.import_config_choose_folder, null);
		return dlg.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// This runs on every dismissal, including skip, so the prompt is not offered again.
		PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
				.putBoolean("showImportConfig", false).apply();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!importStarted) {
			importStarted = true;
			// hide the positive button and attach the neutral button's
			// click listener directly to the button view
			AlertDialog alertDlg = ((AlertDialog) requireDialog());
			alertDlg.getButton(
					DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			alertDlg.getButton(DialogInterface.BUTTON_NEUTRAL)
					.setOnClickListener(new ViewClickCallback(this, 4));
		}
	}
}
