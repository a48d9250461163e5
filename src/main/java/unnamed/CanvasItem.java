package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zalvevik.gba.settings.CanvasView;

/**
 * One control (or the video) on the layout canvas: its type name, bitmap and bounds.
 */
public class CanvasItem {
    public final CanvasView view;
    public final Bitmap bitmap;
    public final Rect bounds;
    public String type;
    // the height follows the bitmap's aspect for the width
    public boolean keepAspect;
    public int touchOffsetX, touchOffsetY;

    public CanvasItem(CanvasView view, Bitmap bitmap, Rect bounds) {
        this.view = view;
        this.bitmap = bitmap;
        this.bounds = new Rect(bounds);
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Moves or resizes the item, repaints the old and new areas (with the selection handle) and
     * tells the canvas.
     */
    public void setBounds(int left, int top, int width, int height) {
        view.invalidateItem(this);
        bounds.set(left, top, left + width, top + height);
        if (view.currentItem == this) {
            view.selectionHandle.updateAnchor();
        }
        view.invalidateItem(this);
        view.onItemChanged(this);
    }

    /**
     * Takes r as the new bounds while the edges named by anchorFlags are dragged (bit 1: the right
     * edge, else the left; bit 2: the bottom edge, else the top). Keeping the aspect, the height
     * follows the width and the edge that is not dragged stays.
     */
    public void setBounds(Rect r, int anchorFlags) {
        bounds.set(r);
        if (keepAspect) {
            int height = bitmap.getHeight() * r.width() / bitmap.getWidth();
            if ((anchorFlags & 2) != 0) {
                bounds.bottom = bounds.top + height;
            } else {
                bounds.top = bounds.bottom - height;
            }
        }
    }

    public void setKeepAspect(boolean keepAspect) {
        this.keepAspect = keepAspect;
        if (keepAspect) {
            setBounds(bounds.left, bounds.top, bounds.width(), bitmap.getHeight() * bounds.width() / bitmap.getWidth());
        }
    }
}
