package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.StaticLayout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.zalvevik.gba.R;
import com.zalvevik.gba.RomPickerActivity;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;
import com.zalvevik.gba.settings.KeyMappingsFragment;
import com.zalvevik.gba.settings.LayoutsActivity;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.internal.StaticLayoutBuilderConfigurer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ClosingFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One object serving many callback interfaces. Each method casts target to the type it needs, and
 * methods shared by several uses branch on kind. A target of the wrong type throws
 * ClassCastException.
 */
public final class DispatchingCallback implements ObjectPredicate, ClosingFuture.AsyncClosingFunction, PreferenceChangeListener, ResultCallback, BehaviorOptions, ValueObserver, CanvasCompat.CanvasOperation, MaterialShapeDrawable.OnCornerSizeChangeListener, TransitionListenerProvider, StaticLayoutBuilderConfigurer {

    // kind selects what a shared callback method does with its target
    public final int kind;
    public final Object target;

    public DispatchingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Sets the changed flag on the fragment and the static flag, and always returns true.
     */
    @Override
    public final boolean enableKeyMappings(Object obj) {
        KeyMappingsFragment held = (KeyMappingsFragment) target;
        boolean wasEnabled = KeyMappingsFragment.mappingsDirty;
        held.mappingsChanged = true;
        KeyMappingsFragment.mappingsDirty = true;
        return true;
    }

    @Override
    public final ClosingFuture apply(ClosingFuture.DeferredCloser closer, Object declaringType) {
        return ClosingFuture.a((AsyncFunction) target, closer, declaringType);
    }

    /**
     * Runs only for RESULT_OK with non-null data. The chosen tree's root must be named exactly
     * "MyBoy". Otherwise the dialog shows an error, stays open and no import starts.
     */
    @Override
    public final void onImportResult(Object actResult) {
        ImportConfigDialog held = (ImportConfigDialog) target;
        ActivityResultData activityResult = (ActivityResultData) actResult;
        int resultCode = activityResult.resultCode;
        Intent data = activityResult.data;
        if (resultCode == Activity.RESULT_OK && data != null) {
            final TreeImporter importer = new TreeImporter(held.requireContext(), data.getData());

            boolean validChoice;
            Uri uri = importer.treeUri;
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
            String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME};
            Cursor cursor = importer.resolver.query(rootUri, projection, null, null, null);

            // The finally block closes the cursor even if the read throws. A null cursor or no
            // rows counts as an invalid choice.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String folderName = cursor.getString(0);
                    validChoice = "MyBoy".equals(folderName);
                } else {
                    validChoice = false;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (!validChoice) {
                AlertDialogWrapper dialog = (AlertDialogWrapper) held.requireDialog();
                String message = held.getString(R.string.import_config_invalid_folder);
                DialogController controller = dialog.controller;
                // The message is stored on the controller even when the message view is null; the
                // text is set only when the view exists.
                controller.message = message;
                TextView messageView = controller.messageView;
                if (messageView != null) {
                    messageView.setText(message);
                }
                return;
            }

            AlertDialogWrapper dialog = (AlertDialogWrapper) held.requireDialog();
            // Puts the dialog in progress mode: info icon, neutral button hidden, negative button
            // bound to the importer with ClickDispatcher kind 5.
            dialog.controller.setIcon(android.R.drawable.ic_dialog_info);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new ClickDispatcher(importer, 5));

            CallbackHolder progressCallback = new CallbackHolder();
            // Progress values come back to this class as kind 6, which writes each one into the
            // dialog message; held is the observing owner.
            progressCallback.observe(held, new DispatchingCallback(dialog, 6));
            importer.progressCallback = progressCallback;

            CallbackHolder doneCallback = new CallbackHolder();
            doneCallback.observe(held, new ImportDisplayCallback(1, held, dialog));
            importer.doneCallback = doneCallback;

