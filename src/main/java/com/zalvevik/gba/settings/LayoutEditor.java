/*
 * Lets the user arrange a layout profile's on-screen controls on a canvas and saves the
 * arrangement as XML. onCreate reads the display and fullscreen preferences and wires the canvas
 * listeners. When the static bitmap cache is empty, it also builds one bitmap per control by
 * cutting regions out of a keypad sheet. Controls come from the add-control dialog or from
 * loadLayout. Adding or removing a control, and item changes reported through onItemChanged, set
 * dirty, and onPause writes the file only while dirty is set. Back and the options menu both open
 * a MenuDialog. A long press on an item opens a context menu whose entries depend on whether that
 * item is the video.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalvevik.gba.R;
import com.zalvevik.gba.overlay.LayoutCache;
import com.zalvevik.gba.overlay.LayoutProvider;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import unnamed.CanvasItem;
import unnamed.CanvasItemMenuInfo;
import unnamed.ControlDialogListener;
import unnamed.Dispatcher;
import unnamed.ItemChangeListener;
import unnamed.MenuDialog;
import unnamed.MenuHost;
import unnamed.MenuItemListener;
import unnamed.SizeChangeListener;
import unnamed.UriResolver;

public class LayoutEditor extends FragmentActivity implements MenuItemListener, MenuHost, SizeChangeListener, ItemChangeListener {
    /**
     * keyNames, keyLabelIds and keyBounds are parallel arrays. Index i gives a control's saved
     * type name, its label string and the keypad-sheet region its bitmap is cut from, so an entry
     * added to one array must go into all three at the same index.
     */
    public static final String[] keyNames = {"dpad", "ab", "turbo_ab", "start", "tl", "tr", "a", "b", "a+b", "tl+tr", "tl+a", "tl+b", "tr+a", "tr+b", "load", "save", "ff", "ss", "menu"};
    public static final int[] keyLabelIds = {R.string.gamepad_dpad, R.string.gamepad_ab, R.string.gamepad_ab_turbo, R.string.gamepad_start, R.string.key_TL, R.string.key_TR, R.string.key_A, R.string.key_B, R.string.key_AB, R.string.key_TL_TR, R.string.key_TL_A, R.string.key_TL_B, R.string.key_TR_A, R.string.key_TR_B, R.string.quick_load, R.string.quick_save, R.string.fast_forward, R.string.screenshot, R.string.key_menu};
    public static final Rect[] keyBounds = {LayoutProvider.dpadRect, LayoutProvider.abRect, LayoutProvider.turboRect, LayoutProvider.startRect, LayoutProvider.leftShoulderRect, LayoutProvider.rightShoulderRect, LayoutProvider.aButtonRect, LayoutProvider.bButtonRect, LayoutProvider.aPlusBRect, LayoutProvider.tlPlusTrRect, LayoutProvider.tlPlusARect, LayoutProvider.tlPlusBRect, LayoutProvider.trPlusARect, LayoutProvider.trPlusBRect, LayoutProvider.loadRect, LayoutProvider.saveRect, LayoutProvider.fastForwardRect, LayoutProvider.ssRect, LayoutProvider.menuRect};
    static {
        // The check only logs, so the class still loads, and onCreate indexes keyBounds with every
        // index of keyNames.
        if (keyLabelIds.length != keyNames.length || keyBounds.length != keyNames.length) {
            Log.e("LayoutEditor", "Controls are not consistent");
        }
    }

    /**
     * Shared by all instances and keyed by control type: "video" plus each keyNames entry. It is
     * built in onCreate only when null and is reset to null in onDestroy only when the activity is
     * finishing, so a recreation such as a rotation reuses the bitmaps.
     */
    public static HashMap<String, Bitmap> bitmapCache;
    public CanvasView canvas;
    public DisplayMetrics displayMetrics;
    /**
     * After onCreate this is true only when both fullScreenMode and fullScreenImmersive are on,
     * and it then decides immersive mode.
     */
    public boolean fullScreen;
    /**
     * Passed with the canvas size to profileStore.cacheFile to choose the file a layout is saved
     * to.
     */
    public boolean hasHardwareKeys;
    public LayoutCache profileStore;
    /**
     * Set by edits and cleared only after saveLayout has written the whole document; while it is
     * false, saveLayout writes nothing.
     */
    public boolean dirty;

    /**
     * Writes the right and bottom edges, not width and height, so Rect(10, 20, 110, 70) becomes
     * "10,20,110,70". Locale.US keeps the output independent of the device locale.
     */
    public static String formatBounds(Rect bounds) {
        return String.format(Locale.US, "%d,%d,%d,%d", bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Creates the item at bounds that are already in canvas pixels and redraws that area. Each
     * touch offset is half the bitmap size, halved in integers first, then scaled by density: a
     * 65-pixel-wide bitmap at density 2.0 gives 32 * 2.0 = 64. This overload does not set dirty,
     * so loading a layout leaves nothing to save.
     */
    public final CanvasItem addControl(String key, Bitmap bitmap, Rect bounds) {
        CanvasItem item = new CanvasItem(canvas, bitmap, bounds);
        canvas.items.add(item);
        canvas.invalidate(bounds);
        item.type = key;
        item.touchOffsetX = (int) (bitmap.getWidth() / 2 * displayMetrics.density);
        item.touchOffsetY = (int) (bitmap.getHeight() / 2 * displayMetrics.density);
        return item;
    }

    /**
     * Adds the control chosen in the "add control" list at its bitmap size, centred on the canvas,
     * and selects it.
     */
    public final void addControl(String key) {
        // The size is the bitmap's pixel size times density. For example, a 100x60 bitmap at
        // density 2.0 on a 1080x1920 canvas gives a 200x120 rect at left 440, top 900.
        Bitmap bitmap = bitmapCache.get(key);
        int width = (int) (bitmap.getWidth() * displayMetrics.density);
        int height = (int) (bitmap.getHeight() * displayMetrics.density);
        int left = (canvas.getWidth() - width) / 2;
        int top = (canvas.getHeight() - height) / 2;
        canvas.setCurrentItem(addControl(key, bitmap, new Rect(left, top, left + width, top + height)));
        dirty = true;
    }

    @Override
    public final void onItemChanged(CanvasItem item) {
        // The canvas reports item changes here because onCreate registers this activity as its
        // item change listener, so the next onPause saves.
        dirty = true;
    }

    // Largest power-of-two multiple of the 240x160 screen that fits the canvas
    public final int computeScale() {
        // Tries 480x320, 960x640 and so on, doubling until a size no longer fits. A 1000x700
        // canvas fits 480x320 and 960x640 but not 1920x1280, which gives 4. The result is at least
        // 1 even when 240x160 itself does not fit.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int nominalWidth = 240;
        int nominalHeight = 160;
        int scale = 1;
        while (true) {
            nominalWidth *= 2;
            nominalHeight *= 2;
            if (nominalWidth > w || nominalHeight > h) {
                break;
            }
            scale *= 2;
        }
        return scale;
    }

    public final void saveLayout(int screenWidth, int screenHeight) {
        // Nothing is written while dirty is false.
        if (!dirty) {
            return;
        }
        // The file is chosen by canvas size and hasHardwareKeys. try-with-resources closes the
        // stream even when writing throws.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(profileStore.cacheFile(screenWidth, screenHeight, hasHardwareKeys)))) {
            XmlSerializer out = Xml.newSerializer();
            try {
                out.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException e) {
                // Indentation is optional
            }
            out.setOutput(os, "UTF-8");
            out.startDocument(null, null);
            out.startTag(null, "screen");
            // Writes one control element per item, in getAllItems order, holding its type and its
            // bounds as formatted by formatBounds.
            for (CanvasItem item : canvas.getAllItems()) {
                out.startTag(null, "control");
                out.attribute(null, "type", item.type.toString());
                out.attribute(null, "bounds", formatBounds(item.bounds));
                out.endTag(null, "control");
            }
            out.endTag(null, "screen");
            out.endDocument();
            // Cleared only once the whole document has been written. An exception before this
            // point is printed below and leaves dirty set, so the next onPause tries again.
            dirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadLayout(Map<String, Rect> layout) {
        // Replaces rather than merges: the existing items and the selection are dropped first.
        canvas.items.clear();
        canvas.currentItem = null;
        canvas.selectionHandle = null;
        CanvasItem video = null;
        for (String key : layout.keySet()) {
            Bitmap b = bitmapCache.get(key);
            // Keys with no cached bitmap are skipped, so unknown control types are ignored. Map
            // keys are unique, so each type yields at most one item.
            if (b != null) {
                Rect bounds = layout.get(key);
                CanvasItem item = addControl(key, b, bounds);
                if (video == null && "video".equals(key)) {
                    video = item;
                }
            }
        }
        // keepAspect is derived from the saved bounds. For a 240x160 bitmap and bounds 480 wide,
        // the expected height is 160 * 480 / 240 = 320, so keepAspect is true only if the bounds
        // are exactly 320 high.
        if (video != null) {
            Rect videoBounds = video.bounds;
            int width = videoBounds.width();
            int height = (video.bitmap.getHeight() * width) / video.bitmap.getWidth();
            video.keepAspect = height == videoBounds.height();
            // Move the video to the front of the item list
            ArrayList<CanvasItem> items = canvas.items;
            if (items.remove(video)) {
                items.add(0, video);
                canvas.invalidateItem(video);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back does not leave the editor. It opens the MenuDialog, whose close entry finishes the
        // activity.
        openOptionsMenu();
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The menu info is the CanvasItemMenuInfo of the pressed item. Ids 1 to 5 are the ones
        // added in onCreateContextMenu.
        CanvasItem canvasItem = ((CanvasItemMenuInfo)item.getMenuInfo()).item;
        int itemId = item.getItemId();
        if (itemId == 1) {
            dirty = true;
            // Item 1, remove. The item's area is invalidated before removal so the canvas redraws
            // where it was. Removing the selected item also clears the selection and its handle.
            canvas.invalidateItem(canvasItem);
            canvas.items.remove(canvasItem);
            if (canvas.currentItem == canvasItem) {
                canvas.currentItem = null;
                canvas.selectionHandle = null;
            }
            return true;
        } else if (itemId == 2) {
            canvasItem.setKeepAspect(!canvasItem.keepAspect);
            return true;
        } else if (itemId == 3) {
            canvasItem.setKeepAspect(false);
            // Item 3, make_fullscreen: aspect keeping is switched off and the item is given the
            // whole canvas.
            canvasItem.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            return true;
        } else if (itemId == 4) {
            Rect bounds = canvasItem.bounds;
            // Item 4, make_centered: width and height are kept and the item is centred. A 480x320
            // item on a 1080x1920 canvas moves to 300, 800.
            canvasItem.setBounds((canvas.getWidth() - bounds.width()) / 2, (canvas.getHeight() - bounds.height()) / 2, bounds.width(), bounds.height());
            return true;
        } else if (itemId == 5) {
            // Item 5, best_scaling: the video becomes 240x160 times computeScale, centred, so
            // scale 4 gives 960x640.
            int scale = computeScale();
            int videoWidth = 240 * scale;
            int videoHeight = 160 * scale;
            canvasItem.setBounds((canvas.getWidth() - videoWidth) / 2, (canvas.getHeight() - videoHeight) / 2, videoWidth, videoHeight);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        displayMetrics = res.getDisplayMetrics();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Orientation comes from the screenOrientation preference, defaulting to "sensor", as
        // parsed by EmulatorSettings.parseOrientation.
        setRequestedOrientation(EmulatorSettings.parseOrientation(prefs.getString("screenOrientation", "sensor")));
        fullScreen = prefs.getBoolean("fullScreenMode", true);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // fullScreen now also requires fullScreenImmersive. The window flag above depends on
        // fullScreenMode alone.
        fullScreen = fullScreen & prefs.getBoolean("fullScreenImmersive", true);
        setContentView(R.layout.layout_editor);
        View content = findViewById(R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, new Dispatcher(0));
        canvas = findViewById(R.id.layout_editor);
        // The grid is 10 density-independent pixels, for example 20 pixels at density 2.0.
        int gridSize = (int) (10 * displayMetrics.density);
        canvas.setGridSize(gridSize);
        canvas.setOnSizeChangeListener(this);
        canvas.setOnItemChangeListener(this);
        canvas.setBackgroundColor(Color.BLACK);
        registerForContextMenu(canvas);
        UriResolver.setImmersiveMode(canvas, fullScreen);

        Configuration configuration = res.getConfiguration();
        // A hardware keyboard or navigation device is available
        hasHardwareKeys = configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO || configuration.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
        // The profile name is the extra set by LayoutsActivity.createIntent.
        profileStore = new LayoutCache(getIntent().getStringExtra("profile-name"), this);
        if (bitmapCache == null) {
            HashMap<String, Bitmap> cache = new HashMap<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false stops BitmapFactory from scaling to screen density, so the keyBounds
            // rects address the raw pixels of the keypad sheet.
            options.inScaled = false;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            cache.put("video", BitmapFactory.decodeResource(res, R.drawable.video, options));
            Bitmap keypad = BitmapFactory.decodeResource(res, R.drawable.vkeypad, options);
            for (int i = 0; i < keyNames.length; i++) {
                String name = keyNames[i];
                Rect bounds = keyBounds[i];
                // Each control's bitmap is a copy of its keyBounds region and takes the sheet's
                // density. The sheet is recycled once all copies are drawn, because only the
                // copies are kept.
                Bitmap key = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                key.setDensity(keypad.getDensity());
                Canvas c = new Canvas(key);
                c.drawBitmap(keypad, bounds, new Rect(0, 0, bounds.width(), bounds.height()), null);
                cache.put(name, key);
            }
            keypad.recycle();
            bitmapCache = cache;
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        CanvasItem canvasItem = ((CanvasItemMenuInfo)info).item;
        // The video item gets the sizing and aspect entries but no remove entry. Every other
        // control gets only remove, id 1.
        if (!"video".equals(canvasItem.type)) {
            menu.add(0, 1, 0, R.string.remove_control);
        } else {
            menu.add(0, 3, 0, R.string.make_fullscreen);
            menu.add(0, 4, 0, R.string.make_centered);
            // The label shows the same scale that item 5 applies.
            menu.add(0, 5, 0, getString(R.string.best_scaling, computeScale()));
            menu.add(0, 2, 0, canvasItem.keepAspect ? R.string.break_aspect_ratio : R.string.keep_aspect_ratio);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The cache survives configuration changes and is released only when the activity is
        // finishing.
        if (isFinishing()) {
            bitmapCache = null;
        }
    }

    @Override
    public final void onMenuItemSelected(int action) {
        // Add control lists the controls through AddControlAdapter and passes the choice to
        // LayoutEditorItemClickListener. Reset and remove first ask for confirmation, then pass
        // the editor to ControlDialogListener with 2 or 1.
        if (action == R.id.menu_add_control) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.add_control)
                    .setAdapter(new AddControlAdapter(this), new LayoutEditorItemClickListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else if (action == R.id.menu_reset_controls) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reset_controls)
                    .setMessage(R.string.reset_controls_prompt)
                    .setPositiveButton(android.R.string.yes, new ControlDialogListener(this, 2))
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                    .show();
        } else if (action == R.id.menu_remove_controls) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.remove_controls)
                    .setMessage(R.string.remove_controls_prompt)
                    .setPositiveButton(android.R.string.yes, new ControlDialogListener(this, 1))
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                    .show();
        } else if (action == R.id.menu_quit) {
            finish();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saving on pause uses the current canvas size, which selects the file that is written.
        saveLayout(canvas.getWidth(), canvas.getHeight());
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive mode is applied again each time the window regains focus.
            UriResolver.setImmersiveMode(canvas, fullScreen);
        }
    }

    @Override
    public final void openOptionsMenu() {
        // Shows a MenuDialog with id 0 in place of the platform options menu.
        MenuDialog.newInstance(0).show(getSupportFragmentManager(), null);
    }

    @Override
    public final void populateMenu(MenuDialog menuDialog, int menuId) {
        // menuId is ignored, so every dialog gets the same four entries, which onMenuItemSelected
        // handles.
        menuDialog.addItem(R.id.menu_add_control, R.string.add_control);
        menuDialog.addItem(R.id.menu_reset_controls, R.string.reset_controls);
        menuDialog.addItem(R.id.menu_remove_controls, R.string.remove_controls);
        menuDialog.addItem(R.id.menu_quit, R.string.close);
    }
}
