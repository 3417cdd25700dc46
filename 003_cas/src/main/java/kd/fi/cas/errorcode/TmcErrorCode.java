/*
 * Creates error codes for bill locking conflicts, plus a generic COMMON code whose message is only
 * a %s placeholder.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    public ErrorCode COMMON() {
        return ErrorCodeUtils.create("COMMON", "%s");
    }
    /**
     * 单据被其他操作锁定
     */
    public ErrorCode BILL_MUTEX_LOCK() {
        return ErrorCodeUtils.create("BILL_MUTEX_LOCK", ResManager
            .loadKDString("单据被其他操作锁定。", "TmcErrorCode_4", "fi-cas-common"));
    }

    /**
     * 单据被其他操作锁定，提示中带单据编号
     */
    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String billNo) {
        // Shares the BILL_MUTEX_LOCK name but loads its text from the tmc-fbp-common bundle and
        // fills billNo into the %s; for billNo "B1" the message names bill B1.
        return ErrorCodeUtils.create("BILL_MUTEX_LOCK",
                String.format(ResManager.loadKDString("单据%s被其他操作锁定, 请稍后再试","TmcErrorCode_8",
                                        "tmc-fbp-common"), billNo));
    }
}
