/*
 * Describes one draft bill in a lock or release as plain fields: its id, the lock log id, the
 * amount dealt, the operation type, and the draft's trade and trade status. All fields start null.
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;

/**
 * The amount of one draft bill locked or released for a bill, with the draft's trade and
 * its status.
 */
public class DraftAmountLockSubInfo {
    private Long billId;
    private Long billLogId;
    /**
     * DraftLockInfo holds a list of these in lockSubInfoList, one per draft.
     */
    private BigDecimal dealAmount;
    /**
     * operateType and the trade fields are free strings; no values are checked here.
     */
    private String operateType;
    private String billTrade;
    private String billTradeStatus;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }
}
