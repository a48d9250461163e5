package unnamed;

/**
 * Tracks a drag on the layout canvas: beginDrag at the touch down, drag at each move, then endDrag.
 */
public interface ScanListener {
    void endDrag();

    void drag(int x, int y);

    void beginDrag(int x, int y);
}
