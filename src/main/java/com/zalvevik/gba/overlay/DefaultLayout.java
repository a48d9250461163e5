/*
 * Builds the control layout from fixed rules. The video is fitted to a 240:160 aspect and centred
 * at the top. Each reference rectangle from LayoutProvider is scaled by scale times display
 * density and pinned to an edge of an inset area. Then the start button and the menu are moved to
 * avoid collisions. Whether a menu control is added depends on the permanent Menu key check made
 * once in the constructor, and each call returns a new map of new Rects.
 */
package com.zalvevik.gba.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.zalvevik.gba.compat.CompatHelper;
import com.zalvevik.gba.settings.EmulatorSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Calculates a graphic layout using a hard-coded set of rules.
 */
public class DefaultLayout implements LayoutProvider {
    // Direction flags used in placeRect
    private static final int PlaceLeft = 1;
    /**
     * Flags combine with |, one per axis. Within an axis Left wins over Right and Top over Bottom,
     * and placeRect centres when neither is set.
     */
    private static final int PlaceRight = 1 << 1;
    private static final int PlaceHorizontalCenter = 1 << 2;
    private static final int PlaceTop = 1 << 3;
    private static final int PlaceBottom = 1 << 4;

    /**
     * The size of the Unit of Length for controls, in dp.
     */
    public static int unitDp = 10;

    /**
     * The scale factor to apply to control sizes.
     */
    public static float scale = 1.2f;

    private final DisplayMetrics metrics;
    private final boolean needsMenu;

    public DefaultLayout(Context context) {
        metrics = context.getResources().getDisplayMetrics();
        // Read once per instance, so a menu control is added only on devices without a permanent
        // Menu key.
        needsMenu = !CompatHelper.hasPermanentMenuKey(context);
    }

    @Override
    public Map<String, Rect> computeLayout(
            int widthPixels, int heightPixels, boolean keyboardVisible) {
        // Applies the same rules as getLayout, since nothing is stored here.
        return getLayout(widthPixels, heightPixels, keyboardVisible);
    }

    @Override
    public Map<String, Rect> getLayout(int widthPixels, int heightPixels, boolean keyboardVisible) {
        Map<String, Rect> layout = new HashMap<String, Rect>();
        Rect video = landscapeRect(widthPixels, heightPixels);
        // Centred horizontally and top-aligned. For example, 800x480 gives a 720x480 video at
        // x=40.
        video.offsetTo((widthPixels - video.width()) / 2, 0);
        layout.put("video", video);

        // With the keyboard visible and the EmulatorSettings device check true, the map holds only
        // the video.
        if (!keyboardVisible || !EmulatorSettings.isSonyEricssonR800()) {
            // At density 2.0 this factor is 2.4, so the 120-unit dpad becomes 288 px square.
            float controlScale = scale * metrics.density;
            Rect range = insetRect(widthPixels, heightPixels);
            Rect dpad = placeRect(range, dpadRect, controlScale, PlaceLeft | PlaceBottom);
            Rect ab = placeRect(range, abRect, controlScale, PlaceRight | PlaceBottom);
            Rect leftShoulder = placeRect(range, leftShoulderRect, controlScale,
                    PlaceLeft | PlaceTop);
            Rect rightShoulder = placeRect(range, rightShoulderRect, controlScale,
                    PlaceRight | PlaceTop);
            Rect start = placeRect(range, startRect, controlScale,
                    PlaceHorizontalCenter | PlaceBottom);

            // If the dpad reaches past the centred start button they would overlap. Start then
            // moves to the range's right edge, centred vertically.
            if (dpad.right > start.left) {
                start.offsetTo(range.right - start.width(), range.centerY() - start.height() / 2);
            } else {
                // Otherwise start's left edge is pulled to within 32 units of the range's right
                // edge. For example, at density 1 in an 800 px view, the range spans 10..790,
                // start is 108 px wide at left 346, so the shift of 790-346-320=124 moves it to
                // 470.
                int limit = (int) (32 * unitDp * metrics.density);
                int shift = range.right - start.left - limit;
                if (shift > 0) {
                    start.offset(shift, 0);
                }
            }

            layout.put("dpad", dpad);
            layout.put("ab", ab);
            layout.put("tl", leftShoulder);
            layout.put("tr", rightShoulder);
            layout.put("start", start);

            if (needsMenu) {
                Rect menu = placeRect(range, menuRect, controlScale,
                        PlaceHorizontalCenter | PlaceTop);
                // A menu ending above the video's bottom lies within the video's vertical span. It
                // is lifted to y=0, and moved to the range's left edge when the left shoulder
                // starts below it.
                if (menu.bottom < video.bottom) {
                    // bottom is set before top because height() reads the old top; swapping the
                    // lines would make bottom the old bottom.
                    menu.bottom = menu.height();
                    menu.top = 0;

                    if (leftShoulder.top > menu.bottom) {
                        // right is set before left for the same reason, since width() reads the
                        // old left.
                        menu.right = range.left + menu.width();
                        menu.left = range.left;
                    }
                }
                layout.put("menu", menu);
            }
        }

        return layout;
    }

    private static Rect landscapeRect(int width, int height) {
        // Tries full height first, then full width if that is too wide. For example, 400x480 gives
        // 400x266 by integer division.
        int w = height * 240 / 160;
        int h = height;
        if (width < w) {
            w = width;
            h = width * 160 / 240;
        }
        return new Rect(0, 0, w, h);
    }

    private Rect insetRect(int width, int height) {
        Rect range = new Rect(0, 0, width, height);
        // One unit of margin at the left, right and bottom; the top is not inset.
        int inset = (int) (unitDp * metrics.density);
        range.left += inset;
        range.right -= inset;
        range.bottom -= inset;

        // On views taller than 40 units, controls are confined to the bottom 24 units. At density
        // 1 a 600 px view gives range top 350 and bottom 590.
        if (range.height() > 40 * unitDp * metrics.density) {
            int size = (int) (24 * unitDp * metrics.density);
            if (range.height() > size) {
                range.top = range.bottom - size;
            }
        }
        return range;
    }

    private Rect placeRect(Rect baseRect, Rect originalRect, float scale, int flags) {
        // Truncating casts round scaled sizes down.
        int width = (int) (originalRect.width() * scale);
        int left;
        if ((flags & PlaceLeft) != 0) {
            left = baseRect.left;
        } else if ((flags & PlaceRight) != 0) {
            left = baseRect.right - width;
        } else {
            left = baseRect.centerX() - width / 2;
        }

        int height = (int) (originalRect.height() * scale);
        int top;
        if ((flags & PlaceTop) != 0) {
            top = baseRect.top;
        } else if ((flags & PlaceBottom) != 0) {
            top = baseRect.bottom - height;
        } else {
            top = baseRect.centerY() - height / 2;
        }

        return new Rect(left, top, left + width, top + height);
    }
}
