package com.zalvevik.gba.input.touch;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvevik.gba.Renderer;
import com.zalvevik.gba.RenderLayer;
import com.zalvevik.gba.Texture;

/**
 * Touch screen region
 *
 * 触摸屏幕区域
 */
abstract class Region {
    // bounds
    private RectF bounds;
    // drawable sub-rectangle
    private Rect drawRect;
    // distance estimation weight
    private int distanceWeight;
    // render layer
    private RenderLayer sprite;

    /**
     * 坐标归一化  minimum,maximum是原界限，原坐标转换为在[-1,1]范围内的相对位置
     * Change coordinates range
     *
     * @param x        coordinate
     * @param minimum  minimal value
     * @param maximum  maximal value
     * @return transformed coordinate
     */
    private static float normalize(final float x, final float minimum, final float maximum) {
        // Maps minimum to -1 and maximum to 1; for example x=150 in [100,200] gives 0.
        return ((x - minimum) / (maximum - minimum)) * 2 - 1;
    }


    /**
     设置区域参数
     * Setups that touch region
     *
     * @param bounds       region bounds
     * @param drawRect     drawable sub-rectangle
     * @param weight       distance estimation weight
     */
    public final void setup(final Rect bounds, final Rect drawRect, final int weight) {
        //new一个区域
        this.bounds = new RectF(bounds);
        this.drawRect = drawRect;
        this.distanceWeight = weight;
    }

    /**
     * Retrieves the mapped keys for the specific touch coordinate
     *
     * @param x        touch coordinate on horizontal axis
     * @param y        touch coordinate on vertical axis
     * @param pressure the touch area size, mapped to pressure
     * @return mapped keys
     */
    public final int getKeysAt(final float x, final float y, final float pressure) {
        // Y is negated so that up is positive; the top edge gives +1.
        return computeKeys(normalize(x, bounds.left, bounds.right),
                -normalize(y, bounds.top, bounds.bottom), pressure);
    }

    /**
     * Mapped keys estimation for the specific touch coordinate
     *
     * @param x        touch coordinate on horizontal axis
     * @param y        touch coordinate on vertical axis
     * @param pressure the touch area size, mapped to pressure
     * @return mapped keys
     */
    protected abstract int computeKeys(float x, float y, float pressure);

    /**
     * Resets internal state on active touch events cancel/release
     */
    public void reset() {
        // Unused
    }

    /**
     * Computes distance between provided touch coordinate and touch region
     *
     * @param x touch coordinate on horizontal axis
     * @param y touch coordinate on vertical axis
     * @return distance estimation
     */
    public final int distanceTo(final float x, final float y) {
        // This is a Manhattan distance to the rectangle; a point inside it gives 0.
        float distanceX = 0;
        //检查x点是否在左右界限之内
        if (x < bounds.left) {
            distanceX = bounds.left - x;
        } else if (x > bounds.right) {
            distanceX = x - bounds.right;
        }
        float distanceY = 0;
        //检查y点是否在上下界限之内
        if (y < bounds.top) {
            distanceY = bounds.top - y;
        } else if (y > bounds.bottom) {
            distanceY = y - bounds.bottom;
        }
        //如果都在区域内，距离为0
        return (int)(distanceX + distanceY) * distanceWeight;
    }

    /**
     * Allocates render resources for this region
     *
     * @param renderer the current renderer
     * @param texture  the source texture
     */
    public final void attach(final Renderer renderer, final Texture texture) {
        //根据当前的bounds信息来在对应的texture上更新渲染层
        sprite = renderer.updateLayer(sprite, bounds, drawRect, texture);
    }

    /**
     * Deallocates render resources for this region
     *
     * @param renderer the current renderer
     */
    public final void detach(final Renderer renderer) {
        // Guards against releasing twice or releasing a layer that was never attached.
        if (sprite != null) {
            //释放sprite
            renderer.releaseLayer(sprite);
            //把sprite标记为空
            sprite = null;
        }
    }

    /**
     * Enqueues this region render instruction
     *
     * @param renderer the current renderer
     */
    public final void draw(final Renderer renderer) {
        // attach must have run first, because sprite is null until then.
        renderer.drawLayer(sprite);
    }
}
