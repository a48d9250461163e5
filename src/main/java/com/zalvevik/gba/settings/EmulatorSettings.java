package com.zalvevik.gba.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.zalvevik.gba.R;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.Collections;

import unnamed.DialogButtonCallback;
import unnamed.Dispatcher;
import unnamed.DispatchingCallback;
import unnamed.MiscSettingsCallback;
import unnamed.PreferenceClickCallback;
import unnamed.RomSource;
import unnamed.SyncServiceConnection;
import unnamed.UriResolver;
import unnamed.ViewClickCallback;

/**
 * GBA ZalveVik settings.
 */
public class EmulatorSettings extends AppCompatActivity {

	public static final int defaultOrientation;

	static {
			defaultOrientation = 0;
	}

	/**
	 * Compares with the literal on the left, so a null or unknown string returns
	 * SCREEN_ORIENTATION_UNSPECIFIED instead of throwing.
	 */
	public static int parseOrientation(String orientation) {
		if ("sensor".equals(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if ("landscape".equals(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if ("portrait".equals(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("reverse_landscape".equals(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	public static boolean isSonyEricssonR800() {
		// Joins manufacturer and device as "manufacturer - device" and matches that prefix.
		return (Build.MANUFACTURER + " - " + Build.DEVICE)
				.startsWith("Sony Ericsson - R800");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		View root = findViewById(R.id.main);
		ViewCompat.setOnApplyWindowInsetsListener(root, new Dispatcher(18));
	}

	/**
	 * Cartridge features.
	 */
	public static class CartFeaturesFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_cartfeatures, rootKey);

			Context context = requireContext();
			Vibrator vibrator = ((Vibrator) context.getSystemService(
					Context.VIBRATOR_SERVICE));
			// Devices without a vibrator get setEnabled(false) on the rumble preference.
			if (!vibrator.hasVibrator()) {
				Preference rumblePref = findPreference("enableRumble");
				rumblePref.setEnabled(false);
			}
		}
	}

	/**
	 * Virtual keypad settings.
	 */
	public static class VKeypadFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_vkeypad, rootKey);

			Preference configure = findPreference("controlsLayout");
			configure.setOnPreferenceClickListener(new DispatchingCallback(this, 4));

			Context context = requireContext();
			Vibrator v = ((Vibrator) context.getSystemService(
					Context.VIBRATOR_SERVICE));
			if (!v.hasVibrator()) {
				Preference vibrationPref = findPreference("enableVibrator");
				vibrationPref.setEnabled(false);
			}
		}
	}

	/**
	 * Sync settings.
	 */
	public static class SyncSettingsFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_sync, rootKey);
		}
	}

