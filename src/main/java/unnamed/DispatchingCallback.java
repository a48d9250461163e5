/*
 * Routes several settings-screen callbacks through one class: a change on the key mappings screen,
 * clicks on three settings fragments, the folder picked for config import, and LiveData updates
 * for the import dialog. Each entry point casts target to the type it expects, and kind picks the
 * branch where one method serves more than one purpose; onPreferenceChange and onActivityResult
 * ignore kind. After a valid folder pick, a TreeImporter runs on the dialog's single-thread
 * executor and is given two LiveData objects for progress and completion, the first observed by a
 * new instance of this class with kind 6.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.zalvevik.gba.R;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;
import com.zalvevik.gba.settings.KeyMappingsFragment;
import com.zalvevik.gba.settings.LayoutsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DispatchingCallback implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ActivityResultCallback<ActivityResult>, Observer<Object> {

    // kind selects what a shared callback method does with its target
    public final int kind;
    public final Object target;

    public DispatchingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Marks the mappings as changed both on this fragment instance and in the static flag shared
     * by all KeyMappingsFragment instances, then returns true so the preference keeps the new
     * value.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        KeyMappingsFragment fragment = (KeyMappingsFragment) target;
        fragment.mappingsChanged = true;
        KeyMappingsFragment.mappingsDirty = true;
        return true;
    }

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        ImportConfigDialog importDialog = (ImportConfigDialog) target;
        int resultCode = activityResult.getResultCode();
        Intent data = activityResult.getData();
        // A cancelled picker or a result without an Intent does nothing, leaving the dialog as it
        // was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            final TreeImporter importer = new TreeImporter(importDialog.requireContext(), data.getData());

            boolean validChoice;
            Uri uri = importer.treeUri;
            // Looks up the display name of the picked tree's root document; a null or empty cursor
            // counts as an invalid choice.
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
            String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME};
            Cursor cursor = importer.resolver.query(rootUri, projection, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String folderName = cursor.getString(0);
                    // The folder name must match exactly, case included, so a folder named myboy
                    // is rejected.
                    validChoice = "MyBoy".equals(folderName);
                } else {
                    validChoice = false;
                }
            } finally {
                // Closing in finally releases the cursor even if reading the name throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // On a wrong folder only the message changes and the dialog stays open, so the user
            // can pick again.
            if (!validChoice) {
                AlertDialog dialog = (AlertDialog) importDialog.requireDialog();
                String message = importDialog.getString(R.string.import_config_invalid_folder);
                dialog.setMessage(message);
                return;
            }

            AlertDialog dialog = (AlertDialog) importDialog.requireDialog();
            // Puts the dialog in progress mode: info icon, neutral button hidden, negative button
            // bound to the importer with ViewClickCallback kind 5.
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new ViewClickCallback(importer, 5));

            MutableLiveData<String> progressCallback = new MutableLiveData<>();
            // Progress values come back to this class as kind 6, which writes each one into the
            // dialog message; importDialog is the observing owner.
            progressCallback.observe(importDialog, new DispatchingCallback(dialog, 6));
            importer.progressCallback = progressCallback;

            MutableLiveData<Object> doneCallback = new MutableLiveData<>();
            // Completion is handled by ImportDisplayCallback with kind 1, which gets both the
            // dialog fragment and its AlertDialog.
            doneCallback.observe(importDialog, new ImportDisplayCallback(1, importDialog, dialog));
            importer.doneCallback = doneCallback;

            // The executor is created on first use and stored on the dialog, so repeated imports
            // from the same dialog run one after another on one thread.
            ExecutorService executor = importDialog.executor;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
                importDialog.executor = executor;
            }
            executor.execute(importer);
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Every branch returns true, marking the click as handled.
        switch (this.kind) {
            case 2:
                // Kind 2 resets the advanced settings to fixed values; each key must exist among
                // the fragment's preferences, because findPreference's result is used without a
                // null check.
                EmulatorSettings.AdvancedFragment advanced = (EmulatorSettings.AdvancedFragment) target;
                ((ListPreference) advanced.findPreference("cpuCore")).setValue("auto");
                ((TwoStatePreference) advanced.findPreference("useBios")).setChecked(false);
                ((TwoStatePreference) advanced.findPreference("bootBios")).setChecked(false);
                ((ListPreference) advanced.findPreference("saveType")).setValue("auto");
                ((SeekBarPreference) advanced.findPreference("smcCheck")).setValue(2);
                ((TwoStatePreference) advanced.findPreference("speedHack")).setChecked(true);
                ((TwoStatePreference) advanced.findPreference("enableMosaic")).setChecked(true);
                return true;
            case 3:
                EmulatorSettings.InputFragment input = (EmulatorSettings.InputFragment) target;
                // Kind 3 opens the system picker for choosing a keyboard.
                InputMethodManager imeManager = (InputMethodManager) input.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                return true;
            default:
                // Any other kind opens the layouts screen, passing null as the second argument to
                // createIntent.
                EmulatorSettings.VKeypadFragment fragment = (EmulatorSettings.VKeypadFragment) target;
                Intent intent = LayoutsActivity.createIntent(fragment.requireContext(), null);
                fragment.startActivity(intent);
                return true;
        }
    }

    @Override
    public final void onChanged(Object value) {
        // Kind 6 writes a String into the dialog message.
        switch (this.kind) {
            // Other kinds fall through with no effect, and the cast means a kind 6 instance must
            // only observe LiveData that carries Strings.
            case 6:
                AlertDialog dialog = (AlertDialog) target;
                String path = (String) value;
                dialog.setMessage(path);
                break;
        }
    }
}
