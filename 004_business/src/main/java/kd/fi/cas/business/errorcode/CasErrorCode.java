/*
 * Provides error codes for the cash management module as a whole and does not extend
 * BillErrorCode, so none of the bill codes are reachable from it. Each method returns a new
 * ErrorCode named fi.cas. plus its code, with a message from ResManager.loadKDString in the
 * fi-cas-business module.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出纳管理错误码
 */
public class CasErrorCode {
    /**
     * 出纳系统当前期间为空。
     */
    public ErrorCode CURRENTPERIOD_IS_NULL() {
        return ErrorCodeUtils.create("CURRENTPERIOD_IS_NULL", ResManager.loadKDString("出纳系统当前期间为空。", "CasErrorCode_0", "fi-cas-business", new Object[0]));
    }

    /**
     * 1.单据登账场景下请检查资金组织是否有该账户的使用权；2.凭证登账场景下请检查核算组织是否有该账户的使用权；3.请检查银行账户是否已销户。
     */
    public ErrorCode ORG_NOT_ACCTAUTH() {
        // This message uses the resource key CAS-W-324173 instead of a CasErrorCode_ key. The one
        // message covers three causes: the fund organization lacks use rights, the accounting
        // organization lacks use rights, or the bank account is closed.
        return ErrorCodeUtils.create("ORG_NOT_ACCTAUTH",
                ResManager.loadKDString("1.单据登账场景下请检查资金组织是否有该账户的使用权；2.凭证登账场景下请检查核算组织是否有该账户的使用权；3.请检查银行账户是否已销户。",
                        "CAS-W-324173", "fi-cas-business", new Object[0]));
    }

    @SdkDeprecated
    public ErrorCode ACCT_IS_CLOSE() {
        return ErrorCodeUtils.create("ACCT_IS_CLOSE", ResManager.loadKDString("账户已销户。", "CasErrorCode_4", "fi-cas-business", new Object[0]));
    }

    /**
     * 账户已冻结。
     */
    public ErrorCode ACCT_IS_FREEZE() {
        return ErrorCodeUtils.create("ACCT_IS_FREEZE", ResManager.loadKDString("账户已冻结。", "CasErrorCode_8", "fi-cas-business", new Object[0]));
    }

    /**
     * 未能自动复核凭证，可到凭证查询列表手工复核。
     */
    @SdkDeprecated
    public ErrorCode VOUCHER_NOT_CHECK() {
        return ErrorCodeUtils.create("VOUCHER_NOT_CHECK", ResManager.loadKDString("未能自动复核凭证，可到凭证查询列表手工复核。", "CasErrorCode_6", "fi-cas-business", new Object[0]));
    }

    /**
     * 未能自动反复核凭证，可到凭证查询列表手工反复核。
     */
    public ErrorCode VOUCHER_NOT_CHECKED() {
        return ErrorCodeUtils.create("VOUCHER_NOT_CHECKED", ResManager.loadKDString("未能自动反复核凭证，可到凭证查询列表手工反复核。", "CasErrorCode_7", "fi-cas-business", new Object[0]));
    }
}
