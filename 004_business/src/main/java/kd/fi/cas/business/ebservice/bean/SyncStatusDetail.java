/*
 * Serializable bean carrying the bank's outcome for one payment line during status sync: the
 * line's Long entry id, the bank's sequence id, the status code and message, the rate, the actual
 * amount, the pay date and a renote flag.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 银企支付状态同步：一笔支付明细的银行处理结果
 */
public class SyncStatusDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long payBillEntryId;
    private String bankDetailSeqId;
    private String bankEntryPayStatus;
    private String ebStatusMsg;
    /**
     * The rate and the actual amount are plain strings, so any parsing into numbers is left to the
     * code that reads them.
     */
    private String exchangeRate;
    private String actualAmount;
    private Date payDate;
    /**
     * A primitive boolean, so it is false unless it is set.
     */
    private boolean renote;

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getBankEntryPayStatus() {
        return bankEntryPayStatus;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    /**
     * getRenote and isRenote return the same field, so either accessor name reads the flag.
     */
    public boolean getRenote() {
        return renote;
    }

    public boolean isRenote() {
        return renote;
    }

    public void setRenote(boolean renote) {
        this.renote = renote;
    }
}
