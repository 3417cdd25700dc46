/*
 * Per-bill outcome of a check run before an operation: the bill id and number, the control
 * strategy applied, the message to show and a confirm flag. Instances are collected in
 * BankWorkCalCtrlResult.
 */
package kd.fi.cas.entity;

import java.io.Serializable;

public class BillValidateResult implements Serializable {


    private static final long serialVersionUID = -3710014856203234590L;

    /**
     * 单据id
     *
     */
    private Object id;

    /**
     * 单据编号
     *
     */
    private String billNo;


    /**
     * 控制策略
     */
    private String ctrlStrategy;

    /**
     * 提示消息
     */
    private String tipMsg;

    /**
     * 确认提示消息
     */
    private Boolean confirm;

    public BillValidateResult() {

    }

    /**
     * Sets only the id and the strategy; the bill number, tip message and confirm flag stay null
     * until their setters run.
     */
    public BillValidateResult(Object id, String ctrlStrategy) {
        this.id = id;
        this.ctrlStrategy = ctrlStrategy;
    }

    /**
     * The id is typed Object, so it keeps the key type the caller supplied.
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getTipMsg() {
        return tipMsg;
    }

    public void setTipMsg(String tipMsg) {
        this.tipMsg = tipMsg;
    }

    /**
     * Boolean wrapper: null when unset and distinct from false, so callers should test it before
     * unboxing.
     */
    public Boolean getConfirm() {
        return confirm;
    }

    public void setConfirm(Boolean confirm) {
        this.confirm = confirm;
    }
}
