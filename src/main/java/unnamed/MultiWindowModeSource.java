package unnamed;

/**
 * Adds and removes listeners told of multi-window mode changes.
 */
public interface MultiWindowModeSource {
    public void addOnMultiWindowModeChangedListener(
        final MultiWindowModeListener listener
    );

    public void removeOnMultiWindowModeChangedListener(
        final MultiWindowModeListener listener
    );
}
