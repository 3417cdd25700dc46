// Stand-in for the host platform: TxCheckUtil (class).
package kd.bos.kdtx.sdk.check;

public class TxCheckUtil {
}
