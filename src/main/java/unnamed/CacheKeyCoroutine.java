/*
 * Suspendable block that opens a cache entry by key from the owner's store, passes it to the given
 * function and closes the entry whether the function returns or throws.
 */
package unnamed;

public final class CacheKeyCoroutine extends SuspendBlock implements ObjectFunction {
    public final CacheOwner owner;
    public final String cacheKey;
    public final ObjectFunction block;

    public CacheKeyCoroutine(CacheOwner owner, String cacheKey, ObjectFunction block, Completion completion) {
        super(1, completion);
        this.owner = owner;
        this.cacheKey = cacheKey;
        this.block = block;
    }

    @Override
    public final Object invoke(Object object) {
        Completion completion = (Completion) object;
        // Each call builds a fresh instance bound to the given completion and runs it at once, so
        // this instance's fields are reused but its own completion is not.
        return new CacheKeyCoroutine(this.owner, this.cacheKey, this.block, completion).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        RuntimeHelpers.throwOnFailure(object);
        CacheEntry entry = this.owner.store.open(this.cacheKey);
        Object result;
        try {
            result = this.block.invoke(entry);
        } catch (Throwable e) {
            // The caught throwable is passed to closeFinally as the entry is closed, and is then
            // rethrown.
            try {
                throw e;
            } finally {
                UriResolver.closeFinally(entry, e);
            }
        }
        // On success the entry is closed with no cause before the block's result is returned.
        UriResolver.closeFinally(entry, null);
        return result;
    }
}
