package com.zalvevik.gba;

import android.graphics.Bitmap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's bitmap, with the one thing its legacy graphics lack that the game screen uses:
 * copyPixelsFromBuffer into an RGB_565 bitmap, which Android takes as 16-bit pixels in native
 * (little-endian) order.
 */
@Implements(Bitmap.class)
public class HostBitmap extends ShadowLegacyBitmap {
  @RealObject private Bitmap bitmap;

  @Implementation
  @Override
  protected void copyPixelsFromBuffer(Buffer source) {
    // Other configs keep Robolectric's own copy.
    if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
      super.copyPixelsFromBuffer(source);
      return;
    }
    int start = source.position();
    // The duplicate gets little-endian order without changing the caller's buffer order.
    ByteBuffer in = ((ByteBuffer) source).duplicate().order(ByteOrder.LITTLE_ENDIAN);
    in.position(start);
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    for (int i = 0; i < pixels.length; i++) {
      int v = in.getShort() & 0xffff;
      // Each field is scaled to 0..255 and alpha is forced opaque. For example, red 31 gives 255,
      // red 16 gives 131, and green 63 gives 255.
      pixels[i] = 0xff000000 | ((v >> 11) * 255 / 31) << 16 | ((v >> 5 & 63) * 255 / 63) << 8 | (v & 31) * 255 / 31;
    }
    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    // Advances the caller's buffer two bytes per pixel, as Android does; a 240x160 bitmap moves it
    // 76800 bytes.
    source.position(start + pixels.length * 2);
  }
}
