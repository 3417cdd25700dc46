/*
 * Extends the general write-back parameter with the receipt id and one refund record per target
 * bill.
 */
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.base.WriteBackParam;

/**
 * 退款/退票(及取消)反写参数：收款单id与各付款单的退款信息
 */
public class RefundRenoteOrCancelParam extends WriteBackParam {

    private static final long serialVersionUID = 1L;

    private Long recId;

    /**
     * Starts as an empty ArrayList, so a fresh param can be iterated or appended to at once;
     * setRefundPayInfos may replace it, null included.
     */
    private List<RefundPayBillInfo> refundPayInfos = new ArrayList<>();

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
