package unnamed;

/**
 * Tracks a drag on the layout canvas: onMismatch at the touch down, onMatch at each move, then end.
 */
public interface ScanListener {
    void end();

    void onMatch(int status, int scans);

    void onMismatch(int status, int scans);
}
