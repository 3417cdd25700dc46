// Stand-in for the host platform: IBatchClaimBillInterface, the extension point through which a customer's extension changes the claim bills of a batch claim.
package kd.sdk.fi.cas.extpoint.claimbill;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBatchClaimBillInterface {

    /** The claim bill to use for a batch row; type is "pay" or "rec". */
    default DynamicObject setClaimBillExt(String type, DynamicObject claimBill, DynamicObject claimBillFirstEntryRow, DynamicObject batchClaimBillCurrentRow) {
        return claimBill;
    }
}
