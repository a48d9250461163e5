package com.zalvevik.gba.input.touch;

/**
 * Dpad touch region
 * Dpad触摸区域
 * 归一化，如果是4向的，根据x,y的绝对值大小，与原点连成的斜线，判断落在那个区域
 */
class DpadRegion extends Region {
    // left key
    private final int leftKey;
    // right key
    private final int rightKey;
    // up key
    private final int upKey;
    // down key
    private final int downKey;
    // use 4 directional dpad
    private boolean fourWay;

    /**
     * Constructor
     *
     * @param leftKey  left key
     * @param rightKey right key
     * @param upKey    up key
     * @param downKey  down key
     */
    public DpadRegion(final int leftKey, final int rightKey, final int upKey, final int downKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.upKey = upKey;
        this.downKey = downKey;
    }

    /**
     * Switches to 4 directional dpad.
     *
     * Otherwise diagonals are accepted for touch coordinates beyond |1 / 3|
     * from the left-right and up-down axis.
     *
     * @param fourWay {@code true} for 4 directional dpad
     */
    public final void setFourWay(final boolean fourWay) {
        this.fourWay = fourWay;
    }

    @Override
    protected int computeKeys(final float x, final float y, final float pressure) {
        // In four-way mode exactly one direction is returned; on a diagonal tie, horizontal wins.
        if (fourWay) {
            //如果按下的按键比较靠近水平轴
            if (Math.abs(x) >= Math.abs(y)) {
                //左右
                return x < 0 ? leftKey : rightKey;
            } else {
                //靠近垂直轴
                return y < 0 ? downKey : upKey;
            }
        }

        //8向：阈值为1/3
        int newKeys = 0;
        //x坐标小于-1/3
        if (x < -1 / 6.f * 2.f) {
            // 1/6*2 is a threshold of 1/3; for example x=-0.5 presses left, while x=0.2 presses
            // nothing.
            newKeys |= leftKey;
            //大于1/3
        } else if (x > 1 / 6.f * 2.f) {
            newKeys |= rightKey;
        }

        if (y < -1 / 6.f * 2.f) {
            newKeys |= downKey;
        } else if (y > 1 / 6.f * 2.f) {
            newKeys |= upKey;
        }

        return newKeys;
    }
}
