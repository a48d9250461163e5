/*
 * Plain holder for a layer's display area, clip rectangle and pixels.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

class RenderLayerState implements RenderLayer {
    RectF area;
    Rect clipRect;
    Bitmap pixels;
}
