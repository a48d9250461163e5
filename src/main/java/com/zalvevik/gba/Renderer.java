package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;

/**
 * Rendering backend for the video surface. Creation, update and draw calls are issued from the
 * emulation thread via runnables; release() is called directly on the GUI thread when the surface
 * goes away.
 */
public interface Renderer {

    /**
     * Create a texture for screen display from a bitmap source.
     *
     * @param src    The bitmap to copy.
     * @param filter Whether to apply linear filtering.
     * @return The new texture.
     */
    Texture uploadBitmap(Bitmap src, boolean filter);

    /**
     * Create a texture for screen display.
     *
     * @param width  The texture width.
     * @param height The texture height.
     * @return The texture.
     */
    Texture createTexture(int width, int height, boolean linearFilter);

    /**
     * Create or update a render "layer" to display a texture.
     *
     * @param layer  The existing layer, null to create a new one.
     * @param area   The display area.
     * @param clip   The subsection of the texture to display, or null for
     *               the entire texture.
     * @param source The texture to show.
     * @return The layer to render.
     */
    RenderLayer updateLayer(RenderLayer layer, RectF area, Rect clip,
                            Texture source);

    /**
     * Current video device resolution update. This is sent when the
     * surface size changes.
     *
     * @param width  The current width.
     * @param height The current height.
     */
    void resize(int width, int height);


    /**
     * Re-select the specified texture.
     *
     * @param texture The texture.
     */
    void selectTexture(Texture texture);

    /**
     * Replace the pixels for the selected texture.
     *
     * @param pixels The pixel data.
     */
    void uploadPixels(Buffer pixels);

    /**
     * Begin the next frame, clearing the surface first when asked.
     *
     * @param clear Whether to clear the surface.
     */
    void beginFrame(boolean clear);

    /**
     * Prepare the renderer for use on a new surface.
     */
    void prepare();

    /**
     * Draw the specified layer, using the currently-selected texture and
     * pixel data to generate the contents.
     *
     * @param layer The layer to render.
     */
    void drawLayer(RenderLayer layer);

    /**
     * Finish rendering of the current frame.
     */
    void present();

    /**
     * Release data associated with the specified layer.
     *
     * @param layer The layer to dispose.
     */
    void releaseLayer(RenderLayer layer);

    /**
     * Release all data associated with this renderer.
     */
    void dispose();

    /**
     * Release the renderer when its surface goes away.
     */
    void release();
}
