/*
 * Value holder for a funds-plan release: it carries a write-off flag, a release amount, an
 * operation type and a return reason. Each value has a getter, and only the reason has a setter.
 */
package kd.fi.cas.business.service.bean;

import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReleaseInfo {
    /**
     * 是否资金计划核销
     */
    private String isPayScheBack;
    /**
     * 释放金额
     */
    private BigDecimal releaseAmount;
    /**
     * 资金计划操作类型
     */
    private String payScheOPType;
    /**
     * 退回原因
     */
    private String backReason;
    /**
     * The return reason is not a constructor argument, so it stays null until setBackReason is
     * called.
     */
    public ReleaseInfo(String isPayScheBack, BigDecimal releaseAmount, String payScheOPType) {
        this.isPayScheBack = isPayScheBack;
        this.releaseAmount = releaseAmount;
        this.payScheOPType = payScheOPType;
    }
    public String getIsPayScheBack() {
        return isPayScheBack;
    }
    @SdkDeprecated
    public BigDecimal getReleaseAmount() {
        return releaseAmount;
    }
    @SdkDeprecated
    public String getPayScheOPType(){
        return payScheOPType;
    }
    public String getBackReason() {
        return backReason;
    }
    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
