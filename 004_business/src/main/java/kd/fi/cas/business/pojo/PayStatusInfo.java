/*
 * Holds the serializable payment state of one bill: how it was paid, the bank-side bill status,
 * batch and check values, whether source bills get written back, and one PayEntryStatusInfo per
 * payment row. Only id, payMode and entryStatus have setters here.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

import kd.fi.cas.enums.BeBillStatusEnum;

/**
 * 单据的支付状态：支付方式、银行单据状态与各明细的支付状态
 */
public class PayStatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 支付方式：线下支付，银企同步支付
     */
    public enum PayMode {
        /**
         * These are the only two modes; payMode stays null until setPayMode runs.
         */
        OffLine, BeSync
    }

    private Long id;

    private PayMode payMode;

    private BeBillStatusEnum bankBillStatus;

    private String batchSeq;

    private String bankCheckFlag;

    /** 支付完成后是否反写上游单据 */
    private boolean needWriteback = true;

    /**
     * Holds one PayEntryStatusInfo per payment row. It is null until setEntryStatus runs, and the
     * setter keeps the given list reference without copying it.
     */
    private List<PayEntryStatusInfo> entryStatus;

    public void setId(Long id) {
        this.id = id;
    }

    public PayMode getPayMode() {
        return payMode;
    }

    public void setPayMode(PayMode payMode) {
        this.payMode = payMode;
    }

    public BeBillStatusEnum getBankBillStatus() {
        return bankBillStatus;
    }

    public String getBatchSeq() {
        return batchSeq;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public boolean isNeedWriteback() {
        return needWriteback;
    }

    public List<PayEntryStatusInfo> getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(List<PayEntryStatusInfo> entryStatus) {
        this.entryStatus = entryStatus;
    }
}
