// Stand-in for the host platform: CommitListener, told when the outermost transaction scope ends.
package kd.bos.db.tx;

public interface CommitListener {

    default void onCommitted() {
    }

    default void onEnded(boolean rollbacked) {
    }

    default void onRollbacked() {
    }
}
