/*
 * Reports a draft lock for one source bill. success defaults to false, and two maps keyed by draft
 * bill id give the amount difference and the lock log id.
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Result of locking drafts for a bill: whether it worked, and per draft the amount difference
 * and the lock log.
 */
public class LockResult {
    private Long sourceBillId;
    private boolean success;
    /**
     * Both maps stay null until set; PaySchePayInfo keeps maps of the same key and value types in
     * draftInfoMap and draftIdLogIdMap.
     */
    private Map<Long, BigDecimal> billIdDiffAmountMap;
    private Map<Long, Long> billIdLogIdMap;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }

    public void setBillIdDiffAmountMap(Map<Long, BigDecimal> billIdDiffAmountMap) {
        this.billIdDiffAmountMap = billIdDiffAmountMap;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }
}
