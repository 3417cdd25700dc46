/*
 * Gives the error codes raised when booking or changing cash journal entries, and extends
 * BillErrorCode for the shared bill codes. Each method returns a new ErrorCode with the fi.cas.
 * prefix and a message from ResManager.loadKDString in the fi-cas-business module. None of the
 * messages takes arguments.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class JournalErrorCode extends BillErrorCode {
    /**
     * 日记账已结账或已勾对，无法进行当前操作。
     */
    public ErrorCode CHECKED_CANNOT_OPERTION() {
        return ErrorCodeUtils.create("CHECKED_CANNOT_OPERTION", ResManager.loadKDString("日记账已结账或已勾对，无法进行当前操作。", "JournalErrorCode_0", "fi-cas-business", new Object[0]));
    }

    /**
     * 日记账已勾对，不允许进行当前操作。
     */
    public ErrorCode CHECKED_CANNOT_OPERTION2() {
        // This is narrower than CHECKED_CANNOT_OPERTION above, because its message names only the
        // reconciled case and not a closed period.
        return ErrorCodeUtils.create("CHECKED_CANNOT_OPERTION2", ResManager.loadKDString("日记账已勾对，不允许进行当前操作。", "JournalErrorCode_11", "fi-cas-business", new Object[0]));
    }

    /**
     * 调整期无法登账。
     */
    public ErrorCode ADJUSTPERIOD_CANNOT_BOOK() {
        return ErrorCodeUtils.create("ADJUSTPERIOD_CANNOT_BOOK", ResManager.loadKDString("调整期无法登账。", "JournalErrorCode_1", "fi-cas-business", new Object[0]));
    }

    /**
     * 单据业务日期没有对应的期间，请前往【财务云】-【基础资料】-【会计期间】维护期间信息。
     */
    public ErrorCode BEYONDPERIOD_CANNOT_BOOK() {
        return ErrorCodeUtils.create("BEYONDPERIOD_CANNOT_BOOK", ResManager.loadKDString("单据业务日期没有对应的期间，请前往【财务云】-【基础资料】-【会计期间】维护期间信息。", "JournalErrorCode_2", "fi-cas-business", new Object[0]));
    }

    /**
     * 按系统日期登账，业务日期晚于系统日期，不允许登账。
     */
    public ErrorCode BIZDATE_LARGETHAN_SYSDATE() {
        // This produces the same code, fi.cas.BEYONDPERIOD_CANNOT_BOOK, as the method above. A
        // caller that checks the code alone cannot tell the two apart, and only the message
        // differs.
        return ErrorCodeUtils.create("BEYONDPERIOD_CANNOT_BOOK", ResManager.loadKDString("按系统日期登账，业务日期晚于系统日期，不允许登账。", "JournalErrorCode_3", "fi-cas-business", new Object[0]));
    }

    public ErrorCode JOURNAL_NOT_RE() {
        return ErrorCodeUtils.create("JOURNAL_NOT_RE", ResManager.loadKDString("日记账已存在，请检查日记账数据。", "JournalErrorCode_7", "fi-cas-business", new Object[0]));
    }

    /**
     * 凭证登账MQ消费，申请互斥锁失败。
     */
    public ErrorCode JOURNAL_MQ_LOCK_ERROR() {
        return ErrorCodeUtils.create("JOURNAL_MQ_LOCK_ERROR", ResManager.loadKDString("凭证登账MQ消费，申请互斥锁失败。", "JournalErrorCode_5", "fi-cas-business", new Object[0]));
    }

    /**
     * 日记账记账日期所处期间已结账。如需登记日记账，请反结账到对应期间或修改记账日期为当前期间。
     */
    public ErrorCode JOURNAL_CHG_DATE() {
        // The message is loaded under the resource key VoucherBookJournalBuilder_9 instead of a
        // JournalErrorCode_ key, so its text is looked up under that key.
        return ErrorCodeUtils.create("JOURNAL_CHG_DATE", ResManager.loadKDString("日记账记账日期所处期间已结账。如需登记日记账，请反结账到对应期间或修改记账日期为当前期间。", "VoucherBookJournalBuilder_9", "fi-cas-business", new Object[0]));
    }

    /**
     * 凭证登账最终一致性，消费端申请互斥锁失败。
     */
    public ErrorCode JOURNAL_EC_LOCK_ERROR() {
        return ErrorCodeUtils.create("JOURNAL_EC_LOCK_ERROR", ResManager.loadKDString("凭证登账最终一致性，消费端申请互斥锁失败。", "JournalErrorCode_10", "fi-cas-business", new Object[0]));
    }
}
