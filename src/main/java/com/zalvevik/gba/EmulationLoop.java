package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.LinkProtocol;

/**
 * Separate thread used to run the emulation loop. The loop calls a series
 * of <code>Console.runFrame()</code> and <code>AudioTrack.write()</code> calls
 * on the Link's active console, keeping the work off the main thread that
 * processes GUI events.
 */
public final class EmulationLoop {
    /**
     * One RGB 565 frame: 240 x 160 pixels at 2 bytes each, 76800 bytes.
     */
    private final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(240 * 160 * 2);
    private float speedMultiplier = 1;
    /**
     * States: 0 idle, 1 running, 2 pause requested, 3 start requested, 4 stop.
     */
    private volatile int state = 0;  // idle
    private final FrameTimer frameTimer = new FrameTimer();
    private final short[] audioBuffer = new short[8192];
    private final Thread thread;

    private final Link link;
    private AudioTrack audioTrack;
    private volatile int keyState;
    private PauseListener pauseListener;
    private KeyStateListener keyStateListener;
    private FrameStartListener frameStartListener;
    private int frameDropLimit;

    private Texture texture;
    private RenderLayer layer;
    private FrameReadyListener videoListener;

    /**
     * Task to run on the emulation thread, handed over by
     * <code>runOnEmulationThread</code>.
     */
    private Runnable pendingTask;

    /**
     * Whether emulation is resumed.
     */
    private volatile boolean running;

    /**
     * Whether the activity has the session resumed; the loop does not read it.
     */
    public boolean active;
    /**
     * Trackball movement still to play, in frames of a held d-pad key: positive is right/down.
     */
    public volatile int trackballX, trackballY;
    /**
     * Remote link session state, kept for the activity and its link handler.
     */
    public LinkProtocol linkPeer;
    public boolean linked;
    public int linkState;

    public EmulationLoop(Link link) {
        this.link = link;
        thread = new Thread(new LoopRunnable(this));
        thread.start();
    }

    public Console getConsole() {
        return link.activeConsole;
    }

    /**
     * While resumed, the old listener is stopped and the new one started.
     */
    public void setPauseListener(PauseListener pauseListener) {
        if (running && this.pauseListener != null) {
            this.pauseListener.onStop();
        }
        this.pauseListener = pauseListener;
        if (running && pauseListener != null) {
            pauseListener.onStart();
        }
    }

    public void setKeyStateListener(KeyStateListener keyStateListener) {
        this.keyStateListener = keyStateListener;
    }

    public void setFrameStartListener(FrameStartListener listener) {
        frameStartListener = listener;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    /**
     * The listener sees new and old key state before the field changes.
     */
    public void setKeyState(int keyState) {
        if (keyStateListener != null) {
            keyStateListener.onKeyStateChanged(keyState, this.keyState);
        }
        this.keyState = keyState;
    }

    public void setSpeed(float speed) {
        speedMultiplier = speed;
    }

    public void setFrameDropLimit(int limit) {
        frameDropLimit = limit;
    }

    public Bitmap captureFrame() {
        Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.RGB_565);
        // A copy of the buffer's position, so the emulation thread's drawFrame keeps its own.
        bitmap.copyPixelsFromBuffer(pixelBuffer.duplicate().position(0));
        return bitmap;
    }

    public void pause() {
        if (running) {
            running = false;
            awaitPause();
            if (pauseListener != null) {
                pauseListener.onStop();
            }
        }
    }

    public void resume() {
        if (!running) {
            running = true;
            if (pauseListener != null) {
                pauseListener.onStart();
            }
            requestFrame();
        }
    }

