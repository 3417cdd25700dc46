// Stand-in for the host platform: CommitListener (class).
package kd.bos.db.tx;

public class CommitListener {
}
