/*
 * Draws textured rectangles with OpenGL ES 1.1 onto an EGL window surface made from a
 * SurfaceHolder, using a 5-6-5 RGB config with no depth or stencil. The constructor sets up the
 * display, context and surface. prepare makes the context current on the calling thread, dispose
 * detaches it, and release destroys everything and nulls the EGL fields. Textures get power-of-two
 * storage and remember the size of their content. Layers are vertex buffers of four (x, y, u, v)
 * vertices whose ids are recycled through a pool. A frame runs beginFrame, selectTexture,
 * optionally uploadPixels into the selected texture, drawLayer, then present.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GlRenderer implements Renderer {
  private EGL10 egl;
  private EGLDisplay display;
  private EGLContext context;
  private EGLSurface surface;
  private TextureHandle boundTexture;
  /**
   * Holds Integer buffer ids handed back by releaseLayer, reused last-in first-out by
   * allocateVertexBuffer.
   */
  private final ArrayList bufferPool = new ArrayList(10);
  /**
   * One-element output array shared by glGenTextures and glGenBuffers, so the new id is read
   * straight after each call.
   */
  private final int[] scratchIds = new int[1];

  public final boolean isSoftwareRenderer() {
    // glGetString needs a current context, so the context is made current just for the query and
    // detached again right after.
    this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
    String renderer = GLES11.glGetString(GLES11.GL_RENDERER);
    this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    // Check for android pixel flinger.
    return renderer != null && renderer.indexOf("Android PixelFlinger") >= 0;
  }

  @Override
  public void release() {
    // Destroys the surface, then the context, then terminates the display; after this the EGL
    // fields are null.
    this.egl.eglDestroySurface(this.display, this.surface);
    this.egl.eglDestroyContext(this.display, this.context);
    this.egl.eglTerminate(this.display);
    this.surface = null;
    this.context = null;
    this.display = null;
    this.egl = null;
  }

  @Override
  public void prepare() {
    // The GL calls in the other methods do not make the context current themselves, so they depend
    // on this call.
    this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
    GLES11.glEnable(GLES11.GL_TEXTURE_2D);
    GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
    // Both arrays are enabled because drawLayer feeds positions and texture coordinates from the
    // same buffer.
    GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    // The blend function is set once here; selectTexture only switches GL_BLEND on or off.
    GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
  }

  @Override
  public void dispose() {
    this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
  }

  @Override
  public void resize(int width, int height) {
    GLES11.glViewport(0, 0, width, height);
    GLES11.glMatrixMode(GLES11.GL_PROJECTION);
    GLES11.glLoadIdentity();
    // With top 0 and bottom height, the origin is the top-left corner and y grows downward, so
    // destination rectangles are in view pixels.
    GLES11.glOrthof(0, width, height, 0, 0, 1);
  }

  @Override
  public Texture uploadBitmap(Bitmap bitmap, boolean smooth) {
    TextureHandle texture = allocateTexture(bitmap.getWidth(), bitmap.getHeight(), smooth);
    // Storage is allocated empty at the power-of-two size, and the bitmap is then copied into its
    // top-left corner. For example, a 240x160 bitmap gets a 256x256 texture.
    GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, texture.width, texture.height, 0, GLES11.GL_RGBA,
        GLES11.GL_UNSIGNED_BYTE, null);
    try {
      GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bitmap);
    } catch (IllegalArgumentException e) {
      Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      new Canvas(newBitmap).drawBitmap(bitmap, 0, 0, null);
      GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, newBitmap);
      bitmap = newBitmap;
    }
    // Taken from whichever bitmap was actually uploaded; selectTexture uses it to decide on
    // blending.
    texture.hasAlpha = bitmap.hasAlpha();
    return texture;
  }

  @Override
  public Texture createTexture(int width, int height, boolean smooth) {
    TextureHandle tex = allocateTexture(width, height, smooth);
    // Empty 5-6-5 storage in the same format uploadPixels writes. hasAlpha stays false, so drawing
    // with this texture has blending off.
    GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, tex.width, tex.height, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5,
        null);
    return tex;
  }

  private TextureHandle allocateTexture(int width, int height, boolean smooth) {
    // Texture dimensions are rounded up to powers of two
    int textureWidth = 1;
    // Rounds up to the next power of two: 240 gives 256 and 160 gives 256, while 0 or 1 gives 1.
    while (textureWidth < width) {
      textureWidth <<= 1;
    }
    int textureHeight = 1;
    while (textureHeight < height) {
      textureHeight <<= 1;
    }
    GLES11.glGenTextures(1, this.scratchIds, 0);
    int textureId = this.scratchIds[0];
    // The new texture is left bound, and the glTexImage2D call in both callers relies on that.
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureId);
    int min_mag_filter;
    if (smooth) {
      min_mag_filter = GLES11.GL_LINEAR;
    } else {
      min_mag_filter = GLES11.GL_NEAREST;
    }
    GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, min_mag_filter);
    GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, min_mag_filter);
    GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
    GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
    TextureHandle handle = new TextureHandle(textureId);
    handle.width = textureWidth;
    handle.height = textureHeight;
    handle.contentWidth = width;
    handle.contentHeight = height;
    return handle;
  }

  private RenderLayer allocateVertexBuffer() {
    int bufferId;
    if (!this.bufferPool.isEmpty()) {
      bufferId = ((Integer) this.bufferPool.remove(this.bufferPool.size() - 1))
          .intValue();
    } else {
      GLES11.glGenBuffers(1, this.scratchIds, 0);
      bufferId = this.scratchIds[0];
    }
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
    // 64 bytes is 4 vertices of 4 floats at 4 bytes each. The contents are undefined until
    // updateLayer fills them.
    GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, 64, null, GLES11.GL_STATIC_DRAW);
    return new IntTag(bufferId);
  }

  @Override
  public RenderLayer updateLayer(RenderLayer renderLayer, RectF destination, Rect source, Texture texture) {
    float u1;
    float v1;
    float u2;
    float v2;
    TextureHandle texture2d = (TextureHandle) texture;
    float texW = texture2d.width;
    float texH = texture2d.height;
    if (source == null) {
      u1 = 0;
      v1 = 0;
      // Covers the content area only. For example, content 240 wide in a 256 texture gives u2 =
      // 239.5 / 256, half a texel short of the content edge.
      u2 = (texture2d.contentWidth - 0.5f) / texW;
      v2 = (texture2d.contentHeight - 0.5f) / texH;
    } else {
      // Source coordinates are texel positions divided by the full power-of-two size, with no
      // half-texel inset.
      u1 = source.left / texW;
      u2 = source.right / texW;
      v1 = source.top / texH;
      v2 = source.bottom / texH;
    }
    float x1 = destination.left;
    float y1 = destination.top;
    float x2 = destination.right;
    float y2 = destination.bottom;
    // The vertices run top-left, top-right, bottom-left, bottom-right, the order the triangle
    // strip in drawLayer needs. Each vertex is x, y, u, v.
    float[] array = new float[]{x1, y1, u1, v1, x2, y1, u2, v1, x1, y2, u1, v2, x2, y2, u2, v2};
    // A direct buffer in native byte order, so GL can read it from native memory.
    FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * Float.BYTES)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(array).position(0);

    RenderLayer vboLayer;
    // A null layer gets a new or pooled buffer; otherwise the existing buffer is overwritten in
    // place. Callers keep the layer this method returns.
    if (renderLayer == null) {
      vboLayer = this.allocateVertexBuffer();
    } else {
      vboLayer = renderLayer;
    }
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, ((IntTag) vboLayer).value);
    // Writes all 64 bytes at offset 0, which fits because allocateVertexBuffer sized the buffer to
    // exactly 64.
    GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, 64, buffer);
    return vboLayer;
  }

  @Override
  public void releaseLayer(RenderLayer renderLayer) {
    // The GL buffer is not deleted; its id may be handed to a later layer, so the released layer
    // is not used again.
    this.bufferPool.add(Integer.valueOf(((IntTag) renderLayer).value));
  }

  @Override
  public void selectTexture(Texture texture) {
    // Remembered so that uploadPixels knows the content size to write.
    this.boundTexture = (TextureHandle) texture;
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, this.boundTexture.id);
    if (this.boundTexture.hasAlpha) {
      GLES11.glEnable(GLES11.GL_BLEND);
    } else {
      GLES11.glDisable(GLES11.GL_BLEND);
    }
  }

  @Override
  public void uploadPixels(Buffer pixels) {
    // Writes contentWidth x contentHeight 16-bit 5-6-5 pixels at the origin. For example, 240x160
    // content needs 76,800 bytes.
    GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0,
        this.boundTexture.contentWidth, this.boundTexture.contentHeight, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
  }

  @Override
  public void drawLayer(RenderLayer layer) {
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, ((IntTag) layer).value);
    // Stride 16 bytes: position at offset 0 and texture coordinates at offset 8 within the bound
    // buffer.
    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 16, 0);
    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 16, 8);
    // Four strip vertices form two triangles covering the rectangle.
    GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
  }

  @Override
  public void beginFrame(boolean clear) {
    if (clear) {
      GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    }
  }

  @Override
  public void present() {
    this.egl.eglSwapBuffers(this.display, this.surface);
  }

  public GlRenderer(SurfaceHolder holder) {
    EGLConfig config;
    this.egl = (EGL10) EGLContext.getEGL();
    this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    // The EGL version numbers written into the array are ignored.
    this.egl.eglInitialize(this.display, new int[2]);
    config = this.chooseConfig(this.egl, this.display);
    // With no attribute list, EGL creates its default OpenGL ES 1.x context.
    this.context = this.egl.eglCreateContext(this.display, config, EGL10.EGL_NO_CONTEXT, null);
    this.surface = this.egl.eglCreateWindowSurface(this.display, config, holder, null);
  }

  private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    int[] configSpec = new int[]{EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_ALPHA_SIZE,
        0, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE};
    int[] numConfig = new int[1];
    // The first call passes no array and only counts the matching configs; the second call fetches
    // them.
    egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
    int numConfigs = numConfig[0];
    if (numConfigs <= 0) {
      throw new IllegalArgumentException("No configs match configSpec");
    }
    EGLConfig[] configs = new EGLConfig[numConfigs];
    egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig);
    return this.pickBestConfig(egl, display, configs);
  }

  private EGLConfig pickBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
    EGLConfig bestConfig = null;
    // Scores each config by how far it is from 5/6/5/0 bits. Exact 565 scores 0 and RGBA8888
    // scores 16; on a tie the earlier config wins.
    int smallestDiff = 1000;
    for (EGLConfig config : configs) {
      int depth = this.getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
      int stencil = this.getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
      // Depth and stencil fall back to 0 when unreadable, so a config is skipped only on a
      // negative value.
      if (depth < 0 || stencil < 0) continue;
      int r = this.getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
      int g = this.getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
      int b = this.getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
      int a = this.getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
      int diff = Math.abs(r - 5) + Math.abs(g - 6) + Math.abs(b - 5);
      if ((diff += Math.abs(a - 0)) >= smallestDiff) continue;
      smallestDiff = diff;
      bestConfig = config;
    }
    return bestConfig;
  }

  private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
    int[] value = new int[1];
    // Returns defaultValue when the attribute query fails.
    return egl.eglGetConfigAttrib(display, config, attribute, value) ?
        value[0]: defaultValue;
  }
}
