// Stand-in for the host platform: AbstractDapWriteBackImpl, the base of a write-back that the accounting platform calls when it makes or deletes a bill's voucher.
package kd.bos.ext.fi.ai;

import java.util.Map;

public abstract class AbstractDapWriteBackImpl {
    /** The accounting platform made (or deleted) vouchers of the bills: voucher by bill id. */
    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
