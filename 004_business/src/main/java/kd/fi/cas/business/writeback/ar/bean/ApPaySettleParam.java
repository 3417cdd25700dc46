/*
 * Serializable parameter for payables settlement: a refund flag and the payment rows as PayInfo
 * items, each with a refund amount and an amount needing settlement.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 应付结算接口参数(退款单)
 */
public class ApPaySettleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This flag is false until setIsRefund runs.
     */
    private boolean isRefund;
    private List<PayInfo> payInfos;

    public boolean getIsRefund() {
        return isRefund;
    }

    public void setIsRefund(boolean isRefund) {
        this.isRefund = isRefund;
    }

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
