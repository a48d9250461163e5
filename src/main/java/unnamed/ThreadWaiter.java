/*
 * Linked waiter node: the no-argument constructor records the calling thread, SENTINEL records
 * none, and both fields are volatile.
 */
package unnamed;

public final class ThreadWaiter {
    public static final
    ThreadWaiter SENTINEL;

    public volatile ThreadWaiter next;

    public volatile Thread thread;

    static {
        SENTINEL = new ThreadWaiter(0);
    }

    public ThreadWaiter(
        final int unused
    ) {
    }

    public ThreadWaiter() {
        this.thread = Thread.currentThread();
    }
}
