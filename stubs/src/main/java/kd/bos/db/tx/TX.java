// Stand-in for the host platform: TX, transaction scopes over the in-memory store (a rolled-back transaction puts the store back; commit listeners; the host's operation scope).
package kd.bos.db.tx;

public class TX {

    // A transaction begins at the outermost scope or at requiresNew and keeps a copy of the store;
    // a required scope inside it joins it, and its markRollback rolls the whole transaction back.
    // A transaction that closes marked for rollback puts the store back to its copy. What a nested
    // one commits, or a notSupported scope writes, stays when the transactions around it roll back.
    // Commit listeners run when the outermost scope closes. The host's operation scope (savepoint)
    // joins as required does, but keeps a copy of its own and rolls back alone.
    private static final ThreadLocal<java.util.List<TXHandle>> OPEN = ThreadLocal.withInitial(java.util.ArrayList::new);
    private static final ThreadLocal<java.util.List<CommitListener>> LISTENERS = ThreadLocal.withInitial(java.util.ArrayList::new);

    public static TXHandle required() {
        return open(true);
    }

    public static TXHandle required(String name) {
        return open(true);
    }

    public static TXHandle requiresNew() {
        return open(true, true);
    }

    public static TXHandle requiresNew(String name) {
        return open(true, true);
    }

    /** The host's scope around an operation (host.Lifecycle): required, but its rollback puts back only what was written inside it. */
    public static TXHandle savepoint() {
        return open(true).savepoint();
    }

    public static TXHandle notSupported() {
        return open(false);
    }

    public static boolean inTX() {
        return !OPEN.get().isEmpty();
    }

    public static void addCommitListener(CommitListener listener) {
        if (inTX()) {
            LISTENERS.get().add(listener);
        } else {
            listener.onCommitted();
            listener.onEnded(false);
        }
    }

    private static TXHandle open(boolean scoped) {
        return open(scoped, false);
    }

    private static TXHandle open(boolean scoped, boolean fresh) {
        java.util.List<TXHandle> open = OPEN.get();
        TXHandle handle = new TXHandle(scoped, !scoped || fresh || open.isEmpty() ? null : open.get(open.size() - 1).transaction());
        if (scoped) {
            open.add(handle);
        }
        return handle;
    }

    static void closed(TXHandle handle) {
        java.util.List<TXHandle> open = OPEN.get();
        boolean scope = open.remove(handle);
        handle.end(open);
        if (!scope || !open.isEmpty()) {
            return;
        }
        java.util.List<CommitListener> listeners = new java.util.ArrayList<>(LISTENERS.get());
        LISTENERS.get().clear();
        for (CommitListener listener : listeners) {
            if (!handle.isRollback()) {
                listener.onCommitted();
            }
            listener.onEnded(handle.isRollback());
        }
    }
}
