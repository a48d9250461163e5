/*
 * Listener that hands any failure it receives straight to the held Future's handleFailure and
 * reports itself as not interruptible.
 */
package unnamed;

public final class ExceptionForwarder
        extends Listener {
    public final Future future;

    public ExceptionForwarder(Future future) {
        this.future = future;
    }

    @Override
    public final void invoke(Throwable cause) {
        this.future.handleFailure(cause);
    }

    @Override
    public final boolean isInterruptible() {
        return false;
    }
}
