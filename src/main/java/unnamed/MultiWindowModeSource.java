/*
 * Lets callers register and unregister consumers that receive MultiWindowModeChangedInfo when the
 * host's multi-window mode changes.
 */
package unnamed;

import androidx.core.app.MultiWindowModeChangedInfo;
import androidx.core.util.Consumer;

public interface MultiWindowModeSource {
    public void addOnMultiWindowModeChangedListener(
        final Consumer<MultiWindowModeChangedInfo> listener
    );

    public void removeOnMultiWindowModeChangedListener(
        final Consumer<MultiWindowModeChangedInfo> listener
    );
}
