// Stand-in for the host platform: DapBuildVoucherCommonUtil, writes bills to the general ledger's voucher build list (no ledger here: nothing is written).
package kd.bos.ext.fi.ai;

public class DapBuildVoucherCommonUtil {
    /** How a bill is written to the voucher build list. */
    public enum executeType {
        INSERTWRITE
    }

    /**
     * Writes the bills to the list of bills to build vouchers from. Voucher building is the general
     * ledger's, which is not here: nothing is written, and false says so.
     */
    public static boolean executeWriteBillDBOperation(String entityName, String operation, java.util.List<?> billIds, executeType type) {
        return false;
    }

    /** As above, with each bill's main org. */
    public static boolean executeWriteBillDBOperation(String entityName, String operation, java.util.List<?> billIds,
            java.util.Map<Long, Long> billMainOrgIds, executeType type) {
        return false;
    }
}
