/*
 * Serializable parameter for one payment bill row in refund or returned-ticket calls: the bill id,
 * the row id and the refund amount. Unlike PayInfo it has no amount needing settlement, and
 * RefundAndRenoteOrCancelParam holds a list of these.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 应付退款/退票接口参数：付款单分录的退款金额
 */
public class PayRefundEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long payId;
    private Long entryId;
    private BigDecimal entryRefundAmt;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