	/**
	 * Advanced settings.
	 */
	public static class AdvancedFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_advanced, rootKey);

			final Context context = this.requireContext();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The click callback gets the same SharedPreferences instance that is read below.
			final Preference biosPref = findPreference("biosUri");
			biosPref.setOnPreferenceClickListener(new PreferenceClickCallback(0, this, prefs));

			// When a BIOS is stored, its resolved name becomes the summary. If resolving it
			// throws, the summary shows the invalid-file text. With nothing stored, the summary is
			// left as the XML defines it.
			final String bios = prefs.getString("biosUri", null);
			if (bios != null) {
				try {
					final RomSource file = UriResolver.toRomSource(
							context.getContentResolver(), Uri.parse(bios));
					biosPref.setSummary(file.name);
				} catch (IOException e) {
					e.printStackTrace();
					biosPref.setSummary(biosPref.getContext().getString(
							R.string.invalid_bios_file));
				}
			}

			final Preference resetPref = findPreference("resetAdvancedSettings");
			resetPref.setOnPreferenceClickListener(new DispatchingCallback(this, 2));
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Request code 1 is the BIOS picker; any other result, cancel or empty data is
			// ignored.
			if (requestCode == 1 /* select bios */
					&& resultCode == Activity.RESULT_OK
					&& data.getData() != null) {

				final Uri uri = data.getData();
				final Context context = this.requireContext();
				final ContentResolver contentResolver =
						context.getContentResolver();
				try {
					final RomSource source = UriResolver.toRomSource(
							contentResolver, uri);
					// validation: check if bios file can be read
					UriResolver.openInputStream(
							contentResolver, source).close();
					// permanently store the uri
					contentResolver.takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString("biosUri", uri.toString()).apply();
					// show file name
					final Preference biosPref = findPreference("biosUri");
					biosPref.setSummary(source.name);
				} catch (IOException e) {
					// On failure the earlier stored value stays in preferences; only the summary
					// changes.
					final Preference biosPref = findPreference("biosUri");
					biosPref.setSummary(biosPref.getContext().getString(
							R.string.invalid_bios_file));
				}
			}
		}
	}

	public static class ConfirmSyncOnDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(requireContext());
			dlg.setTitle(R.string.confirm_sync_on_title);
			// The string is formatted with one argument that fills a placeholder in the message.
			dlg.setMessage(getString(R.string.confirm_sync_on_message, "MyBoy"));
			dlg.setNegativeButton(android.R.string.no, null);
			dlg.setPositiveButton(android.R.string.yes,
					new DialogButtonCallback(this, 0));
			return dlg.create();
		}
	}

	/**
	 * Misc settings.
	 */
	public static class MiscFragment extends PreferenceFragmentCompat {

		/**
		 * Assigned in onCreatePreferences; startSync and the result handler rely on it being set
		 * first.
		 */
		public SharedPreferences prefs;
		public TwoStatePreference syncPref;
		/**
		 * Created on the first startSync and reused afterwards; onDestroy unbinds it and sets it
		 * back to null.
		 */
		public SyncServiceConnection syncService;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_misc, rootKey);

			prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
			syncPref = findPreference("enableSyncNew");
			// When checked, the switch shows the stored account name, or no summary if none is
			// saved.
			syncPref.setSummaryOn(prefs.getString("syncAccount", null));
			syncPref.setOnPreferenceChangeListener(new MiscSettingsCallback(this, 0));

			final Preference importConfigPref = findPreference("importConfig");
			importConfigPref.setOnPreferenceClickListener(new MiscSettingsCallback(this, 1));

			final Preference openAppFolderPref = findPreference("openAppFolder");
			openAppFolderPref.setOnPreferenceClickListener(new MiscSettingsCallback(this, 2));
		}

		/**
		 * Puts the switch into the synced state, with the account name when on and the default
		 * hint when off, then requests a sync for that account through one shared connection and
		 * opens the status screen. The account is read from preferences, so it must have been
		 * stored first, as result code 1 does.
		 */
		public final void startSync() {
			final String accountName =
					prefs.getString("syncAccount", null);
			syncPref.setSummaryOn(accountName);
			syncPref.setSummaryOff(syncPref.getContext().getString(
					R.string.enable_sync_summary));
			syncPref.setChecked(true);
			syncPref.setEnabled(true);
			SyncServiceConnection service = this.syncService;
			if (service == null) {
				service = new SyncServiceConnection(requireContext());
				this.syncService = service;
			}
			service.requestSync(accountName);
			startActivity(new Intent(requireContext(),
					SyncStatusDialogActivity.class));
		}

		/**
		 * If Play services is ready, it launches the account picker with request code 1,
		 * preselecting the saved account of type "com.google" when there is one. Otherwise it
		 * shows the service's error dialog with request code 2. getErrorDialog returns null for
		 * errors the user cannot resolve, and then nothing is shown.
		 */
		public final void chooseSyncAccount() {
			GoogleApiAvailability availability =
					GoogleApiAvailability.getInstance();
			int status = availability.isGooglePlayServicesAvailable(
					requireContext());
			if (status == ConnectionResult.SUCCESS) {
				Account account = null;
				String name = PreferenceManager.getDefaultSharedPreferences(requireContext())
						.getString("syncAccount", null);
				if (name != null) {
					account = new Account(name, "com.google");
				}
				Intent intent = AccountPicker.newChooseAccountIntent(
						new AccountPicker.AccountChooserOptions.Builder()
								.setSelectedAccount(account)
								.setAllowableAccountsTypes(Collections.singletonList(
										"com.google"))
								.build());
				startActivityForResult(intent, 1);
			} else {
				Dialog errorDlg = availability.getErrorDialog(this, status, 2);
				if (errorDlg != null) {
					errorDlg.show();
				}
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Result codes follow the sync flow: 1 stores the chosen account and asks for
			// confirmation, 2 retries the picker after Play services was fixed, and 3 reports the
			// outcome of the Drive check.
			switch (requestCode) {
				case 1: { // choose account
					if (resultCode == Activity.RESULT_OK) {
						String accountName = data.getStringExtra(
								AccountManager.KEY_ACCOUNT_NAME);
						// The account is saved before the user confirms, so startSync can read it
						// later from preferences.
						prefs.edit().putString("syncAccount", accountName)
								.apply();
						new ConfirmSyncOnDialog().show(
								getChildFragmentManager(), null);
					}
					break;
				}
				case 2: { // google play unavailable
					if (resultCode == Activity.RESULT_OK) {
						chooseSyncAccount();
					}
					break;
				}
				case 3: { // check drive scope
					if (resultCode == Activity.RESULT_OK) {
						startSync();
					} else {
						// On refusal the summary names the account and the preference is
						// re-enabled, so the user can retry.
						String accountName = prefs.getString(
								"syncAccount", null);
						syncPref.setSummaryOff(getString(
								R.string.check_drive_permission_failed,
								accountName));
						syncPref.setEnabled(true);
					}
					break;
				}
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			SyncServiceConnection service = this.syncService;
			if (service != null) {
				// Unbinds through the connection's own context and clears the field, so a later
				// destroy cannot unbind twice.
				service.context.unbindService(service);
				this.syncService = null;
			}
		}
	}

	/**
	 * Audio settings.
	 */
	public static class AudioFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_audio, rootKey);
		}
	}

	public static class ShaderListPreferenceDialog extends ListPreferenceDialogFragmentCompat {

		@Override
		public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
			// A single entry is only the "none" placeholder built in onCreate, meaning no shader
			// pack was found, so an install button is offered.
			if (((ListPreference) getPreference()).getEntries().length == 1) {
				builder.setNeutralButton(R.string.install_shaders,
						new DialogButtonCallback(this, 1));
			}
			super.onPrepareDialogBuilder(builder);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The base dialog copies entries from the preference only on first creation and
			// restores them from saved state afterwards. The lists are therefore built only then,
			// and they must be set before super.onCreate reads them.
			if (savedInstanceState == null) {
				ListPreference pref = ((ListPreference) getPreference());
				Context context = pref.getContext();

				CharSequence[] shaderValues = null;
				CharSequence[] shaderNames = null;

				try {
					// Throws NameNotFoundException when the shader pack is absent; both arrays
					// stay null and the single "none" fallback is used.
					Resources shaderPackRes = context.getPackageManager()
							.getResourcesForApplication(
									"com.zalvevik.shaderpack");

					int shaderArrayId = shaderPackRes.getIdentifier(
							"shaders", "array", "com.zalvevik.shaderpack");
					// getIdentifier returns 0 when the pack has no such array, which leaves the
					// values null.
					if (shaderArrayId != 0) {
						shaderValues = shaderPackRes
								.getTextArray(shaderArrayId);
					}

					int nameArrayId = shaderPackRes.getIdentifier(
							"shader_names", "array",
							"com.zalvevik.shaderpack");
					if (nameArrayId != 0) {
						shaderNames = shaderPackRes.getTextArray(nameArrayId);
					}
				} catch (PackageManager.NameNotFoundException ignore) {
				}

				if (shaderValues == null) {
					shaderValues = new CharSequence[] {"none"};
					shaderNames = new CharSequence[] {
							context.getText(R.string.shader_none)};
				} else {
					// Missing or mismatched labels fall back to the raw values, so entries and
					// entry values always have the same length.
					if (shaderNames == null
							|| shaderNames.length != shaderValues.length) {
						shaderNames = shaderValues;
					}
					// "none" is put first in both arrays. For example, a pack with three shaders
					// gives four values, "none" followed by the three, and four labels, whose
					// first is the localized none text.
					final CharSequence[] tmp =
							new CharSequence[shaderValues.length + 1];
					tmp[0] = "none";
					System.arraycopy(shaderValues, 0, tmp, 1,
							shaderValues.length);
					shaderValues = tmp;

					final CharSequence[] tmpNames =
							new CharSequence[shaderNames.length + 1];
					tmpNames[0] = context.getText(R.string.shader_none);
					System.arraycopy(shaderNames, 0, tmpNames, 1,
							shaderNames.length);
					shaderNames = tmpNames;
				}

				pref.setEntryValues(shaderValues);
				pref.setEntries(shaderNames);
			}
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * Video settings.
	 */
	public static class VideoFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_video, rootKey);
			final Preference screenSize = findPreference("screenSize");
			screenSize.setIntent(LayoutsActivity.createIntent(
					requireContext(), null));
		}

		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			final ShaderListPreferenceDialog f;
			// Only the "shader" key gets the custom dialog. The "key" argument is how a preference
			// dialog fragment finds its preference, and the target fragment is what getPreference
			// looks it up through.
			if ("shader".equals(preference.getKey())) {
				f = new ShaderListPreferenceDialog();
				final Bundle b = new Bundle(1);
				b.putString("key", preference.getKey());
				f.setArguments(b);
			} else {
				f = null;
			}
			if (f == null) {
				super.onDisplayPreferenceDialog(preference);
			} else {
				f.setTargetFragment(this, 0);
				f.show(getParentFragmentManager(),
						null);
			}
		}
	}

	public static class HeaderFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.preference_headers, rootKey);
		}
	}

	public static class MainFragment
			extends PreferenceHeaderFragmentCompat {

		@Override
		public Fragment onCreateInitialDetailFragment() {
			// The extra holds a fragment class name, which the child FragmentFactory instantiates.
			// openPane brings the detail pane to the front when the panes overlap.
			final String initialPage = requireActivity().getIntent()
					.getStringExtra("initialPage");
			Fragment fragment;
			if (initialPage == null) {
				fragment = super.onCreateInitialDetailFragment();
			} else {
				getSlidingPaneLayout().openPane();
				FragmentFactory factory = getChildFragmentManager()
						.getFragmentFactory();
				ClassLoader classLoader =
						requireContext().getClassLoader();
				fragment = factory.instantiate(classLoader, initialPage);
			}
			return fragment;
		}

		@Override
		public HeaderFragment onCreatePreferenceHeader() {
			return new HeaderFragment();
		}
	}

	public static class AboutDialog extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.about_dialog, container,
					false);
			View privacyPolicyBtn = view.findViewById(R.id.privacy_policy);
			privacyPolicyBtn.setOnClickListener(new ViewClickCallback(this, 3));
			return view;
		}
	}

	/**
	 * Input settings.
	 */
	public static class InputFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState,
				String rootKey) {
			setPreferencesFromResource(R.xml.settings_input, rootKey);

			Preference virtualKeypad = findPreference("enableVKeypad");
			PackageManager packageMgr = requireContext().getPackageManager();
			int value;
			// Levels are tested from distinct multitouch down to none, so a device reporting both
			// features gets the highest level, 2.
			if (packageMgr.hasSystemFeature(
					"android.hardware.touchscreen.multitouch.distinct")) {
				value = 2; // full multitouch support
			} else if (packageMgr.hasSystemFeature(
					"android.hardware.touchscreen.multitouch")) {
				value = 1; // partial multitouch support
			} else {
				value = 0; // no multitouch support
			}
			virtualKeypad.setSummary(value == 1
					? getString(R.string.multitouch_partial_support)
					: value == 2
					? getString(R.string.multitouch_full_support)
					: getString(R.string.multitouch_unsupported)
			);

			Preference keyProfiles = findPreference("keyMappingProfiles");
			keyProfiles.setIntent(new Intent(requireContext(),
					KeyProfilesActivity.class));

			Preference keyMapping = findPreference("keyMappings");
			Context context = requireContext();
			Intent intent = new Intent(context, KeyMappingsActivity.class);
			keyMapping.setIntent(intent);
			// The key profile current when the entry is tapped, "Default" if unset, is handed to
			// the mappings screen as "profile-name"; the intent then opens it.
			keyMapping.setOnPreferenceClickListener(preference -> {
				intent.putExtra("profile-name", PreferenceManager.getDefaultSharedPreferences(
						context).getString("keyProfile", "Default"));
				return false;
			});

			Preference selectInputMethod = findPreference("selectInputMethod");
			selectInputMethod.setOnPreferenceClickListener(new DispatchingCallback(this, 3));
		}
	}
}
