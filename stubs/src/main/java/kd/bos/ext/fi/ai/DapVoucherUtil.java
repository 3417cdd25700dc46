// Stand-in for the host platform: DapVoucherUtil, the vouchers built from bills (no ledger here: none).
package kd.bos.ext.fi.ai;

public class DapVoucherUtil {
    /**
     * Vouchers built from the given bills. Vouchers are the general ledger's, which is not here, so
     * no bill has any.
     */
    public static java.util.Set<Long> getBuildVch(java.util.Collection<?> billIds, String entityName) {
        return new java.util.HashSet<>();
    }
}
