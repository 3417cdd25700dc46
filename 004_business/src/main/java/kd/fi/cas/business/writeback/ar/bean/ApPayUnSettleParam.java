/*
 * Serializable parameter for cancelling payables settlement: a refund flag, false until set, and
 * the payment bill ids, null until set.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 应付取消结算接口参数
 */
public class ApPayUnSettleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean refund;
    private List<Long> payIds;

    public boolean getRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public List<Long> getPayIds() {
        return payIds;
    }

    public void setPayIds(List<Long> payIds) {
        this.payIds = payIds;
    }
}
