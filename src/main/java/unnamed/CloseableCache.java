package unnamed;

// Cache of closeable values created from SQL strings; values leaving the cache are closed.
public final class CloseableCache extends BoundedCache {
    public final CachingConnection cache;

    public CloseableCache(CachingConnection cache) {
        // 25 is the capacity argument for the base cache.
        super(25);
        this.cache = cache;
    }

    @Override
    public Object create(Object key) {
        String sql = (String) key;
        // A null key throws NullPointerException before prepare runs.
        sql.getClass();
        return cache.connection.prepare(sql);
    }

    @Override
    public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        try {
            String sql = (String) key;
            SqlStatement query = (SqlStatement) oldValue;
            SqlStatement newQuery = (SqlStatement) newValue;
            sql.getClass();
            query.getClass();
            // The old statement is closed on eviction and on replacement alike, before the base
            // callback runs.
            query.close();
            super.entryRemoved(evicted, sql, query, newQuery);
        } catch (Throwable thrown) {
            // If close throws, super.entryRemoved is skipped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception from close() unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
