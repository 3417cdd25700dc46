/*
 * Groups what one target bill needs for the refund write-back: its key and bill type, a settlement
 * number, a differ-pay flag, the bill's refunded and remaining totals, and the list of its entry
 * records. The totals are stored as given and are not summed from entryInfos.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 退款/退票回写：一张付款单(或代发单)的退款信息
 */
public class RefundPayBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long targetPk;
    /**
     * Kept beside targetPk because the target may be a payment bill or another bill kind, and the
     * key alone does not say which.
     */
    private String targetBillType;
    private String settletnumber;
    private Boolean differPay;
    private BigDecimal totalRefundedAmt;
    private BigDecimal totalRemainRefundAmt;
    /**
     * Null until setEntryInfos is called; the getter returns the stored list itself, not a copy.
     */
    private List<RefundEntryInfo> entryInfos;

    public Long getTargetPk() {
        return targetPk;
    }

    public void setTargetPk(Long targetPk) {
        this.targetPk = targetPk;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public void setSettletnumber(String settletnumber) {
        this.settletnumber = settletnumber;
    }

    public void setDifferPay(Boolean differPay) {
        this.differPay = differPay;
    }

    public void setTotalRefundedAmt(BigDecimal totalRefundedAmt) {
        this.totalRefundedAmt = totalRefundedAmt;
    }

    public void setTotalRemainRefundAmt(BigDecimal totalRemainRefundAmt) {
        this.totalRemainRefundAmt = totalRemainRefundAmt;
    }

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<RefundEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
