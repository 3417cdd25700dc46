/*
 * Plain holder that links a source bill and table to a target bill and table by id, plus its own
 * id. The constructor sets all five values, and each getter and setter reads or writes one field
 * with no checks.
 */
package kd.fi.cas.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款申请单关联付款单行关系
 */
@SdkDeprecated
public class CasBFRow {
    /**
     * The field name uses a capital I, so the constructor and setId can assign it without this.
     */
    private Long Id;
    private Long sBillid;
    private Long sTableId;
    private Long tTableId;
    private Long tbillId;

    public CasBFRow(Long id, Long sBillid, Long sTableId, Long tTableId, Long tbillId) {
        Id = id;
        this.sBillid = sBillid;
        this.sTableId = sTableId;
        this.tTableId = tTableId;
        this.tbillId = tbillId;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long id) {
        Id = id;
    }

    public Long getsBillid() {
        return sBillid;
    }

    public void setsBillid(Long sBillid) {
        this.sBillid = sBillid;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public void setsTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public void settTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getTbillId() {
        return tbillId;
    }

    public void setTbillId(Long tbillId) {
        this.tbillId = tbillId;
    }
}
