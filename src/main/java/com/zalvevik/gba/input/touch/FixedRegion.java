package com.zalvevik.gba.input.touch;

/**
 * Fixed/static mapping
 * 对所有坐标，都返回一个被设置的值
 */
class FixedRegion extends Region {
    // fixed keys
    private int value;

    /**
     * Constructor
     *
     * @param value mapping
     */
    public FixedRegion(int value) {
        // The same keys are returned wherever the region is touched.
        this.value = value;
    }

    @Override
    protected int computeKeys(final float x, final float y, final float pressure/*压力*/) {
        return value;
    }
}
