package unnamed;

// Dispatcher for blocking IO work; requests for parallelism at or above the pool
// limit return this dispatcher itself.
public final class IoDispatcher extends BaseDispatcher {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public void dispatch(DispatchContext context, Runnable block) {
        // The context is ignored. Every block goes to the shared scheduler with true as the second
        // argument.
        SharedScheduler.INSTANCE.scheduler.dispatch(block, true);
    }

    @Override
    public BaseDispatcher limitedParallelism(int parallelism) {
        // Validation runs first, so invalid counts never reach the shortcut below.
        Utils.checkParallelism(parallelism);
        // At or above the pool limit a restricted view would restrict nothing, so this dispatcher
        // is returned.
        if (parallelism >= SchedulerLimits.MAX_POOL_SIZE) {
            return this;
        }
        return super.limitedParallelism(parallelism);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }
}
