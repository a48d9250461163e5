package com.zalvevik.gba.overlay;

import android.graphics.Rect;

import java.util.Map;

/**
 * Calculates a graphics layout surrounding the GBA video area.
 */
public interface LayoutProvider {
    // Reference bounds of each control, before scaling.
    static final Rect dpadRect = new Rect(0, 0, 120, 120);
    /**
     * All coordinates share one reference space, in units before scaling. They are scaled by
     * DefaultLayout.scale times the display density.
     */
    static final Rect abRect = new Rect(144, 0, 256, 48);
    static final Rect aButtonRect = new Rect(208, 0, 256, 48);
    static final Rect bButtonRect = new Rect(144, 0, 192, 48);
    static final Rect turboRect = new Rect(144, 48, 256, 96);
    static final Rect startRect = new Rect(166, 96, 256, 128);
    static final Rect leftShoulderRect = new Rect(0, 120, 64, 160);
    static final Rect rightShoulderRect = new Rect(64, 120, 128, 160);
    static final Rect selectRect = new Rect(0, 176, 48, 224);
    static final Rect speedRect = new Rect(48, 176, 96, 224);
    static final Rect rewindRect = new Rect(0, 224, 32, 256);
    static final Rect saveRect = new Rect(32, 224, 64, 256);
    static final Rect loadRect = new Rect(64, 224, 96, 256);
    static final Rect menuRect = new Rect(96, 224, 128, 256);
    static final Rect fastForwardRect = new Rect(128, 224, 160, 256);
    static final Rect ssRect = new Rect(160, 224, 192, 256);
    static final Rect aPlusBRect = new Rect(192, 128, 240, 176);
    static final Rect tlPlusTrRect = new Rect(128, 128, 192, 168);
    static final Rect tlPlusARect = new Rect(96, 176, 136, 216);
    static final Rect tlPlusBRect = new Rect(136, 176, 176, 216);
    static final Rect trPlusARect = new Rect(176, 176, 216, 216);
    static final Rect trPlusBRect = new Rect(216, 176, 256, 216);

    /**
     * Calculates a new layout.
     *
     * @param viewWidth the width of the drawing area
     * @param viewHeight the height of the drawing area
     * @param keyboardVisible visibility of the hardware keyboard
     * @return     a map of associations between a control's name and its bounds
     */
    public Map<String, Rect> computeLayout(int viewWidth, int viewHeight, boolean keyboardVisible);

    /**
     * Retrieves the layout to be used.
     *
     * @param viewWidth the width of the drawing area
     * @param viewHeight the height of the drawing area
     * @param keyboardVisible visibility of the hardware keyboard
     * @return     a map of associations between a control's name and its bounds
     */
    public Map<String, Rect> getLayout(int viewWidth, int viewHeight, boolean keyboardVisible);
}
