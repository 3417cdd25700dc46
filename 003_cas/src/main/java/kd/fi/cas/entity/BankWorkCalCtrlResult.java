/*
 * Result of the check run before an operation on bills. It holds the entity and operation key
 * being run, the total bill count, whether the operation is cancelled, and a list of per-bill
 * BillValidateResult entries that need handling. Entries are appended one at a time with
 * addWorkTimeConfirmEntry, which adds to whatever list the getter currently returns.
 */
package kd.fi.cas.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 业务处理前校验的结果
 *
 */
public class BankWorkCalCtrlResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized results readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -4600815668970253241L;

    /**
     * 需要处理的单据总数量
     */
    private Integer count;

    /**
     * 操作的单据标识
     */
    private String entityName;

    /**
     * 当前操作key
     */
    private String opKey;

    /**
     *
     * 是否取消操作
     */
    private Boolean cancelOp;



    /**
     * 需要进行处理的单据列表
     */
    private List<BillValidateResult> workTimeConfirmEntries = new ArrayList<>(10);

    /**
     * The count is an Integer wrapper that stays null until set; it is not derived from the size
     * of the entry list.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Boolean wrapper: null when never set and distinct from false, so unboxing it directly can
     * throw.
     */
    public Boolean getCancelOp() {
        return cancelOp;
    }

    public void setCancelOp(Boolean cancelOp) {
        this.cancelOp = cancelOp;
    }

    /**
     * Returns the live list, so changes made by callers alter this result.
     */
    public List<BillValidateResult> getWorkTimeConfirmEntries() {
        return workTimeConfirmEntries;
    }

    /**
     * Replaces the list; passing null makes a later addWorkTimeConfirmEntry throw
     * NullPointerException.
     */
    public void setWorkTimeConfirmEntries(List<BillValidateResult> workTimeConfirmEntries) {
        this.workTimeConfirmEntries = workTimeConfirmEntries;
    }

    /**
     * 添加一条校验结果
     */
    public void addWorkTimeConfirmEntry(BillValidateResult entry){
        this.getWorkTimeConfirmEntries().add(entry);
    }
}
