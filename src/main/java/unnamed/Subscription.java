/*
 * Handle that removes one back callback from its dispatcher: cancel drops it from the deque, tells
 * it of cancellation if active, detaches itself, then runs and clears the enabled listener.
 */
package unnamed;

public final class Subscription implements Cancellable {
    public final BackDispatcher owner;
    public final BackCallback entry;

    public Subscription(BackDispatcher owner, BackCallback entry) {
        // getClass() rejects a null entry at once.
        entry.getClass();
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final void cancel() {
        BackDispatcher owner = this.owner;
        CallbackDeque callbacks = owner.callbacks;
        BackCallback entry = this.entry;
        callbacks.remove(entry);
        if (RuntimeHelpers.areEqual(owner.activeCallback, entry)) {
            entry.handleCancelled();
            owner.activeCallback = null;
        }
        entry.cancellables.remove(this);
        EnabledListener listener = entry.enabledListener;
        if (listener != null) {
            listener.invoke();
        }
        entry.enabledListener = null;
    }
}
