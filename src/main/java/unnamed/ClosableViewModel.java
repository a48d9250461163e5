/*
 * Tears down a resource holder. clear() marks the shared CloseableRegistry cleared, closes its
 * keyed and then its unkeyed AutoCloseables under the registry lock, and then runs the onCleared()
 * hook.
 */
package unnamed;

// Base class that closes its registered closeables once, then calls onCleared().
public abstract class ClosableViewModel {
    public final CloseableRegistry closeables = new CloseableRegistry();

    public final void clear() {
        CloseableRegistry registry = closeables;
        // The flag is read and set outside the lock. A repeat clear() skips closing but still
        // reaches onCleared().
        if (!registry.cleared) {
            registry.cleared = true;
            synchronized (registry.lock) {
                for (Object closeable : registry.keyedCloseables.values()) {
                    CloseableRegistry.closeResource((AutoCloseable) closeable);
                }
                for (Object closeable : registry.closeables) {
                    CloseableRegistry.closeResource((AutoCloseable) closeable);
                }
                // Only the unkeyed list is emptied; closed keyed entries stay in their map.
                registry.closeables.clear();
            }
        }
        onCleared();
    }

    public void onCleared() {
    }
}
