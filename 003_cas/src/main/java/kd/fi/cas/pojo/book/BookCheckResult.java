/*
 * Reports one bill that failed the posting check, carrying its id, its bill number and the reason
 * text exactly as set.
 */
package kd.fi.cas.pojo.book;

/**
 * 登账校验未通过的单据与原因
 */
public class BookCheckResult {
    /** 单据id */
    private Long bizId;
    /** 单据编号 */
    private String bizBillNo;
    /** 原因 */
    private String info;

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
