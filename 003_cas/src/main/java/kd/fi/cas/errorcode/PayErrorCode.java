/*
 * Supplies error codes for internal payment input checks, each built through ErrorCodeUtils.create
 * with text from the fi-cas-common bundle.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 出纳平台错误码
 */
public class PayErrorCode {

    public ErrorCode INTER_PAY_ORGNULL() {
        return ErrorCodeUtils.create("INTER_PAY_ORGNULL", ResManager
                .loadKDString("请填写资金组织", "PayErrorCode_2", "fi-cas-common"));
    }

    public ErrorCode INTER_PAY_SETTLETYPENULL() {
        return ErrorCodeUtils.create("INTER_PAY_SETTLETYPENULL", ResManager
                .loadKDString("请填写默认付款账号。", "PayErrorCode_3", "fi-cas-common"));
    }
    
    /**
     * Applies when no data row has been selected; the message asks the user to select data.
     */
    public ErrorCode INTER_PAY_NOROW() {
        return ErrorCodeUtils.create("INTER_PAY_NOROW", ResManager
                .loadKDString("请选择数据", "PayErrorCode_4", "fi-cas-common"));
    }


}
