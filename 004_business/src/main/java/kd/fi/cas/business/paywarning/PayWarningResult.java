/*
 * Equality and hashing use only entityKey, billno and detailPk, so a hash set keeps one result per
 * entity, bill and detail whatever detailInfo holds; entityKey and detailPk can only be set, not
 * read.
 */
package kd.fi.cas.business.paywarning;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 付款预警结果：单据与匹配到的一条银行交易明细；同一单据、同一明细只记一次
 */
public class PayWarningResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityKey;

    private String billno;

    private Object detailPk;

    private Map<String, Object> detailInfo;

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setDetailPk(Object detailPk) {
        this.detailPk = detailPk;
    }

    public Map<String, Object> getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(Map<String, Object> detailInfo) {
        this.detailInfo = detailInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PayWarningResult)) {
            return false;
        }
        PayWarningResult that = (PayWarningResult) o;
        // Example: two results with the same three keys but different detailInfo maps are equal.
        return Objects.equals(entityKey, that.entityKey) && Objects.equals(billno, that.billno)
                && Objects.equals(detailPk, that.detailPk);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so changing them after adding the result to a
        // hash set hides it from lookups.
        return Objects.hash(entityKey, billno, detailPk);
    }
}
