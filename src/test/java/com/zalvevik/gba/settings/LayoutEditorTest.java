/*
 * Covers layout profiles and LayoutEditor on a 1000x700 mdpi screen. Controls on the editor's
 * canvas are moved, resized, scaled and removed through synthetic touches, the context menu and
 * the menu sheet. Every list dialog is driven through the latest shown dialog. Layouts are read
 * back through LayoutCache to check what the editor saves for each canvas size, and deleting a
 * profile removes its layout files.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevik.gba.R;
import com.zalvevik.gba.StoragePaths;
import com.zalvevik.gba.TestStorage;
import com.zalvevik.gba.overlay.LayoutCache;

import java.io.File;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CanvasItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h700dp-mdpi")
public class LayoutEditorTest {
    /**
     * The controller is kept so tests can pause the editor, which saves the layout.
     */
    private ActivityController<LayoutEditor> controller;
    private LayoutEditor editor;

    @Before
    public void setUp() {
        TestStorage.reset();
        // Every test edits the profile "Big".
        controller = Robolectric.buildActivity(LayoutEditor.class, new Intent().putExtra("profile-name", "Big")).setup();
        editor = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, int x, int y) {
        // This is a single-pointer event with times of 0. It is recycled once dispatched, because
        // obtain draws it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        editor.canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The drag is split into two moves, with the first going halfway, before the pointer lifts at
     * the end point.
     */
    private void drag(int x, int y, int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Returns the first item of that type, or null when the canvas has none.
     */
    private CanvasItem item(String type) {
        for (CanvasItem item : editor.canvas.getAllItems()) {
            if (item.type.equals(type)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A sorted set makes the result independent of canvas order; duplicate types show once.
     */
    private String types() {
        TreeSet<String> types = new TreeSet<>();
        for (CanvasItem item : editor.canvas.getAllItems()) {
            types.add(item.type);
        }
        return types.toString();
    }

    // picks a row of the list dialog shown last (menu sheet, context menu, add control)
    private static String choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = list.getItemAtPosition(position).toString();
        list.performItemClick(null, position, position);
        idle();
        return title;
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A tap at the item's centre selects it, so the long click opens that item's context menu.
     */
    private String contextMenu(String type, int position) {
        Rect bounds = item(type).bounds;
        touch(MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY());
        touch(MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY());
        editor.canvas.performLongClick();
        idle();
        return choose(position);
    }

    /**
     * Back opens the menu sheet instead of leaving the editor.
     */
    private void menu(int position) {
        editor.onBackPressed();
        idle();
        choose(position);
    }

    @Test
    public void newLayoutProfileOpensTheEditorAndDeletingItRemovesItsFiles() throws Exception {
        LayoutsActivity activity = Robolectric.setupActivity(LayoutsActivity.class);
        activity.findViewById(R.id.new_profile).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Big ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Big", prefs.getString("layoutProfile", null));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(LayoutEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals("Big", edit.getStringExtra("profile-name"));

        File dir = StoragePaths.getLayoutDir();
        // Layout files are named after the profile with the size and an optional "-kbopen" suffix.
        // "Bigger" shares the prefix but must survive the delete.
        File[] files = {new File(dir, "Big-1000x700.xml"), new File(dir, "Big-700x1000-kbopen.xml"),
                new File(dir, "Bigger-1000x700.xml")};
        for (File file : files) {
            assertTrue(file.createNewFile());
        }
        shadowOf(activity).clickMenuItem(R.id.menu_delete_profile);
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
        assertEquals("Default", prefs.getString("layoutProfile", null));
    }

    @Test
    public void movedAndResizedControlIsSavedWhereLayoutCacheReadsIt() {
        assertEquals("[ab, dpad, start, tl, tr, video]", types());
        CanvasItem dpad = item("dpad");
        // The dpad starts as a 144x144 box.
        assertEquals(new Rect(10, 546, 154, 690), dpad.bounds);

        drag(82, 618, 47, -33);                  // moved by (47, -33), snapped to the 10 px grid
        // 10+47=57 snaps to 50 and 546-33=513 snaps to 510, and the 144x144 size is kept.
        assertEquals(new Rect(50, 510, 194, 654), dpad.bounds);
        assertEquals(dpad, editor.canvas.currentItem);
        // the handle sits on the side facing the centre: right of the item, above it
        Rect handle = editor.canvas.selectionHandle.getBounds();
        // The handle is 32x32, with its left edge on the dpad's right (194) and its bottom on the
        // dpad's top (510).
        assertEquals(new Rect(194, 478, 226, 510), handle);
        drag(handle.centerX(), handle.centerY(), 26, 20);   // right and top edges follow
        // The right edge goes from 194+26=220 and the top from 510+20=530, while the left and
        // bottom edges stay.
        assertEquals(new Rect(50, 530, 220, 654), dpad.bounds);
        assertTrue(editor.dirty);

        // a new canvas size first saves the old size's layout, then loads the new size's
        editor.canvas.layout(0, 0, 700, 1000);
        // dirty is false again because the old layout was saved on the resize.
        assertFalse(editor.dirty);
        LayoutCache cache = new LayoutCache("Big", editor);
        boolean keys = editor.hasHardwareKeys;
        assertTrue(cache.cacheFile(1000, 700, keys).exists());
        Map<String, Rect> saved = cache.getLayout(1000, 700, keys);
        assertEquals(6, saved.size());
        assertEquals(new Rect(50, 530, 220, 654), saved.get("dpad"));
        // The video keeps a 3:2 shape: 1000*2/3 gives a height of 666 at the old size, and 700*2/3
        // gives 466 at the new one.
        assertEquals(new Rect(0, 0, 1000, 666), saved.get("video"));
        assertEquals(new Rect(0, 0, 700, 466), item("video").bounds);

        assertEquals(new Rect(614, 750, 690, 798), item("tr").bounds);
        drag(650, 770, -100, 0);
        controller.pause();
        // 614-100=514 snaps to 510, and the 76 px width gives a right edge of 586. Pausing saved
        // it under the 700x1000 size.
        assertEquals(new Rect(510, 750, 586, 798), cache.getLayout(700, 1000, keys).get("tr"));
    }

    @Test
    public void contextMenuScalesAndFillsTheVideoAndRemovesControls() {
        CanvasItem video = item("video");
        assertTrue(video.keepAspect);
        assertEquals("Best scaling (4x)", contextMenu("video", 2));
        // The GBA frame of 240x160 times 4 is 960x640, placed at ((1000-960)/2, (700-640)/2) =
        // (20, 30).
        assertEquals(new Rect(20, 30, 980, 670), video.bounds);          // 960x640, centred
        // Row 3 toggles, so its label reads "Free" while the aspect ratio is kept and "Keep" while
        // it is not.
        assertEquals("Free aspect ratio", contextMenu("video", 3));
        assertFalse(video.keepAspect);
        assertEquals("Fill the screen", contextMenu("video", 0));
        assertEquals(new Rect(0, 0, 1000, 700), video.bounds);
        assertEquals("Keep aspect ratio", contextMenu("video", 3));
        // Height at full width is 1000*160/240 = 666.
        assertEquals(new Rect(0, 0, 1000, 666), video.bounds);          // height follows the width
        video.setBounds(100, 100, 480, 320);
        assertEquals("Centre", contextMenu("video", 1));
        // setBounds here gave a 480x320 box, which Centre places at ((1000-480)/2, (700-320)/2) =
        // (260, 190).
        assertEquals(new Rect(260, 190, 740, 510), video.bounds);

        assertEquals("Remove control", contextMenu("tl", 0));
        assertEquals("[ab, dpad, start, tr, video]", types());
    }

    @Test
    public void menuSheetRemovesAddsResetsAndCloses() {
        // The sheet rows are add, reset, remove all and close; removing all asks first, and the
        // video stays.
        menu(2);                                 // remove all controls
        yes();
        assertEquals("[video]", types());

        menu(0);                                 // add control
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(LayoutEditor.keyNames.length, list.getCount()); // all controls are offered again
        int position = 0;
        // The label is searched for because the row order of keyNames is not fixed here. A missing
        // label runs past the end of the list and fails.
        while (!"tl+a".equals(list.getItemAtPosition(position))) {
            position++;
        }
        choose(position);
        CanvasItem added = item("tl+a");
        // The 40x40 box is centred at ((1000-40)/2, (700-40)/2).
        assertEquals(new Rect(480, 330, 520, 370), added.bounds);       // 40x40 sheet cell, centred
        assertEquals(added, editor.canvas.currentItem);

        menu(1);                                 // reset controls
        yes();
        assertEquals("[ab, dpad, start, tl, tr, video]", types());

        menu(3);                                 // close
        assertTrue(editor.isFinishing());
    }

    @Test
    public void gridSnappingAndPowerOfTwoScale() {
        CanvasView canvas = editor.canvas;       // 10 px grid at mdpi
        // Values snap down to the 10 px grid and clamp to 0 at the low end. Past the last grid
        // line (100) they go to the upper limit given as the second argument.
        assertEquals(30, canvas.snapToGrid(37, 105));
        assertEquals(0, canvas.snapToGrid(-5, 105));
        assertEquals(90, canvas.snapToGrid(94, 105));
        assertEquals(105, canvas.snapToGrid(101, 105)); // the last cell reaches the far edge
        assertEquals(105, canvas.snapToGrid(200, 105));

        // The scale is the largest power of two whose 240x160 multiple fits. Here 4 gives 960x640,
        // while 8 would need 1920.
        assertEquals(4, editor.computeScale());  // 1000x700 takes 960x640
        canvas.layout(0, 0, 800, 600);
        // 3 would fit 800x600, but it is not a power of two.
        assertEquals(2, editor.computeScale());  // powers of two only: x3 (720x480) is not offered
        canvas.layout(0, 0, 479, 700);
        // Scale 2 needs a width of 480, one pixel more than 479.
        assertEquals(1, editor.computeScale());
    }
}