    /**
     * Wait until the emulation thread has paused. This may be requested by
     * external entities (like GUI operations that depend on emulation state),
     * as well as internally after a state change (like stop).
     */
    public synchronized void awaitPause() {
        // Returns at once unless running; pause is acknowledged by awaitNextFrame setting state
        // back to 0.
        if (state == 1) {
            // Don't attempt a pause unless already running.
            state = 2;
            while (state == 2) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Start the emulation thread when resumed, a layer is attached and the
     * thread is idle, waiting until it has started running.
     */
    public synchronized void requestFrame() {
        // Needs both resumed state and an attached layer; otherwise the thread stays idle.
        if (running && layer != null && state == 0) {
            state = 3;
            notify();
            while (state == 3) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    public void stop() {
        synchronized (this) {
            state = 4;
            notify();
        }
        try {
            thread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The task runs on the emulation thread while it waits in idle; the caller blocks until it
     * finishes, then emulation restarts if allowed.
     */
    public synchronized void runOnEmulationThread(Runnable runnable) {
        awaitPause();
        pendingTask = runnable;
        notify();
        while (pendingTask != null) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }
        }
        requestFrame();
    }

    public void attachRenderer(Renderer renderer, FrameReadyListener videoListener,
                               boolean linear) {
        this.videoListener = videoListener;
        texture = renderer.createTexture(240, 160, linear);
    }

    public void detachRenderer(Renderer renderer) {
        texture = null;
        layer = null;
        videoListener = null;
    }

    public void updateLayer(Renderer renderer, Rect viewport) {
        layer = renderer.updateLayer(layer, new RectF(viewport), null, texture);
    }

    public void drawFrame(Renderer renderer) {
        renderer.selectTexture(texture);
        pixelBuffer.position(0);
        renderer.uploadPixels(pixelBuffer);
        renderer.drawLayer(layer);
    }

    /**
     * Implementation for <code>LoopRunnable</code>.
     */
    final synchronized boolean awaitNextFrame() {
        // Reached when runFrames leaves its loop after a pause request.
        if (state == 2) {
            // Paused, so signal the waiting thread now that the pause
            // request has been acknowledged.
            state = 0;
            notify();
        }

        // Wait until the loop is started or stopped.
        while (state == 0) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }

            // Run a task handed over by runOnEmulationThread.
            if (pendingTask != null) {
                pendingTask.run();
                pendingTask = null;
                notify();
            }
        }

        // Start request: switch to running.
        if (state == 3) {
            state = 1;
            notify();
        }

        // False only for stop, which ends LoopRunnable.
        return state != 4;
    }

    /**
     * Fast speed raises the skip limit to at least 5 before scaling. Example: multiplier 2 and
     * limit 2 give 10.
     */
    private static int scaleFrameSkip(float multiplier, int frameSkip) {
        if (multiplier > 1 && frameSkip < 5) {
            frameSkip = 5;
        }
        // Compound assignment truncates the float product back to int.
        frameSkip *= multiplier;
        return frameSkip;
    }

    /**
     * Map each of the upper bits 0x1000-0x8000 onto its key bit when
     * <code>alternate</code> is set, then clear the upper bits.
     */
    private static int expandKeyBits(int keyState, boolean alternate) {
        if ((keyState & 0xf000) != 0) {
            if (alternate) {
                if ((keyState & 0x1000) != 0) {
                    keyState |= 1;
                }
                if ((keyState & 0x2000) != 0) {
                    keyState |= 2;
                }
                if ((keyState & 0x4000) != 0) {
                    keyState |= 0x200;
                }
                if ((keyState & 0x8000) != 0) {
                    keyState |= 0x100;
                }
            }
            keyState &= ~0xf000;
        }
        return keyState;
    }

    /**
     * The d-pad keys the remaining trackball movement holds this frame; each counts down by one.
     */
    private int trackballKeys() {
        int keys = 0;
        int x = trackballX, y = trackballY;
        if (x != 0) {
            keys |= x > 0 ? 0x10 : 0x20;
            trackballX = x - Integer.signum(x);
        }
        if (y != 0) {
            keys |= y > 0 ? 0x80 : 0x40;
            trackballY = y - Integer.signum(y);
        }
        return keys;
    }

    final void runFrames() {
        int i = 0;
        FrameTimer timer = frameTimer;
        AudioTrack audioTrack = this.audioTrack;
        // Fewer samples per frame at higher speed. Example: 44100 Hz at speed 2 gives 22050.
        int audioFrameSize = audioTrack == null ?
                0 : (int) (audioTrack.getSampleRate() / speedMultiplier);
        timer.setFrameRate((int) (60 * speedMultiplier));
        timer.setMaxFrameSkip(scaleFrameSkip(speedMultiplier, frameDropLimit));
        timer.reset();
        if (audioTrack != null) {
            audioTrack.play();
        }
        while (state == 1) {
            // Key state cannot change in the middle of a frame
            int keyState = this.keyState;

            // Alternate every two frames.
            keyState = expandKeyBits(keyState, (i++ & 2) != 0);
            keyState |= trackballKeys();
            LinkProtocol peer = linkPeer;
            if (peer != null) {
                keyState = peer.exchangeKeys(keyState, linkState);
                // The peer's keys for this frame have not come yet: the frame only keeps time.
                if (keyState < 0) {
                    timer.shouldRunFrame();
                    continue;
                }
                linked = true;
            }

            // Read each frame: an addon device attached while running (a ROM loaded while the
            // window regained focus) takes effect at once.
            FrameStartListener frameStartListener = this.frameStartListener;
            if (frameStartListener != null) {
                frameStartListener.onFrameStart();
            }
            // Without a console (a ROM is loading) the frame only keeps time.
            Console console = link.activeConsole;
            // True means skip: the frame runs without video output and no frame-ready callback.
            if (console == null) {
                timer.shouldRunFrame();
            } else if (timer.shouldRunFrame()) {
                console.runFrame(null, keyState);
            } else {
                console.runFrame(pixelBuffer, keyState);
                videoListener.onFrameReady();
            }
            if (audioTrack != null && console != null) {
                int size = console.getAudioSamples(audioBuffer, audioFrameSize);
                audioTrack.write(audioBuffer, 0, size);
            }
        }
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }
}
