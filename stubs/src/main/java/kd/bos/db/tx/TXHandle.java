// Stand-in for the host platform: TXHandle (class).
package kd.bos.db.tx;

public class TXHandle {
}
