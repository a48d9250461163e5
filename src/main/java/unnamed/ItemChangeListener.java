package unnamed;

/**
 * Told when a canvas item has been moved or resized.
 */
public interface ItemChangeListener {
    /**
     * item is the canvas item whose bounds changed.
     */
    void onItemChanged(CanvasItem item);
}
