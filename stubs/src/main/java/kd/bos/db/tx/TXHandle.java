// Stand-in for the host platform: TXHandle, one transaction scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    // the transaction this scope joins, or null when it begins one (then it keeps the store's copy, as a savepoint does)
    private final TXHandle joined;
    private java.util.Map<String, java.util.List<kd.bos.dataentity.entity.DynamicObject>> before;
    private final java.util.Set<String> written;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean scoped, TXHandle joined) {
        this.joined = joined;
        this.before = scoped && joined == null ? host.DataStore.snapshot() : null;
        this.written = joined == null ? host.DataStore.watch() : null;
    }

    /** Makes a joined scope a savepoint: it keeps a copy of the store and rolls back alone. */
    TXHandle savepoint() {
        if (joined != null) {
            before = host.DataStore.snapshot();
        }
        return this;
    }

    TXHandle transaction() {
        return joined == null ? this : joined;
    }

    /**
     * Ends a transaction this scope began, a savepoint or a scope outside any: rolled back, the store
     * is put back to its copy; else what a transaction or an outside scope wrote is kept by the
     * transactions still open, whatever they do.
     */
    void end(java.util.List<TXHandle> open) {
        if (written != null) {
            host.DataStore.unwatch(written);
        }
        if (rollback && before != null) {
            host.DataStore.restore(before);
            return;
        }
        if (written == null) {
            return;
        }
        for (TXHandle outer : open) {
            if (outer.before != null) {
                host.DataStore.carry(outer.before, written);
            }
        }
    }

    public void markRollback() {
        rollback = true;
        if (joined != null && before == null) {
            joined.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.closed(this);
        }
    }
}
