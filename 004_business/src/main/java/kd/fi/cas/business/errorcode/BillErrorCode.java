/*
 * Holds the error codes shared by cash bills, and AgentPayErrorCode and JournalErrorCode extend
 * it, so their instances offer these methods too. Every method returns a new ErrorCode via
 * ErrorCodeUtils.create with the fi.cas. prefix. All but COMMON load their message through
 * ResManager.loadKDString under a BillErrorCode_ resource key.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

public class BillErrorCode {

    /**
     * COMMON's message is a bare %s with no resource lookup, so the caller supplies the whole text
     * when the error is raised.
     */
    public ErrorCode COMMON() {
        return ErrorCodeUtils.create("COMMON", "%s");
    }

    /**
     * 请填写%s
     */
    @SdkDeprecated
    public ErrorCode BILL_CANNOT_NULL() {
        // The %s stands for the field to be filled in, and the caller supplies it. The method is
        // marked @SdkDeprecated but still builds its code as the others do.
        return ErrorCodeUtils.create("BILL_CANNOT_NULL", ResManager.loadKDString("请填写%s。", "BillErrorCode_2", "fi-cas-business", new Object[0]));
    }

    /**
     * 单据已被其他操作锁定。
     */
    public ErrorCode BILL_MUTEX_LOCK() {
        return ErrorCodeUtils.create("BILL_MUTEX_LOCK", ResManager.loadKDString("单据已被其他操作锁定。", "BillErrorCode_4", "fi-cas-business", new Object[0]));
    }


    /**
     * 信息被篡改，操作失败。
     */
    public ErrorCode INFO_BY_EDITED() {
        return ErrorCodeUtils.create("INFO_BY_EDITED", ResManager.loadKDString("信息被篡改，操作失败。", "BillErrorCode_7", "fi-cas-business", new Object[0]));
    }

    /**
     * 单据未配置CA，不可提交银企。
     */
    public ErrorCode NO_SIGN_CONFIG() {
        return ErrorCodeUtils.create("NO_SIGN_CONFIG", ResManager.loadKDString("单据未配置CA，不可提交银企。", "BillErrorCode_8", "fi-cas-business", new Object[0]));
    }

    /**
     * 提交银企不是CA验签操作，不允许执行。
     */
    public ErrorCode COMMITBE_MUSTBE_VERIFYSIGN_OP() {
        return ErrorCodeUtils.create("COMMITBE_MUSTBE_VERIFYSIGN_OP", ResManager.loadKDString("提交银企不是CA验签操作，不允许执行。", "BillErrorCode_9", "fi-cas-business", new Object[0]));
    }

    /**
     * %s必须为空。
     */
    public ErrorCode BILL_CAN_NULL() {
        // Its %s also names a field and is left for the caller to fill.
        return ErrorCodeUtils.create("BILL_CAN_NULL", ResManager.loadKDString("%s必须为空。", "BillErrorCode_10", "fi-cas-business", new Object[0]));
    }

    /**
     * 付款单需委托付款，下推委托付款单无符合转换规则。
     */
    public ErrorCode WTBILL_CANNOT_PUSH() {
        return ErrorCodeUtils.create("WTBILL_CANNOT_PUSH",
                ResManager.loadKDString("付款单需委托付款，下推委托付款单无符合转换规则。", "BillErrorCode_12", "fi-cas-business",
                        new Object[0]));
    }


    /**
     * 结算方式类型为承兑汇票、支票或本票的付款单不支持委托付款。
     */
    public ErrorCode CDM_CANNOT_ENTR() {
        return ErrorCodeUtils.create("CDM_CANNOT_ENTR",
                ResManager.loadKDString("结算方式类型为承兑汇票、支票或本票的付款单不支持委托付款。", "BillErrorCode_13", "fi-cas-business",
                        new Object[0]));
    }

}
