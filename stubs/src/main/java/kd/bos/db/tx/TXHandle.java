// Stand-in for the host platform: TXHandle, one transaction scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final boolean scoped;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean scoped) {
        this.scoped = scoped;
    }

    public void markRollback() {
        rollback = true;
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
            if (scoped) {
                TX.closed(this);
            }
        }
    }
}
