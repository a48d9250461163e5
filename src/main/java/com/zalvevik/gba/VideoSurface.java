package com.zalvevik.gba;

import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.zalvevik.gba.overlay.LayoutProvider;

import java.util.Map;

/**
 * SurfaceHolder handler, containing the actual rendering implementation.
 */
final class VideoSurface implements SurfaceHolder.Callback, FrameReadyListener {
    final EmulatorActivity activity;
    Renderer renderer;

    /**
     * Surface width. 0 if no surface is available.
     */
    int width;

    /**
     * Surface height. 0 if no surface is available.
     */
    int height;

    /**
     * Cached screen layout of the video and key pads.
     */
    Map rects;

    /**
     * Cached layout provider.
     */
    private LayoutProvider layout;

    /**
     * Whether letterboxing is in effect. This is true when the video
     * area is smaller than the surface.
     */
    private boolean letterboxed;

    VideoSurface(EmulatorActivity activity) {
        this.activity = activity;
    }

    /**
     * Recompute the layout for the current surface size.
     */
    public void updateViewport() {
        // Skipped while no surface exists, marked by zero width and height.
        if (width != 0 && height != 0) {
            rects = layout.getLayout(width, height, activity.hardwareKeys);

            Rect videoRect;

            // Landscape surfaces may stretch the video over the whole surface.
            if (width >= height && activity.prefs
                    .getBoolean("stretchToFit", false)) {
                videoRect = new Rect(0, 0, width, height);
            } else {
                // The video rect is removed so the remaining entries are only key pad rects for
                // the touch keypad.
                videoRect = (Rect) rects.remove("video");
            }

            letterboxed = videoRect.width() < width || videoRect.height() < height;
            // Blocks until the emulation thread applies the resize, so clearing rects afterwards
            // is safe.
            activity.session.runOnEmulationThread(new ResizeRunnable(this, videoRect));

            rects = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        layout = activity.createScreenLayout();

        renderer = activity.createRenderer(holder);
        activity.session.runOnEmulationThread(new AttachRunnable(this));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        updateViewport();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderer != null) {
            // Runs first so the emulation thread detaches and disposes before the renderer is
            // released and nulled here.
            activity.session.runOnEmulationThread(new ReleaseRunnable(this));

            // Release is performed directly on the GUI thread.
            renderer.release();
            renderer = null;
            layout = null;
            width = height = 0;
        }
    }

    @Override
    public void onFrameReady() {
        // The surface is cleared only when the video does not fill it.
        renderer.beginFrame(letterboxed);
        activity.session.drawFrame(renderer);

        if (activity.virtualKeypad != null) {
            activity.virtualKeypad.draw(renderer);
        }

        renderer.present();
    }
}
