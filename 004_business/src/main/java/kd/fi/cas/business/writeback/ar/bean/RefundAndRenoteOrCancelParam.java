/*
 * Serializable parameter for payables refund or returned-ticket calls and their cancellation: an
 * operation key, the receipt bill id and the refunded payment rows as PayRefundEntryInfo items.
 * All three fields stay null until their setters run.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 应付退款/退票(及取消)接口参数
 */
public class RefundAndRenoteOrCancelParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operateKey;
    private Long recId;
    private List<PayRefundEntryInfo> payInfos;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayRefundEntryInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayRefundEntryInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
