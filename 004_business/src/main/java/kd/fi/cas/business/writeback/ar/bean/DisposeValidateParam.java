/*
 * Serializable parameter for a payables disposal check on one refund row: the source bill type,
 * the source bill id, the source row id and that row's refund amount. Every field is null until
 * its setter runs, and nothing in the class validates them.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 应付处置校验接口参数：退款分录的来源单据与退款金额
 */
public class DisposeValidateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceType;
    private Long sourceId;
    private Long sourceEntryId;
    /**
     * The refund amount is a BigDecimal, so it is passed exactly as set, without rounding.
     */
    private BigDecimal entryRefundAmt;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
