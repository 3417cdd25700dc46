/*
 * Pairs a bill awaiting posting with the journal records to post for it: the bill's id, number and
 * entity name, plus a list of DynamicObject rows. The list is held by reference, so records added
 * to it after setBookObjs are seen through getBookObjs.
 */
package kd.fi.cas.pojo.book;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待登账的单据与其日记账
 */
public class BookInfo {
    /** 单据id */
    private Long bizId;
    /** 单据编号 */
    private String bizBillNo;
    /** 单据实体 */
    private String bizBillType;
    /** 日记账 */
    private List<DynamicObject> bookObjs;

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

    public String getBizBillType() {
        return bizBillType;
    }

    public void setBizBillType(String bizBillType) {
        this.bizBillType = bizBillType;
    }

    public List<DynamicObject> getBookObjs() {
        return bookObjs;
    }

    public void setBookObjs(List<DynamicObject> bookObjs) {
        this.bookObjs = bookObjs;
    }
}
