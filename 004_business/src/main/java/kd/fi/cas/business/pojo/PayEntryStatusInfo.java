/*
 * Carries one payment row's outcome in a serializable form: the row id, whether it paid, the
 * bank's returned message and a refund flag. The constructor sets the first three; no code in the
 * class assigns refund, so a newly built object reports false.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;

/**
 * 付款明细的支付状态：明细id、是否支付成功、银行返回信息、是否退票
 */
public class PayEntryStatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long entryId;

    private boolean success;

    private String bankReturnMsg;

    private boolean refund;

    public PayEntryStatusInfo(long entryId, boolean success, String bankReturnMsg) {
        this.entryId = entryId;
        this.success = success;
        this.bankReturnMsg = bankReturnMsg;
    }

    public long getEntryId() {
        return entryId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBankReturnMsg() {
        return bankReturnMsg;
    }

    public boolean isRefund() {
        return refund;
    }
}
