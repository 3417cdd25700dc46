/*
 * Serializable bean for one operation point of a transfer setting, pairing an operation key with a
 * transfer flag and the source and target bill types; BillTransSetEntity keeps a list of these.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;

public class BillTransSetPointEntity implements Serializable {
    /**
     * Operation key this point is bound to; null until setOpKey is called.
     */
    private String opKey;
    //是否执行传递
    private boolean isDoTransfer;
    //源单据类型
    private String sourceBillType;
    //目标单据类型
    private String targetBillType;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    /**
     * Reads false until setDoTransfer(true) is called.
     */
    public boolean isDoTransfer() {
        return isDoTransfer;
    }

    public void setDoTransfer(boolean doTransfer) {
        isDoTransfer = doTransfer;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }
}
