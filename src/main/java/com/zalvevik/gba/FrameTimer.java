package com.zalvevik.gba;

/**
 * Logic to handle frame timing. Defaults to 60 frames per second.
 */
public final class FrameTimer {
    private int maxFrameSkip = 2;
    private int frameRate = 60;

    private long startTime;
    private long frameIndex;
    private int skipCount;

    /**
     * Set the maximum number of frames in a row that may be skipped.
     *
     * @param limit The limit, 0 disables skipping.
     */
    public void setMaxFrameSkip(int limit) {
        maxFrameSkip = limit;
    }

    /**
     * Set the target frame rate. This is typically the speed of
     * the emulated system, times the emulator speed factor. Use
     * a calculation like this to set this parameter:
     * <code>(int) (60 * x)</code>.
     *
     * @param frameRate The frame rate as truncated hz.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void reset() {
        frameIndex = 0;
        skipCount = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Advance the frame count. If the loop is ahead of schedule, this
     * sleeps until the next frame is due; if it has fallen behind, it
     * does not block and may ask for frames to be skipped.
     *
     * @return True if this frame should be skipped (not rendered).
     */
    public boolean shouldRunFrame() {
        long now = System.currentTimeMillis();
        // Frames due since reset. Example: 500 ms at 60 Hz gives 30.
        long frame = (now - startTime) * frameRate / 1000;
        frameIndex++;

        if (frame < frameIndex) {
            // Normal case.
            // We're early, so block until the next frame should begin.
            long sleep = (frameIndex - frame) * 1000 / frameRate;
            // Gaps under 20 ms are not slept, trading small early runs for fewer sleeps.
            if (sleep >= 20) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ex) {
                }
            }
        } else if (frame <= frameIndex || skipCount >= maxFrameSkip) {
            // Caught up, or hit the skip limit.
            frameIndex = frame;
            skipCount = 0;
        } else {
            // Chopping frames.
            skipCount++;
        }

        // If we're chopping, don't render this frame.
        return skipCount > 0;
    }
}
