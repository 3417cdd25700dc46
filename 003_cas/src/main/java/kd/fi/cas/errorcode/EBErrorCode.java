/*
 * Builds the cashier platform's error codes, each pairing a fixed code name with a message loaded
 * from the fi-cas-common resource bundle. They are instance methods, so callers need an instance.
 * Each call invokes ErrorCodeUtils.create again and loads the localized text at that moment.
 */
package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出纳平台错误码
 */
public class EBErrorCode {

    /**
     * The message is only a %s placeholder, so a single format argument supplies the whole text.
     */
    public ErrorCode COMMON() {
        return ErrorCodeUtils.create("COMMON", "%s");
    }

    public ErrorCode PUSH_NO_AR() {
        return ErrorCodeUtils.create("PUSH_NO_AR", ResManager
                .loadKDString("根据参数代付款类型的付款单付款时需要生成其他应收单，请配置单据转换规则，再进行付款操作。", "EBErrorCode_3", "fi-cas-common"));
    }
    
    public ErrorCode PUSH_NO() {
        return ErrorCodeUtils.create("PUSH_NO", ResManager
                .loadKDString("没有匹配的下推规则。", "EBErrorCode_5", "fi-cas-common"));
    }

    /**
     * Payment bills use this code and agent payment bills use AGENBACK_NO_LINK; the two differ
     * only in the bill type named in the message.
     */
    public ErrorCode BACK_NO_LINK() {
        return ErrorCodeUtils.create("BACK_NO_LINK", ResManager
                .loadKDString("此付款单不是由业务单据关联生成，不需要进行退单处理。", "EBErrorCode_6", "fi-cas-common"));
    }

    public ErrorCode AGENBACK_NO_LINK() {
        return ErrorCodeUtils.create("AGENBACK_NO_LINK", ResManager
                .loadKDString("此代付单不是由业务单据关联生成，不需要进行退单处理。", "EBErrorCode_8", "fi-cas-common"));
    }

    /**
     * Carries the SdkDeprecated marker; its message says system parameter settings do not allow
     * returning a bill in its current status.
     */
    @SdkDeprecated
    public ErrorCode BACK_STATUS_ERROR() {
        return ErrorCodeUtils.create("BACK_STATUS_ERROR", ResManager
                .loadKDString("根据系统参数配置，您所选单据的单据状态不允许退单处理。", "EBErrorCode_14", "fi-cas-common"));
    }

    public ErrorCode BACK_NO_CASREC() {
        return ErrorCodeUtils.create("BACK_NO_CASREC",
                ResManager.loadKDString("由收款单生成的付款单，不支持退单处理。", "EBErrorCode_15", "fi-cas-common"));
    }

    public ErrorCode BACK_NO_BEI_INTELPAY() {
        return ErrorCodeUtils.create("BACK_NO_BEI_INTELPAY", ResManager
                .loadKDString("由被动付款入账生成的付款单，不支持退单处理。", "EBErrorCode_20", "fi-cas-common"));
    }

    public ErrorCode AGENCY_ISREPAY_NOBACK() {
        return ErrorCodeUtils.create("AGENCY_ISREPAY_NOBACK", ResManager
                .loadKDString("失败重付生成的代发单，不支持退单处理。", "EBErrorCode_16", "fi-cas-common"));
    }

    public ErrorCode AGENCY_MATCHED_NOBACK() {
        return ErrorCodeUtils.create("AGENCY_MATCHED_NOBACK", ResManager
                .loadKDString("代发单/代发分录已匹配了银行交易明细，不支持退单处理。", "EBErrorCode_17", "fi-cas-common"));
    }

    /**
     * Shares the matched-bank-detail condition with AGENCY_MATCHED_NOBACK and the next method; the
     * three differ only in the blocked action: returning, voiding here, or changing payment
     * information.
     */
    public ErrorCode AGENCY_MATCHED_NODELETE() {
        return ErrorCodeUtils.create("AGENCY_MATCHED_NODELETE", ResManager
                .loadKDString("代发单/代发分录已匹配了银行交易明细，不支持作废处理。", "EBErrorCode_18", "fi-cas-common"));
    }
    
    public ErrorCode AGENCY_MATCHED_NOCHANGEINFO(){
        return ErrorCodeUtils.create("AGENCY_MATCHED_NOCHANGEINFO", ResManager
                .loadKDString("代发单/代发分录已匹配了银行交易明细，不能支付信息变更。", "EBErrorCode_19", "fi-cas-common"));
    }
}
