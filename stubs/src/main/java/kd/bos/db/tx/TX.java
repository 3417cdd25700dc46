// Stand-in for the host platform: TX, transaction scopes (the in-memory store has no transactions; scopes and commit listeners only).
package kd.bos.db.tx;

public class TX {

    // The in-memory store has no transactions: a handle only marks the scope (inTX) and whether it
    // was marked for rollback; nothing written to the store is undone. Commit listeners run when
    // the outermost scope closes.
    private static final ThreadLocal<java.util.List<TXHandle>> OPEN = ThreadLocal.withInitial(java.util.ArrayList::new);
    private static final ThreadLocal<java.util.List<CommitListener>> LISTENERS = ThreadLocal.withInitial(java.util.ArrayList::new);

    public static TXHandle required() {
        return open(true);
    }

    public static TXHandle required(String name) {
        return open(true);
    }

    public static TXHandle requiresNew() {
        return open(true);
    }

    public static TXHandle requiresNew(String name) {
        return open(true);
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
        TXHandle handle = new TXHandle(scoped);
        if (scoped) {
            OPEN.get().add(handle);
        }
        return handle;
    }

    static void closed(TXHandle handle) {
        java.util.List<TXHandle> open = OPEN.get();
        if (!open.remove(handle) || !open.isEmpty()) {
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
