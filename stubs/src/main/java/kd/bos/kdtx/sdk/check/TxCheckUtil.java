// Stand-in for the host platform: TxCheckUtil, checks of distributed-transaction locks (no distributed transactions here: none held).
package kd.bos.kdtx.sdk.check;

public class TxCheckUtil {
    /**
     * Business ids held by unfinished distributed transactions: none here, since the stand-in runs
     * no distributed transactions.
     */
    public static java.util.List<String> getLocked(java.util.List<String> businessIds) {
        return new java.util.ArrayList<>();
    }

    /** Business ids with an unfinished distributed transaction: none here, as above. */
    public static java.util.List<String> loadUnfinishedTx(java.util.List<String> businessIds) {
        return new java.util.ArrayList<>();
    }
}
