/*
 * Carries the outcome of a call: a success flag, an error level with its message, a
 * zero-settlement-amount flag, a form id, a set of unsettled bill ids and a free key/value map.
 * Callers fill it through setters and read it back through getters. The message setters differ in
 * whether they also change the level.
 */
package kd.fi.cas.result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.enums.ErrorLevelEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 调用结果
 */
public class InvokeResult {
    /**
     * Starts false and stays false until setSuccess(true) is called.
     */
    private boolean success;
    /**
     * Null until one of the level-setting methods or setErrorLevel is called.
     */
    private ErrorLevelEnum errorLevel;
    private String msg;

    /***
     * 结算金额为0标识
     * 默认为true
     */
    private boolean settleAmtIsZero = Boolean.TRUE;

    /**
     * 单据对应表单标识
     */
    private String businessFormId;
    /**
     * 存放未核销单据ID
     * 结算失败的单据
     */
    private Set<Long> unSetBillSet = new HashSet<>(10);

    /**
     * 额外数据
     */
    private Map<String, Object> data = new HashMap<String, Object>();
    /**
     * Replaces the map outright, so later put/get calls act on the new map. Passing null makes put
     * and get throw NullPointerException.
     */
    public void setData(Map<String, Object> data) {
        this.data = data;
    }
    public Map<String, Object> getData() {
        return data;
    }

    @SdkDeprecated
    public boolean isSuccess() {
        return success;
    }

    @SdkDeprecated
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSettleAmtIsZero() {
        return settleAmtIsZero;
    }

    public void setSettleAmtIsZero(boolean settleAmtIsZero) {
        this.settleAmtIsZero = settleAmtIsZero;
    }

    /**
     * Changes only the message and keeps the current error level. The three methods below set both
     * the message and the level.
     */
    public void setMsg(String msg) {
        this.msg=msg;
    }

    @SdkDeprecated
    public String getMsg() {
        return msg;
    }

    @SdkDeprecated
    public void setErrorMsg(String msg) {
        this.msg=msg;
        this.errorLevel = ErrorLevelEnum.ERROR;
    }

    @SdkDeprecated
    public void setWarningMsg(String msg) {
        this.msg=msg;
        this.errorLevel = ErrorLevelEnum.WARNING;
    }

    @SdkDeprecated
    public void setTipsMsg(String msg) {
        this.msg=msg;
        this.errorLevel = ErrorLevelEnum.TIPS;
    }

    /**
     * Writes into whichever map data currently points to.
     */
    @SdkDeprecated
    public void put(String key, Object value) {
        data.put(key, value);
    }

    @SdkDeprecated
    public Object get(String key) {
        return data.get(key);
    }

    public void setErrorLevel(ErrorLevelEnum value) {
        this.errorLevel = value;
    }

    public ErrorLevelEnum getErrorLevel() {
        return this.errorLevel;
    }

    public void setBusinessFormId (String businessFormId){
        this.businessFormId = businessFormId;
    }

    public String getBusinessFormId() {
        return businessFormId;
    }

    /**
     * Swaps in the caller's set. The getter returns the held set itself, not a copy, so additions
     * through it show up here.
     */
    public void setUnSetBillSet(Set<Long> unSetBillSet) {
        this.unSetBillSet = unSetBillSet;
    }

    public Set<Long> getUnSetBillSet() {
        return unSetBillSet;
    }
}
