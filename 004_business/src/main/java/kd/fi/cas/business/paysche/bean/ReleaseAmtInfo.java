/*
 * Mutable bean naming a schedule, one of its batch ids, the payment bills and bill entries
 * concerned, an amount and a reason text; no field is checked or defaulted, so any unset field,
 * both lists included, reads as null.
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 * The amount of a schedule batch to release on its waiting payment bills.
 */
public class ReleaseAmtInfo {
    private Long payScheId;
    private String batchPayId;
    /**
     * The list setters keep the caller's list itself rather than a copy, so later changes to it
     * show through the getters.
     */
    private List<Long> payBillIdList;
    private List<Long> payEntryIdList;
    /**
     * The amount is kept as given, with no scale or sign check.
     */
    private BigDecimal releaseAmt;
    private String backReason;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public List<Long> getPayBillIdList() {
        return payBillIdList;
    }

    public void setPayBillIdList(List<Long> payBillIdList) {
        this.payBillIdList = payBillIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getReleaseAmt() {
        return releaseAmt;
    }

    public void setReleaseAmt(BigDecimal releaseAmt) {
        this.releaseAmt = releaseAmt;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
