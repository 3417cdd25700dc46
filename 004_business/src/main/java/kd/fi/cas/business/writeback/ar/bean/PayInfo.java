/*
 * Serializable parameter for one payment bill row in settlement calls: the bill id, the row id,
 * the refund amount and the amount needing settlement. ApPaySettleParam and PayRecSettleParam each
 * carry a list of these.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 应付结算接口参数：付款单分录的退款金额与需结算金额
 */
public class PayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long payId;
    private Long entryId;
    private BigDecimal entryRefundAmt;
    /**
     * This amount sits beside the refund amount above. Both stay null until set.
     */
    private BigDecimal entryNeedAmt;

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

    public BigDecimal getEntryNeedAmt() {
        return entryNeedAmt;
    }

    public void setEntryNeedAmt(BigDecimal entryNeedAmt) {
        this.entryNeedAmt = entryNeedAmt;
    }
}
