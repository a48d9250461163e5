/*
 * Gives each thread its own ThreadEventLoop through a thread-local, creating a BlockingThreadLoop
 * bound to the calling thread on its first request and returning that same loop on later calls.
 */
package unnamed;

public abstract class CurrentThreadRegistry {

    public static final ThreadLocal instances = new ThreadLocal();

    public static ThreadEventLoop current() {
        ThreadEventLoop eventLoop = (ThreadEventLoop) instances.get();
        if (eventLoop == null) {
            eventLoop = new BlockingThreadLoop(Thread.currentThread());
            instances.set(eventLoop);
        }
        return eventLoop;
    }

}
