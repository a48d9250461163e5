/*
 * Executor that runs submitted tasks one at a time on a delegate. Each command is wrapped with
 * this executor and queued under a lock, and the queue head is sent to the delegate only when no
 * task is active. scheduleNext is the step that takes the next task and sets active, leaving it
 * null when the queue is empty.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    public final int kind;
    public final Executor delegate;
    /**
     * Guarded by lock together with active; both are only touched inside synchronized blocks.
     */
    public final ArrayDeque tasks;
    public final Object lock;
    public Runnable active;

    public SerialExecutor(Executor executor) {
        kind = 1;
        // getClass() acts as a null check, so a null executor fails here rather than on first use.
        executor.getClass();
        delegate = executor;
        tasks = new ArrayDeque();
        lock = new Object();
    }

    public SerialExecutor(BackgroundExecutor executor) {
        kind = 0;
        lock = new Object();
        tasks = new ArrayDeque();
        delegate = executor;
    }

    private void enqueue(Runnable r) {
        synchronized (lock) {
            tasks.add(new QueuedTask(0, this, r));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    private void executeNext() {
        synchronized (lock) {
            // A null poll leaves active null, so the next execute call restarts the queue.
            active = (Runnable) tasks.poll();
            if (active != null) {
                ((BackgroundExecutor) delegate).execute(active);
            }
        }
    }

    public final void scheduleNext() {
        switch (kind) {
            case 0:
                // Kind 0 casts the delegate to BackgroundExecutor, which its constructor
                // guarantees.
                executeNext();
                return;
            default:
                synchronized (lock) {
                    Object poll;
                    active = (Runnable) (poll = tasks.poll());
                    if (poll != null) {
                        delegate.execute(active);
                    }
                }
        }
    }

    @Override
    public final void execute(Runnable command) {
        switch (kind) {
            case 0:
                enqueue(command);
                return;
            default:
                command.getClass();
                synchronized (lock) {
                    tasks.offer(new QueuedTask(command, this));
                    // Only the first task of an idle executor is started here; later ones wait in
                    // the queue.
                    if (active == null) {
                        scheduleNext();
                    }
                }
        }
    }
}
