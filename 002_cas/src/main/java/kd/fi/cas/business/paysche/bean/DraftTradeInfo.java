/*
 * Plain mutable holder: each field has a getter and setter, starts null and is stored as given
 * with no checks, so the boxed ids may be null wherever a caller never set them.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.Date;

/**
 * 票据交易单与票据的对应：交易单、票据及业务完结日期
 */
public class DraftTradeInfo {
    private Long tradeBillId;
    private Long billId;
    private Date finishDate;

    public Long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(Long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }
}
