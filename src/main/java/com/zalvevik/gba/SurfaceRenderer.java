/*
 * Draws emulator frames with the Canvas of a SurfaceHolder instead of a GPU, storing every texture
 * as a Bitmap. A frame runs beginFrame, then drawLayer for each layer, then present. selectTexture
 * must precede uploadPixels, which writes into the selected bitmap. Each layer keeps a copy of its
 * clipped region pre-scaled to its area, rebuilt only when the area changes; later pixel uploads
 * do not reach that copy.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;

public class SurfaceRenderer implements Renderer {

  private SurfaceHolder surfaceHolder;
  private Canvas canvas;
  private Bitmap bitmap;

  public SurfaceRenderer(SurfaceHolder surfaceHolder) {
    this.surfaceHolder = surfaceHolder;
  }

  @Override
  public void release() {
    // Releasing drops the bitmap and holder references; nothing is freed explicitly.
    bitmap = null;
    surfaceHolder = null;
  }

  @Override
  public void prepare() {
  }

  @Override
  public void dispose() {
  }

  @Override
  public void resize(int width, int height) {
  }

  @Override
  public Texture uploadBitmap(Bitmap bitmap, boolean filter) {
    return new BitmapTexture(bitmap);
  }

  @Override
  public Texture createTexture(int width, int height, boolean filter) {
    return new BitmapTexture(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
  }

  @Override
  public RenderLayer updateLayer(RenderLayer wrapper, RectF area, Rect clipRect, Texture texture) {
    RenderLayerState layer = (RenderLayerState)wrapper;
    if (layer == null) {
      layer = new RenderLayerState();
    }
    // The cache is keyed on the destination area only, so a new clipRect with the same area keeps
    // the old scaled pixels.
    if (!area.equals(layer.area)) {
      // A new area needs the clip scaled again.
      layer.pixels = null;
    }
    layer.area = area;
    layer.clipRect = clipRect;
    // Pre-scale the clipped part of the texture once per area.
    if (clipRect != null && layer.pixels == null) {
      Matrix matrix = new Matrix();
      // For example, a 240x160 clip drawn into a 480x320 area is scaled by 2 in each direction.
      matrix.postScale(area.width() / clipRect.width(), area.height() / clipRect.height());
      layer.pixels = Bitmap.createBitmap(((BitmapTexture)texture).bitmap,
          clipRect.left, clipRect.top, clipRect.width(), clipRect.height(), matrix, true);
    }
    return layer;
  }

  @Override
  public void releaseLayer(RenderLayer wrapper) {
  }

  @Override
  public void selectTexture(Texture texture) {
    bitmap = ((BitmapTexture)texture).bitmap;
  }

  @Override
  public void uploadPixels(Buffer pixels) {
    bitmap.copyPixelsFromBuffer(pixels);
  }

  @Override
  public void drawLayer(RenderLayer wrapper) {
    RenderLayerState layer = (RenderLayerState)wrapper;
    // Without a canvas (the surface is not ready) the frame is not drawn.
    if (canvas == null) {
      return;
    }
    if (layer.pixels == null) {
      // Without pre-scaled pixels, the selected bitmap is scaled while drawing. A null clipRect
      // draws the whole bitmap into the area.
      canvas.drawBitmap(bitmap, layer.clipRect, layer.area, null);
    } else {
      canvas.drawBitmap(layer.pixels, layer.area.left, layer.area.top, null);
    }
  }

  // Locks the surface canvas for drawing, optionally clearing it to black.
  @Override
  public void beginFrame(boolean clear) {
    // lockCanvas returns null while the surface is unavailable, and each later step then does
    // nothing for this frame.
    canvas = surfaceHolder.lockCanvas();
    if (clear && canvas != null) {
      canvas.drawColor(0xff000000);
    }
  }

  @Override
  public void present() {
    if (canvas != null) {
      surfaceHolder.unlockCanvasAndPost(canvas);
    }
    // Clearing the canvas makes drawLayer skip any draw until the next beginFrame.
    canvas = null;
  }
}
