/*
 * Edits one cheat in a preference form and hands it back to the caller as result extras.
 * CheatFragment holds the type, name and code fields, fills them from the launching intent or from
 * saved state, and records whether any of them changed. saveCheat runs from the save item and from
 * Back. When nothing changed it finishes without a result. Otherwise it parses the code text for
 * the chosen or guessed type into "ADDRESS VALUE" strings, then either returns them with the
 * cheatIndex it was given or shows InvalidCodeDialog.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import unnamed.Dispatcher;
import unnamed.TaggedListener;

public class EditCheatActivity extends AppCompatActivity {
	public static final int NO_INDEX = 0;

	/**
	 * Index from the launching intent, -1 when absent; it picks the title and is sent back
	 * unchanged with the result.
	 */
	public int cheatIndex;

	/**
	 * Accepts only digits and uppercase A to F, which is why callers upper-case first; an empty
	 * string passes.
	 */
	public static boolean isHexString(String value) {
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * size is the hex length of the value. A token of length 8+size is split after 8 characters;
	 * any other token must be an 8-character address followed by a value token of exactly size.
	 * With size 4, "0200000a1234" and "0200000a 1234" both give "0200000A 1234". Any bad token, or
	 * no tokens at all, returns null.
	 */
	public static String[] parseCheatCodes(int size, String input) {
		ArrayList list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(input);
		while (tokenizer.hasMoreTokens()) {
			String address = tokenizer.nextToken();
			String value;
			if (address.length() == 8 + size) {
				value = address.substring(8);
				address = address.substring(0, 8);
			} else {
				if (address.length() != 8 || !tokenizer.hasMoreTokens()) {
					return null;
				}
				value = tokenizer.nextToken();
				if (value.length() != size) {
					return null;
				}
			}
			address = address.toUpperCase(Locale.US);
			value = value.toUpperCase(Locale.US);
			if (!isHexString(address) || !isHexString(value)) {
				return null;
			}
			StringBuilder stringBuilder = new StringBuilder(address);
			stringBuilder.append(" ");
			stringBuilder.append(value);
			list.add(stringBuilder.toString());
		}
		return list.size() == 0 ? null : (String[]) list.toArray(new String[0]);
	}

	public final void saveCheat() {
		CheatFragment fragment = (CheatFragment) getSupportFragmentManager().findFragmentById(R.id.main);
		// When no field changed, the activity closes without calling setResult, so no entry is
		// sent back.
		if (!fragment.modified) {
			finish();
			return;
		}

		String[] codes = null;
		String name = fragment.cheatNamePref.getText();
		String code = fragment.cheatCodePref.getText();
		String type = fragment.cheatTypePref.getValue();
		// A null code leaves codes null, which leads to the invalid-code dialog.
		if (code != null) {
			if ("auto".equals(type)) {
				// Guess the code type from the length of the first tokens
				StringTokenizer stringTokenizer = new StringTokenizer(code);
				// A first token of 8 characters is taken as a bare address, and the second token's
				// length picks the type. A joined token is read by its total length; for example,
				// 12 is an address plus 4 digits, which gives cb. Missing tokens throw
				// NoSuchElementException and leave type null.
				try {
					switch (stringTokenizer.nextToken().length()) {
					case 8:
						switch (stringTokenizer.nextToken().length()) {
						case 2:
							type = "raw";
							break;
						case 4:
							type = "cb";
							break;
						case 8:
							type = "gs3";
							break;
						default:
							type = null;
							break;
						}
						break;
					case 10:
					case 11:
					case 13:
					case 17:
						type = "raw";
						break;
					case 12:
						type = "cb";
						break;
					case 16:
						type = "gs3";
						break;
					default:
						type = null;
						break;
					}
				} catch (NoSuchElementException e) {
					type = null;
				}
			}
			if ("raw".equals(type)) {
				ArrayList list = new ArrayList();
				StringTokenizer tokenizer = new StringTokenizer(code);
				// Any bad token breaks out of this labelled block and skips the assignment below,
				// so one bad line rejects the whole cheat.
				parse: {
					while (tokenizer.hasMoreTokens()) {
						String address = tokenizer.nextToken();
						String value;
						// Accepted forms are an 8-digit address followed by a 2, 4 or 8 digit
						// value token, the two joined (10, 12 or 16 characters), or the two joined
						// by a colon (11, 13 or 17); "0200000a:12" gives "0200000A 12".
						switch (address.length()) {
						case 8: {
							if (!tokenizer.hasMoreTokens()) {
								break parse;
							}
							value = tokenizer.nextToken();
							int length = value.length();
							if (length != 2 && length != 4 && length != 8) {
								break parse;
							}
							break;
						}
						case 10:
						case 12:
						case 16:
							value = address.substring(8);
							address = address.substring(0, 8);
							break;
						case 11:
						case 13:
						case 17:
							if (address.charAt(8) != ':') {
								break parse;
							}
							value = address.substring(9);
							address = address.substring(0, 8);
							break;
						default:
							break parse;
						}
						address = address.toUpperCase(Locale.US);
						value = value.toUpperCase(Locale.US);
						if (!isHexString(address) || !isHexString(value)) {
							break parse;
						}
						list.add(new StringBuilder(address).append(" ").append(value).toString());
					}
					if (list.size() != 0) {
						codes = (String[]) list.toArray(new String[0]);
					}
				}
			} else if ("gs1".equals(type) || "gs3".equals(type))
				codes = EditCheatActivity.parseCheatCodes(8, code);
			else if ("cb".equals(type))
				codes = EditCheatActivity.parseCheatCodes(4, code);
		}
		Intent intent;
		// Types other than raw, gs1, gs3 and cb, or a failed guess, leave codes null.
		if (codes == null) {
			intent = null;
		} else {
			intent = new Intent().putExtra("cheatType", type).putExtra("cheatName", name).putExtra("cheatCode", codes);
		}
		if (intent == null) {
			(new InvalidCodeDialog()).show(getSupportFragmentManager(), null);
		} else {
			// cheatIndex goes back unchanged so the caller can tell which entry was edited.
			setResult(RESULT_OK, intent.putExtra("cheatIndex", cheatIndex));
			finish();
		}
	}

	@Override
	public final void onBackPressed() {
		// Back saves instead of discarding; only the cancel item leaves without saving.
		saveCheat();
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.new_cheat);
		View main = findViewById(R.id.main);
		Dispatcher insetsListener = new Dispatcher(12);
		ViewCompat.setOnApplyWindowInsetsListener(main, insetsListener);
		cheatIndex = getIntent().getIntExtra("cheatIndex", -1);
		setTitle(this.cheatIndex >= 0 ? R.string.edit_cheat : R.string.new_cheat);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
		getMenuInflater().inflate(R.menu.new_cheat, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.save_cheat) {
			saveCheat();
			return true;
		} else if (itemId == R.id.cancel_cheat) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the three fields and the modified flag that saveCheat reads.
	 */
	public static class CheatFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
		public ListPreference cheatTypePref;
		public EditTextPreference cheatNamePref;
		public EditTextPreference cheatCodePref;
		public boolean modified;

		@Override
		public final boolean onPreferenceChange(Preference preference, Object newValue) {
			// Any change to the three fields marks the form modified; returning true keeps the new
			// value.
			this.modified = true;
			return true;
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			this.setPreferencesFromResource(R.xml.new_cheat, rootKey);
			this.cheatTypePref = this.findPreference("cheatType");
			this.cheatNamePref = this.findPreference("cheatName");
			this.cheatCodePref = this.findPreference("cheatCode");
			// After recreation the saved fields and flag take precedence over the intent, so edits
			// in progress are kept.
			if (savedInstanceState != null) {
				this.modified = savedInstanceState.getBoolean("cheatModified");
				this.cheatTypePref.setValue(savedInstanceState.getString("cheatType"));
				this.cheatNamePref.setText(savedInstanceState.getString("cheatName"));
				this.cheatCodePref.setText(savedInstanceState.getString("cheatCode"));
			} else {
				Intent intent = this.requireActivity().getIntent();
				String cheatType = intent.getStringExtra("cheatType");
				String cheatName = intent.getStringExtra("cheatName");
				String[] cheatCodes = intent.getStringArrayExtra("cheatCode");
				if (cheatType != null)
					this.cheatTypePref.setValue(cheatType);

				if (cheatName != null)
					this.cheatNamePref.setText(cheatName);

				if (cheatCodes != null) {
					// One code per line
					String joined = null;
					// An empty array leaves the field as null text; two codes become two lines.
					if (cheatCodes.length != 0) {
						if (cheatCodes.length == 1) {
							joined = cheatCodes[0];
						} else {
							StringBuilder builder = new StringBuilder();
							builder.append(cheatCodes[0]);
							int i = 1;

							while (i < cheatCodes.length) {
								builder.append("\n");
								builder.append(cheatCodes[i]);
								++i;
							}

							joined = builder.toString();
						}
					}

					this.cheatCodePref.setText(joined);
				}
			}

			this.cheatNamePref.setOnBindEditTextListener(new TaggedListener(13));
			this.cheatCodePref.setOnBindEditTextListener(new TaggedListener(14));
			this.cheatTypePref.setOnPreferenceChangeListener(this);
			this.cheatNamePref.setOnPreferenceChangeListener(this);
			this.cheatCodePref.setOnPreferenceChangeListener(this);
		}

		@Override
		public final void onSaveInstanceState(Bundle bundle) {
			super.onSaveInstanceState(bundle);
			// Stores what onCreatePreferences reads back after recreation.
			bundle.putBoolean("cheatModified", this.modified);
			bundle.putString("cheatType", this.cheatTypePref.getValue());
			bundle.putString("cheatName", this.cheatNamePref.getText());
			bundle.putString("cheatCode", this.cheatCodePref.getText());
		}
	}

	/**
	 * Shown by saveCheat when the code text cannot be parsed; OK only dismisses it and leaves the
	 * form open.
	 */
	public static class InvalidCodeDialog extends DialogFragment {
		@Override
		public final Dialog onCreateDialog(Bundle bundle) {
			Context context = this.requireContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			return builder.setTitle(R.string.error).setMessage(R.string.cheat_code_invalid)
					.setPositiveButton(android.R.string.ok, null).create();
		}
	}
}
