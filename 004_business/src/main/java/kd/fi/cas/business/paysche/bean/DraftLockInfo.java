/*
 * Groups what one source bill does with draft bills for one target bill. It holds the source and
 * target ids and types, the business bill number, the trade, its status and the operation type. It
 * also holds a list of per-draft lock amounts and a list of draft ids to release. Each
 * DraftAmountLockSubInfo in the lock list carries its own trade, status and operation type beside
 * the ones held here.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The drafts a bill (source) locks, with the amounts, and releases, for the bill it goes to
 * (target), and the drafts' trade and its status.
 */
public class DraftLockInfo {
    private Long sourceBillId;
    private String sourceBillType;
    private String bizBillNo;
    private Long targetBillId;
    private String targetBillType;
    /**
     * These trade, status and operation values sit at the bill level; nothing here copies them
     * into the sub infos or compares them.
     */
    private String billTrade;
    private String billTradeStatus;
    private String operateType;
    /**
     * Both lists start empty rather than null, with room for four items before growing, so callers
     * can add to them without a setter. A setter may still replace either list with null.
     */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(4);
    private List<Long> releaseBillIdList = new ArrayList<>(4);

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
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

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
