/*
 * Supplies the error codes raised by receipt-bill checks, building a new ErrorCode on each call
 * from a fixed code string and a message loaded by resource key from the fi-cas-business project.
 * The methods keep no state. All but one return their loaded text unchanged; USED_CANNOT_CANCELREC
 * inserts a bill number into its text before creating the code.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

public class ReceivErrorCode extends BillErrorCode {

    /**只有已审核状态的单据允许确认收款*/
    public  ErrorCode STATUS_CANNOT_REC() {
        return ErrorCodeUtils.create("STATUS_CANNOT_REC", ResManager.loadKDString("只有已审核状态的单据允许确认收款。","ReceivErrorCode_0", "fi-cas-business", new Object[0]));
    }
    /**已收款状态的单据才允许取消收款*/
    public  ErrorCode STATUS_CANNOT_CANCELREC() {
        return ErrorCodeUtils.create("STATUS_CANNOT_CANCELREC", ResManager.loadKDString("只有已收款状态的单据允许取消收款。","ReceivErrorCode_1", "fi-cas-business", new Object[0]));
    }
    /**实际收款公司不能空*/
    public  ErrorCode TRAG_CANNOT_REC() {
        return ErrorCodeUtils.create("TRAG_CANNOT_REC", ResManager.loadKDString("单据中实际收款公司为空时，无法进行收款。","ReceivErrorCode_3", "fi-cas-business", new Object[0]));
    }
    /**单据为暂存状态才能提交，非暂存状态不允许提交*/
    @SdkDeprecated
    public  ErrorCode STATUS_CANNOT_SUBMIT() {
        // This is the only @SdkDeprecated method in this class. It shares the code string
        // STATUS_CANNOT_SUBMIT and the wording of the payment version but loads key
        // ReceivErrorCode_4.
        return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT", ResManager.loadKDString("单据必须处于暂存状态才能提交。","ReceivErrorCode_4", "fi-cas-business", new Object[0]));
    }
    /**单据为已提交状态才能进行审核，非已提交状态不允许审核*/
    public  ErrorCode STATUS_CANNOT_AUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_AUDIT", ResManager.loadKDString("单据必须处于已提交状态才能进行审核。","ReceivErrorCode_6", "fi-cas-business", new Object[0]));
    }
    /**表态为已审核状态的才能进行反审核，如非审核状态不允许反审核*/
    public  ErrorCode STATUS_CANNOT_UNAUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_UNAUDIT", ResManager.loadKDString("单据必须处于已审核状态，才能进行反审核。","ReceivErrorCode_7", "fi-cas-business", new Object[0]));
    }
    /**只有暂存状态单据允许删除*/
    public  ErrorCode STATUS_CANNOT_DELETE() {
        return ErrorCodeUtils.create("STATUS_CANNOT_DELETE", ResManager.loadKDString("只能删除暂存的数据。","ReceivErrorCode_8", "fi-cas-business", new Object[0]));
    }
    /**单据状态为暂存、已提交或已审批时才可指定实收公司*/
    public  ErrorCode STATUS_TRANS_COMPANY() {
        return ErrorCodeUtils.create("STATUS_TRANS_COMPANY", ResManager.loadKDString("单据状态为暂存、已提交或已审批时，方可指定实收公司。","ReceivErrorCode_10", "fi-cas-business", new Object[0]));
    }
    /**代理收款为“是”的收款单才允许指定实收公司*/
    public  ErrorCode STATUS_RECE_TYPE() {
        return ErrorCodeUtils.create("STATUS_RECE_TYPE", ResManager.loadKDString("代理收款为“是”的收款单才允许指定实收公司。","ReceivErrorCode_11", "fi-cas-business", new Object[0]));
    }
    /**收款单收票登记的票据状态已改变*/
    public  ErrorCode CDM_CANNOT_CANCELREC() {
        return ErrorCodeUtils.create("CDM_CANNOT_CANCELREC", ResManager.loadKDString("收款单收票登记的票据状态已改变，无法取消收款。","ReceivErrorCode_17", "fi-cas-business", new Object[0]));
    }
    /**收款单已被使用，无法取消收款*/
    public  ErrorCode USED_CANNOT_CANCELREC(String billNo) {
        // The loaded text is passed to String.format with billNo filling its single %s. For
        // example, billNo R-001 yields a message quoting R-001, and a null billNo is printed as
        // the word null. If a translation has no %s, String.format ignores the extra argument and
        // the number is silently left out.
        return ErrorCodeUtils.create("USED_CANNOT_CANCELREC", String.format(ResManager.loadKDString("收款单“%s”已被使用，不能取消收款。","ReceivErrorCode_34", "fi-cas-business", new Object[0]),billNo));
    }

    /**
     * This has the same code string as the payment-bill version but its own key,
     * ReceivErrorCode_35, so the text speaks of receipt bills. Callers must look at the message,
     * not the code, to tell the two apart.
     */
    public  ErrorCode BIZDATE_BEFORE_CURRENTPERIOD()
    {
        return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("不允许录入当前期间之前的收款单。",
                "ReceivErrorCode_35", "fi-cas-business", new Object[0]));
    }
}
