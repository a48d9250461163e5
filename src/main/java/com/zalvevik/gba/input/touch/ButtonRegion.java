package com.zalvevik.gba.input.touch;

/**
 * Two buttons touch region
 *
 * 两个按键区域
 */
class ButtonRegion extends Region {
    // negative press key
    private final int negativeKey;
    // positive press key
    private final int positiveKey;
    // A/B buttons behaviour
    private boolean pressMode;

    /**
     * Constructor
     *
     * @param negativeKey negative press key
     * @param positiveKey positive press key
     */
    public ButtonRegion(final int negativeKey, final int positiveKey) {
        this.negativeKey = negativeKey;
        this.positiveKey = positiveKey;
    }

    /**
     * Setups A/B buttons behaviour
     *
     * Switches between "left/right" or "press" (both) keys strategies
     *
     * @param pressMode {@code true} for B and A pressing
     */
    public void setPressMode(final boolean pressMode) {
        this.pressMode = pressMode;
    }

    @Override
    protected int computeKeys(final float x, final float y, final float pressure) {
        //如果按键支持“点击模式”
        if (pressMode) {
            //这两个按键都支持点击
            int newKeys = 0;
            //如果x小于0.2
            if (x < 0.2f) {
                // The ranges overlap on (-0.2, 0.2), so a centre touch presses both keys.
                newKeys |= negativeKey;
            }
            //如果x大于-0.2
            if (x > -0.2f) {
                newKeys |= positiveKey;
            }
            return newKeys;
        }
        //默认情况下，如果水平位置偏向负的一面，返回负按键
        return x < 0 ? negativeKey : positiveKey;
    }
}
