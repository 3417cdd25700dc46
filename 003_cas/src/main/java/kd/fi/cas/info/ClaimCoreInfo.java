/*
 * Holds what a claim writes back to a core bill: the target bill and entry ids, the claim
 * dimension, whether claims are controlled, and the received amount and difference. It only stores
 * values and does no calculation or checks.
 */
package kd.fi.cas.info;

import java.math.BigDecimal;

/**
 * 认领回写核心单据的信息：核心单据及分录、认领维度与金额
 */
public class ClaimCoreInfo {
    /** 核心单据id */
    private Long coreBillId;
    /** 核心单据分录id */
    private Long coreBillEntryId;
    /** 认领维度 */
    private String claimDimension;
    /** 是否认领控制 */
    private boolean claimComrol;
    /** 收款金额 */
    private BigDecimal recAmt;
    /** 收款差额 */
    private BigDecimal recDiffAmt;

    /**
     * The bill and entry ids are Long objects and are null until set, so check them before
     * unboxing.
     */
    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public String getClaimDimension() {
        return claimDimension;
    }

    public void setClaimDimension(String claimDimension) {
        this.claimDimension = claimDimension;
    }

    /**
     * The flag is a primitive boolean and is false until set.
     */
    public boolean isClaimComrol() {
        return claimComrol;
    }

    public void setClaimComrol(boolean claimComrol) {
        this.claimComrol = claimComrol;
    }

    /**
     * Both amounts are null until set, so arithmetic on them needs a null check first.
     */
    public BigDecimal getRecAmt() {
        return recAmt;
    }

    public void setRecAmt(BigDecimal recAmt) {
        this.recAmt = recAmt;
    }

    public BigDecimal getRecDiffAmt() {
        return recDiffAmt;
    }

    public void setRecDiffAmt(BigDecimal recDiffAmt) {
        this.recDiffAmt = recDiffAmt;
    }
}
