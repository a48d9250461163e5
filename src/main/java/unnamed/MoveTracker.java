package unnamed;

import android.graphics.Rect;

import com.zalvevik.gba.settings.CanvasView;

/**
 * Drags an item across the canvas: beginDrag starts at (x, y), drag moves the item by the
 * distance from there, snapped to the grid and kept inside the canvas.
 */
public final class MoveTracker implements ScanListener {
    private final CanvasView view;
    private final CanvasItem item;
    private Rect startBounds;
    private int startX, startY;

    public MoveTracker(CanvasView view, CanvasItem item) {
        this.view = view;
        this.item = item;
    }

    @Override
    public void beginDrag(int x, int y) {
        // This is a copy, so offsets are measured from where the drag began, not from bounds
        // already moved.
        startBounds = new Rect(item.getBounds());
        startX = x;
        startY = y;
    }

    @Override
    public void drag(int x, int y) {
        int width = startBounds.width();
        int height = startBounds.height();
        // The upper bound is the canvas width minus the item width. Example: canvas 1080, item 200
        // gives left at most 880.
        int left = view.snapToGrid(startBounds.left + x - startX, view.getWidth() - width);
        int top = view.snapToGrid(startBounds.top + y - startY, view.getHeight() - height);
        // If the position is unchanged, setBounds is skipped.
        if (left != item.bounds.left || top != item.bounds.top) {
            item.setBounds(left, top, width, height);
        }
    }

    @Override
    public void endDrag() {
    }
}
