/*
 * Serializable parameter for settling a receipt against payments: the receipt bill id and the
 * payment rows, each a PayInfo with its refund amount and its amount needing settlement.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 收付结算接口参数：收款单与退款的付款分录
 */
public class PayRecSettleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long recId;
    private List<PayInfo> payInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
