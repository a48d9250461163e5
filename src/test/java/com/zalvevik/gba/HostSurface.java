package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.awt.image.BufferedImage;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The surface the window system gives a SurfaceView, which Robolectric leaves out (its holder has
 * no canvas): what the app draws on it lands in a back image (a real bitmap under the native
 * graphics), which each post shows in image, and posted frames are counted.
 */
final class HostSurface implements SurfaceHolder {
  /**
   * Tests read image. Each post replaces its pixels while holding image's lock, so readers that
   * lock it see a whole frame.
   */
  final BufferedImage image;
  private final BufferedImage back;
  private final SurfaceView view;
  private final Bitmap backBitmap;
  /**
   * Incremented by the thread that posts and polled from the test thread in awaitFrames.
   */
  private volatile int posted;

  private HostSurface(SurfaceView view, int width, int height) {
    this.view = view;
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    back = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // Under native graphics a real Canvas rasterizes into this bitmap. Under legacy graphics it is
    // null, and ImageCanvas paints straight into back.
    backBitmap = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE
        ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
  }

  /** Creates the view's surface at its laid-out size and tells its callbacks, as Android does. */
  static HostSurface attach(SurfaceView view) {
    // A view not yet laid out reports 0, so the surface falls back to 640x360.
    int width = view.getWidth() > 0 ? view.getWidth() : 640;
    int height = view.getHeight() > 0 ? view.getHeight() : 360;
    HostSurface surface = new HostSurface(view, width, height);
    // Callbacks are registered on Robolectric's holder, not this one. Each is told created, then
    // changed, in Android's order.
    for (Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(surface);
      callback.surfaceChanged(surface, PixelFormat.RGB_565, width, height);
    }
    return surface;
  }

  void detach() {
    for (Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(this);
    }
  }

  /** Copies the bitmap's pixels into the image of the same size. */
  static void copy(Bitmap bitmap, BufferedImage image) {
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    // setRGB takes the ARGB ints that getPixels returns; the TYPE_INT_RGB image drops the alpha.
    image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
  }

  int posted() {
    return posted;
  }

  /** Waits until the app has posted count more frames; false after the timeout. */
  boolean awaitFrames(int count, long timeoutMillis) throws InterruptedException {
    // Counts from the frames posted at call time, so earlier frames never satisfy the wait. The
    // timeout is checked between 2 ms sleeps.
    int target = posted + count;
    long end = System.currentTimeMillis() + timeoutMillis;
    while (posted < target) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(2);
    }
    return true;
  }

  @Override
  public Canvas lockCanvas() {
    // Under native graphics every lock draws onto the same backBitmap, so a frame starts from the
    // previous one's pixels.
    return backBitmap != null ? new Canvas(backBitmap) : new ImageCanvas();
  }

  @Override
  public Canvas lockCanvas(Rect dirty) {
    return lockCanvas();
  }

  @Override
  public void unlockCanvasAndPost(Canvas canvas) {
    synchronized (image) {
      if (backBitmap != null) {
        copy(backBitmap, back);
      }
      // setData copies back's pixels, so later drawing into back does not show in image until the
      // next post.
      image.setData(back.getRaster());
    }
    posted++;
  }

  /**
   * Callbacks are taken from Robolectric's fake holder in attach, so nothing is kept here.
   */
  @Override
  public void addCallback(Callback callback) {}

  @Override
  public void removeCallback(Callback callback) {}

  @Override
  public boolean isCreating() {
    return false;
  }

  @Override
  public void setType(int type) {}

  @Override
  public void setFixedSize(int width, int height) {}

  @Override
  public void setSizeFromLayout() {}

  @Override
  public void setFormat(int format) {}

  @Override
  public void setKeepScreenOn(boolean screenOn) {}

  @Override
  public Rect getSurfaceFrame() {
    return new Rect(0, 0, image.getWidth(), image.getHeight());
  }

  @Override
  public Surface getSurface() {
    return null;
  }

  /** Rasterizes the bitmap and colour calls a renderer makes (Robolectric's canvas only records). */
  private final class ImageCanvas extends Canvas {
    @Override
    public void drawColor(int color) {
      java.awt.Graphics2D g = back.createGraphics();
      // The colour is built with its alpha channel kept.
      g.setColor(new java.awt.Color(color, true));
      g.fillRect(0, 0, back.getWidth(), back.getHeight());
      g.dispose();
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
      // Draws at the bitmap's own size, one source pixel per target pixel.
      drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight()), paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
      // A null src means the whole bitmap.
      Rect from = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      int width = Math.round(dst.width());
      int height = Math.round(dst.height());
      int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
      try {
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
      } catch (RuntimeException e) {
        return; // a bitmap made by scaling another holds no pixels in Robolectric's legacy graphics
      }
      for (int y = 0; y < height; y++) {
        int ty = Math.round(dst.top) + y;
        // Rows outside back are clipped.
        if (ty < 0 || ty >= back.getHeight()) {
          continue;
        }
        // Nearest-neighbour scaling: a 240-row source drawn 480 rows high maps target row 3 to
        // source row 1.
        int sy = from.top + y * from.height() / height;
        for (int x = 0; x < width; x++) {
          int tx = Math.round(dst.left) + x;
          // The whole bitmap was read, so the bitmap's width is the row stride.
          int pixel = pixels[sy * bitmap.getWidth() + from.left + x * from.width() / width];
          // Only fully transparent pixels are skipped; any other alpha is written as an opaque
          // pixel.
          if (tx >= 0 && tx < back.getWidth() && (pixel >>> 24) != 0) {
            back.setRGB(tx, ty, pixel);
          }
        }
      }
    }
  }
}