            // The executor is created once and kept on the dialog, so later imports reuse one
            // thread and run one after another.
            ExecutorService executor = held.executor;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
                held.executor = executor;
            }
            executor.execute(importer);
        }
    }

    @Override
    public final void onPreferenceSelected(Preference preference) {
        // Kind 2 resets the advanced options to the fixed values below, kind 3 opens the input
        // method picker, and any other kind opens the layouts screen.
        switch (this.kind) {
            case 2:
                EmulatorSettings.AdvancedFragment f = (EmulatorSettings.AdvancedFragment) target;
                ((ListPreference) f.findPreference("cpuCore")).F("auto");
                ((TwoStatePreference) f.findPreference("useBios")).D(false);
                ((TwoStatePreference) f.findPreference("bootBios")).D(false);
                ((ListPreference) f.findPreference("saveType")).F("auto");
                ((SeekBarPreference) f.findPreference("smcCheck")).D(2, true);
                ((TwoStatePreference) f.findPreference("speedHack")).D(true);
                ((TwoStatePreference) f.findPreference("enableMosaic")).D(true);
                return;
            case 3:
                EmulatorSettings.InputFragment holder = (EmulatorSettings.InputFragment) target;
                InputMethodManager imeManager = (InputMethodManager) holder.requireContext().getSystemService("input_method");
                imeManager.showInputMethodPicker();
                return;
            default:
                EmulatorSettings.VKeypadFragment fragment = (EmulatorSettings.VKeypadFragment) target;
                Intent intent = LayoutsActivity.createIntent(fragment.requireContext(), null);
                fragment.startActivity(intent);
                return;
        }
    }

    @Override
    public final void configure(StaticLayout.Builder builder) {
        TextInputLayout.b((TextInputLayout) target, builder);
    }

    /**
     * Returns false if the permission step on impl throws. Returns true only when
     * performReceiveContent returns null.
     */
    public final boolean commitInputContent(WindowOptions inputContentInfo, int flags, Bundle opts) {
        ReceivingEditText inputConnection = (ReceivingEditText) target;
        // Only on API 25+ with flag bit 1 set: the permission step runs and the content info is
        // added to the extras.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((ClipboardContent) inputContentInfo.impl).release();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable linkUri = (Parcelable) ((ClipboardContent) inputContentInfo.impl).getContent();
            // Copies opts so the caller's bundle is not changed; null becomes an empty bundle.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", linkUri);
        }

        ClipData data = new ClipData(((ClipboardContent) inputContentInfo.impl).getClipDescription(), new ClipData.Item(((ClipboardContent) inputContentInfo.impl).getContentUri()));

        ContentBuilder contentObj;
        // API 31+ uses WindowOptions and older versions use LegacyContentBuilder, both with the
        // same clip and source 2.
        if (Build.VERSION.SDK_INT >= 31) {
            contentObj = new WindowOptions(data, 2);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            contentObj = legacyBuilder;
            legacyBuilder.clip = data;
            legacyBuilder.source = 2;
        }
        contentObj.setData(((ClipboardContent) inputContentInfo.impl).getLinkUri());
        contentObj.setExtras(opts);
        boolean committed = (ViewPropertyCache.performReceiveContent(inputConnection, contentObj.build()) == null);
        return committed;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        InsetsDispatcher holder = (InsetsDispatcher) target;
        ArrayList listeners = holder.listeners;
        // Each value is the max of the same two inset types; the second value ignores visibility.
        Insets currentPadding = Insets.max(insets.impl.getInsets(519), insets.impl.getInsets(64));
        Insets displayCutout = Insets.max(insets.impl.getInsetsIgnoringVisibility(519), insets.impl.getInsetsIgnoringVisibility(64));
        // Listeners are updated only when either value differs from the cached pair. The cache is
        // replaced first, then listeners are walked from last to first.
        if (!(currentPadding.equals(holder.systemInsets) && displayCutout.equals(holder.stableInsets))) {
            holder.systemInsets = currentPadding;
            holder.stableInsets = displayCutout;
            int i = listeners.size() - 1;
            while (i >= 0) {
                InsetsReceiver listener = (InsetsReceiver) listeners.get(i);
                listener.systemInsets = currentPadding;
                listener.stableInsets = displayCutout;
                listener.update();
                i--;
            }
        }
        // Insets are returned unchanged.
        return insets;
    }

    @Override
    public final void onCornerSizeChange(float cornerSize) {
        MaterialButton.f((MaterialButton) target, cornerSize);
    }

    @Override
    public final void onUpdate(Object value) {
        // Kind 6 writes a String into the dialog message, kind 12 sets Integer progress, and any
        // other kind rebuilds the list adapter from a list of names.
        switch (this.kind) {
            case 6:
                AlertDialogWrapper dialog = (AlertDialogWrapper) target;
                String folderName = (String) value;
                DialogController controller = dialog.controller;
                controller.message = folderName;
                TextView messageView = controller.messageView;
                if (messageView != null) {
                    messageView.setText(folderName);
                }
                break;
            case 12:
                ProgressBar progressBar = (ProgressBar) target;
                int p = ((Integer) value).intValue();
                progressBar.setProgress(p);
                break;
            default:
                RomPickerActivity romPickerActivity = (RomPickerActivity) target;
                List<String> names = (List<String>) value;
                int sortMode = RomPickerActivity.sortMode;
                romPickerActivity.adapter = new ArrayAdapter<>(romPickerActivity, android.R.layout.simple_list_item_single_choice, names);
                // Sorted before the adapter is attached to the list view.
                romPickerActivity.adapter.sort(new ItemComparator(3));
                romPickerActivity.listView.setAdapter(romPickerActivity.adapter);
        }
    }

    @Override
    public final boolean perform(View child, ViewCommandArguments dragEvents) {
        return BottomSheetDragHandleView.c((BottomSheetDragHandleView) target, child);
    }

    @Override
    public final void run(Canvas canvas) {
        // Kind 9 draws through MaskableFrameLayout; every other kind draws through NavigationView.
        switch (this.kind) {
            case 9:
                MaskableFrameLayout.b((MaskableFrameLayout) target, canvas);
                return;
            default:
                NavigationView.a((NavigationView) target, canvas);
        }
    }
}
