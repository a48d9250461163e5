package unnamed;

/**
 * Receives match and mismatch results with a status and scan count, then end.
 */
public interface ScanListener {
    void end();

    void onMatch(int status, int scans);

    void onMismatch(int status, int scans);
}
