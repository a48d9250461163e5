/*
 * Texture that only holds a Bitmap as its pixel source.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;

class BitmapTexture implements Texture {
    final Bitmap bitmap;

    BitmapTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
