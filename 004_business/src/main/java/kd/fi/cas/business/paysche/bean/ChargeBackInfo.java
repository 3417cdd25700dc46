/*
 * Holds one charge-back request as plain fields: the schedule id, the batch pay id, the ids of the
 * payment bills and rows given back, the applied amount and the reason. The setters do no checks.
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 * A charge-back of scheduled payment bills: the bills and rows given back, the amount
 * and the reason.
 */
public class ChargeBackInfo {
    /**
     * Every field starts null, and the setters store whatever they get, null included.
     */
    private Long scheId;
    private String batchPayId;
    /**
     * Bill ids and row ids are two separate lists; nothing here ties their positions together.
     */
    private List<Long> payIdList;
    private List<Long> payEntryIdList;
    private BigDecimal applyAmt;
    private String backReason;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
