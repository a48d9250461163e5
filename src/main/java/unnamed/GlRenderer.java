/*
 * Draws textured quads through EGL and OpenGL ES on an Android surface. It prefers an ES 2 context
 * with a GlPassLoader pipeline and falls back to an ES 1 context with a FixedFunctionPipeline. The
 * constructor creates the display, config, context and window surface and makes them current,
 * which the GL calls in the other methods rely on. Textures are PassContext objects padded to
 * power-of-two sizes that keep their logical size for texture coordinates. Vertex buffers are
 * BufferHandle objects holding four x, y, u, v corners, and their ids are recycled through a free
 * list. Drawing uses bindTexture, then drawBuffer on a handle built by updateVertexBuffer, then
 * swapBuffers; resize must have set the half sizes before any vertex positions are computed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class GlRenderer
        implements RenderBackend {
    public       EGLDisplay eglDisplay   = null;
    public       EGLSurface eglSurface   = null;
    public       EGLContext eglContext;
    public final Pipeline   pipeline;
    /**
     * True when the GL renderer string contains Android PixelFlinger; set once in the constructor.
     */
    public final boolean    usesPixelFlinger;
    /**
     * Half the viewport size, set by resize and used by updateVertexBuffer to turn pixel positions
     * into the -1 to 1 range.
     */
    public       float      halfWidth;
    public       float      halfHeight;
    /**
     * Buffer ids handed back through recycleBuffer, which updateVertexBuffer reuses last-in
     * first-out before generating new ones.
     */
    public final ArrayList  freeBufferIds = new ArrayList(10);
    /**
     * Texture last passed to bindTexture; updateTexturePixels writes into it.
     */
    public       PassContext currentTexture;
    /**
     * Scratch array that receives the single name from glGenTextures and glGenBuffers.
     */
    public final int[]      tmpNames      = new int[1];
    public       EGL10      egl;

    @Override
    public final void swapBuffers() {
        this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface);
    }

    /**
     * Puts the buffer's id on the free list without deleting the GL buffer, so a later
     * updateVertexBuffer call with a null buffer reuses it; the argument must be a BufferHandle or
     * the cast throws.
     */
    @Override
    public final void recycleBuffer(BufferSource buffer) {
        buffer = (BufferHandle) buffer;
        Integer id = Integer.valueOf(((BufferHandle) buffer).id);
        this.freeBufferIds.add(id);
    }

    /**
     * Halves with integer division before converting, so an odd width such as 241 gives halfWidth
     * 120.0.
     */
    @Override
    public final void resize(int width, int height) {
        this.halfWidth = (float) (width / 2);
        this.halfHeight = (float) (height / 2);
        GLES10.glViewport(0, 0, width, height);
    }

    @Override
    public final void destroy() {
        EGL10 egl = this.egl;
        EGLDisplay display = this.eglDisplay;
        EGLSurface noSurface = EGL10.EGL_NO_SURFACE;
        EGLContext noContext = EGL10.EGL_NO_CONTEXT;
        // The context is released from the thread before the surface and context are destroyed and
        // the display is terminated; the fields are then nulled, so any later call that reaches
        // egl fails.
        egl.eglMakeCurrent(display, noSurface, noSurface, noContext);
        this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
        this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
        this.egl.eglTerminate(this.eglDisplay);
        this.eglSurface = null;
        this.eglContext = null;
        this.eglDisplay = null;
        this.egl = null;
    }

    /**
     * Returns the pipeline only when it is a GlPassLoader, which the ES 2 path creates; otherwise
     * returns null.
     */
    @Override
    public final GlPassLoader getGlPassLoader() {
        Pipeline pipeline = this.pipeline;
        GlPassLoader loader;
        if (pipeline instanceof GlPassLoader) {
            loader = (GlPassLoader) pipeline;
        } else {
            loader = null;
        }

        return loader;
    }

    public GlRenderer(SurfaceHolder holder) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        this.egl = egl;
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        this.eglDisplay = display;
        int[] version = new int[2];
        egl.eglInitialize(display, version);
        // Asks first for an ES 2 renderable config; a null result skips context creation and leads
        // straight to the fallback below.
        EGLConfig config = chooseConfig(egl, display, 2);
        EGLContext context = null;
        if (config != null) {
            // EGL_CONTEXT_CLIENT_VERSION = 2
            int[] contextAttribs = new int[3];
            contextAttribs[0] = 12440;
            contextAttribs[1] = 2;
            contextAttribs[2] = 12344;
            context = egl.eglCreateContext(this.eglDisplay, config, EGL10.EGL_NO_CONTEXT,
                    contextAttribs);
        }

        this.eglContext = context;
        Pipeline activePipeline;
        // Both null and EGL_NO_CONTEXT select the fallback, which picks an ES 1 config and creates
        // its context without an attribute list.
        if (context != null && context != EGL10.EGL_NO_CONTEXT) {
            activePipeline = new GlPassLoader();
            this.pipeline = activePipeline;
        } else {
            Log.i("myboy",
                    "OpenGL ES 2.0 is not supported! Fall back to 1.1.");
            activePipeline = new FixedFunctionPipeline(26);
            this.pipeline = activePipeline;
            config = chooseConfig(egl, this.eglDisplay, 1);
            this.eglContext = egl.eglCreateContext(this.eglDisplay, config, EGL10.EGL_NO_CONTEXT,
                    null);
        }

        // The window surface uses whichever config the chosen path ended with, and it must be made
        // current before the renderer string query and pipeline init below.
        this.eglSurface = egl.eglCreateWindowSurface(this.eglDisplay, config, holder, null);
        egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
        String rendererName = GLES10.glGetString(7937);
        boolean pixelFlinger;
        // A null renderer string counts as not PixelFlinger.
        if (rendererName != null && rendererName.indexOf("Android PixelFlinger") >= 0) {
            pixelFlinger = true;
        } else {
            pixelFlinger = false;
        }

        this.usesPixelFlinger = pixelFlinger;
        GLES10.glBlendFunc(770, 771);
        activePipeline.init();
    }

    public static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int glesVersion) {
        // RGB565 without alpha, depth or stencil; ES 2 renderable unless glesVersion < 2
        int index = 15;
        int[] attribs = new int[index];
        attribs[0] = 12324;
        attribs[1] = 5;
        attribs[2] = 12323;
        attribs[3] = 6;
        attribs[4] = 12322;
        attribs[5] = 5;
        attribs[6] = 12321;
        attribs[7] = 0;
        attribs[8] = 12325;
        attribs[9] = 0;
        attribs[10] = 12326;
        attribs[11] = 0;
        attribs[12] = 12352;
        attribs[13] = 4;
        attribs[14] = 12344;
        // The terminator written at index 12 cuts off the last attribute pair, so the renderable
        // type is left unconstrained.
        if (glesVersion < 2) {
            attribs[12] = 12344;
        }

        int[] configCount = new int[1];
        // The first call passes no array and only counts the matches; the second fills an array of
        // exactly that size.
        egl.eglChooseConfig(display, attribs, null, 0, configCount);
        int count = configCount[0];
        if (count <= 0) {
            return null;
        }

        EGLConfig[] configs = new EGLConfig[count];
        egl.eglChooseConfig(display, attribs, configs, count, configCount);
        int bestDistance = 1000;
        EGLConfig bestConfig = null;

        // pick the config whose channel sizes are closest to RGB565 without alpha
        for (index = 0; index < count; ++index) {
            EGLConfig candidate = configs[index];
            int depth = getConfigAttrib(egl, display, candidate, 12325);
            int stencil = getConfigAttrib(egl, display, candidate, 12326);
            if (depth >= 0 && stencil >= 0) {
                int red = getConfigAttrib(egl, display, candidate, 12324);
                int green = getConfigAttrib(egl, display, candidate, 12323);
                int blue = getConfigAttrib(egl, display, candidate, 12322);
                int alpha = getConfigAttrib(egl, display, candidate, 12321);
                // Example: an 8-bit RGBA candidate scores 3 + 2 + 3 + 8 = 16, while an exact
                // RGB565 candidate with no alpha scores 0; the strict comparison keeps the
                // earliest of equal scores, and any score under 1000 beats having no config.
                int distance = Math.abs(red - 5);
                distance += Math.abs(green - 6);
                distance += Math.abs(blue - 5);
                distance += Math.abs(alpha);
                if (distance < bestDistance) {
                    bestConfig = candidate;
                    bestDistance = distance;
                }
            }
        }

        return bestConfig;
    }

    /**
     * Returns 0 instead of failing when the query reports false.
     */
    public static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        boolean found = egl.eglGetConfigAttrib(display, config, attribute, value);
        if (found) {
            return value[0];
        }
        return 0;
    }

    /**
     * Rounds each side up to the next power of two, e.g. 240 to 256 and 160 to 256, with 0 or 1
     * giving 1; the new texture is left bound so the caller's glTexImage2D allocates its storage.
     */
    public final PassContext createTexture(final int width, final int height, final boolean filtered) {
        int pow2Width = 1;
        while (pow2Width < width) {
            pow2Width <<= 1;
        }

        int pow2Height = 1;
        while (pow2Height < height) {
            pow2Height <<= 1;
        }

        int[] names = this.tmpNames;
        GLES10.glGenTextures(1, names, 0);
        int textureId = names[0];
        GLES10.glBindTexture(3553, textureId);
        boolean linear;
        if (filtered) {
            linear = true;
        } else {
            linear = false;
        }

        int filter;
        if (linear) {
            filter = 9729;
        } else {
            filter = 9728;
        }

        // Minification and magnification use the same chosen filter. The PassContext keeps both
        // the logical and padded sizes so that texture coordinates can cover just the used part.
        GLES11.glTexParameteri(3553, 10241, filter);
        GLES11.glTexParameteri(3553, 10240, filter);
        GLES11.glTexParameteri(3553, 10242, 10497);
        GLES11.glTexParameteri(3553, 10243, 10497);
        PassContext texture = new PassContext();
        texture.textureId = textureId;
        texture.filter = filter;
        texture.pow2Width = pow2Width;
        texture.pow2Height = pow2Height;
        texture.width = width;
        texture.height = height;
        return texture;
    }

    @Override
    public final RenderContext createFrameTexture(boolean filtered) {
        // The frame texture is fixed at 240 by 160, which pads to 256 by 256, so the padded branch
        // always runs and uploads 65,536 zeroed shorts; its format and type match those in
        // updateTexturePixels.
        byte level = 0;
        PassContext texture = this.createTexture(240, 160, filtered);
        int width = texture.width;
        int pow2Width = texture.pow2Width;
        ShortBuffer pixels;
        // a padded texture is initialised with zeroed pixels
        if (pow2Width != width || texture.pow2Height != texture.height) {
            // Here width and pow2Width are reused to hold the padded width and height that size
            // the buffer.
            width = texture.pow2Width;
            pow2Width = texture.pow2Height;
            pixels = ShortBuffer.wrap(new short[width * pow2Width]);
        } else {
            pixels = null;
        }

        short format = 6407;
        GLES10.glTexImage2D(3553, level, format, texture.pow2Width, texture.pow2Height, level, 6407, 33635,
                pixels);
        return texture;
    }

    @Override
    public final BufferSource updateVertexBuffer(BufferSource buffer, RectF destination, Rect source, RenderContext texture) {
        PassContext passContext = (PassContext) texture;
        float textureWidth = (float) passContext.pow2Width;
        float textureHeight = (float) passContext.pow2Height;
        float uLeft;
        float uRight;
        float vTop;
        float vBottom;
        // Without a source rectangle the coordinates span only the logical size, e.g. 240 / 256 =
        // 0.9375 across and 160 / 256 = 0.625 down, which leaves out the padding.
        if (source == null) {
            uLeft = 0.0f;
            uRight = (float) passContext.width / textureWidth;
            vTop = 0.0f;
            vBottom = (float) passContext.height / textureHeight;
        } else {
            uLeft = source.left / textureWidth;
            uRight = source.right / textureWidth;
            vTop = source.top / textureHeight;
            vBottom = source.bottom / textureHeight;
        }

        float halfWidth = this.halfWidth;
        float halfHeight = this.halfHeight;
        // Maps pixels to device coordinates with y flipped: with halfWidth 120, left 0 maps to -1
        // and right 240 to 1, and with halfHeight 80, top 0 maps to 1.
        float xLeft = (destination.left - halfWidth) / halfWidth;
        float xRight = (destination.right - halfWidth) / halfWidth;
        float yTop = (halfHeight - destination.top) / halfHeight;
        float yBottom = (halfHeight - destination.bottom) / halfHeight;
        // triangle strip: x, y, u, v per corner
        float[] vertices = new float[16];
        vertices[0] = xLeft;
        vertices[1] = yTop;
        vertices[2] = uLeft;
        vertices[3] = vTop;
        vertices[4] = xRight;
        vertices[5] = yTop;
        vertices[6] = uRight;
        vertices[7] = vTop;
        vertices[8] = xLeft;
        vertices[9] = yBottom;
        vertices[10] = uLeft;
        vertices[11] = vBottom;
        vertices[12] = xRight;
        vertices[13] = yBottom;
        vertices[14] = uRight;
        vertices[15] = vBottom;
        // Sixteen four-byte floats fill the 64-byte direct buffer in native order; the position is
        // reset to 0 so glBufferSubData reads from the start.
        FloatBuffer vertexData = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexData.put(vertices)).position(0);
        BufferHandle handle = (BufferHandle) buffer;
        // Only a null buffer gets an id, taken from the free list or generated; its 64 bytes of
        // storage are allocated once here, and every call then overwrites them.
        if (handle == null) {
            ArrayList freeIds = this.freeBufferIds;
            int bufferId;
            if (freeIds.isEmpty() ^ true) {
                bufferId = (Integer) freeIds.remove(freeIds.size() - 1);
            } else {
                int[] names = this.tmpNames;
                GLES11.glGenBuffers(1, names, 0);
                bufferId = names[0];
            }

            GLES11.glBindBuffer(34962, bufferId);
            GLES11.glBufferData(34962, 64, null, 35044);
            handle = new BufferHandle(bufferId);
        }

        // The destination size is recorded on every call, including calls that reuse an existing
        // handle.
        handle.width = destination.width();
        handle.height = destination.height();
        GLES11.glBindBuffer(34962, handle.id);
        GLES11.glBufferSubData(34962, 0, 64, (Buffer) vertexData);
        return handle;
    }

    @Override
    public final void clear(boolean clearScreen) {
        if (clearScreen) {
            GLES10.glClear(16384);
        }
    }

    /**
     * Stores the texture so updateTexturePixels can find it, then passes it to the pipeline and
     * binds it; the 3042 capability is enabled only when hasAlpha is set.
     */
    @Override
    public final void bindTexture(RenderContext texture) {
        PassContext passContext = (PassContext) texture;
        this.currentTexture = passContext;
        this.pipeline.setTexture(passContext);
        GLES10.glBindTexture(3553, this.currentTexture.textureId);
        if (this.currentTexture.hasAlpha) {
            GLES10.glEnable(3042);
        } else {
            GLES10.glDisable(3042);
        }
    }

    /**
     * Allocates padded storage with no data, then copies the bitmap into its top-left corner; if
     * GLUtils rejects the bitmap, an ARGB_8888 copy drawn through a Canvas is uploaded instead,
     * and hasAlpha is read from whichever bitmap was uploaded.
     */
    @Override
    public final RenderContext createBitmapTexture(Bitmap bitmap) {
        PassContext texture = this.createTexture(bitmap.getWidth(), bitmap.getHeight(), true);
        int format = 6408;
        int pow2Width = texture.pow2Width;
        int pow2Height = texture.pow2Height;
        GLES10.glTexImage2D(3553, 0, format, pow2Width, pow2Height, 0, format, 5121, null);

        try {
            GLUtils.texSubImage2D(3553, 0, 0, 0, bitmap);
        } catch (IllegalArgumentException e) {
            // bitmap format not accepted directly: upload an ARGB_8888 copy instead
            Bitmap converted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(converted).drawBitmap(bitmap, 0.0f, 0.0f, null);
            GLUtils.texSubImage2D(3553, 0, 0, 0, converted);
            bitmap = converted;
        }

        texture.hasAlpha = bitmap.hasAlpha();
        return texture;
    }

    /**
     * Binds the vertex buffer before the pipeline's render call, then draws the four corners that
     * updateVertexBuffer wrote.
     */
    @Override
    public final void drawBuffer(BufferSource buffer) {
        BufferHandle handle = (BufferHandle) buffer;
        GLES11.glBindBuffer(34962, handle.id);
        this.pipeline.render(handle);
        GLES10.glDrawArrays(5, 0, 4);
    }

    /**
     * Overwrites the logical width by height region of the current texture from its top-left
     * corner, so bindTexture must have run first; the buffer holds one short per pixel, as in
     * createFrameTexture, e.g. 240 × 160 = 38,400 values.
     */
    @Override
    public final void updateTexturePixels(Buffer pixels) {
        int width = this.currentTexture.width;
        int height = this.currentTexture.height;
        GLES10.glTexSubImage2D(3553, 0, 0, 0, width, height, 6407, 33635, pixels);
    }
}
