/*
 * Plain serializable bean, held in lists by BillTransSetEntity, that maps a sending operation key
 * to the receiver's operation key and marks whether it is a withdrawal.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;

public class BillTransSetApiEntity implements Serializable {
    //操作编码
    private String opKey;
    //接收方操作编码
    private String recept_opKey;
    //是否撤回操作
    private boolean isback;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getRecept_opKey() {
        return recept_opKey;
    }

    public void setRecept_opKey(String recept_opKey) {
        this.recept_opKey = recept_opKey;
    }

    /**
     * Returns false until setIsback(true) is called.
     */
    public boolean isIsback() {
        return isback;
    }

    public void setIsback(boolean isback) {
        this.isback = isback;
    }
}
