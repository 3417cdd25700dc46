/*
 * Plain holder with getters and setters; both fields start null, and nothing here stops a caller
 * from setting both or neither.
 */
package kd.fi.cas.opplugin.checkAcct;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一组自动对账的结果：生成的对账结果，或未能对账的原因
 */
public class MatchResult {
    private DynamicObject checkRes;
    private String errorMessage;

    public DynamicObject getCheckRes() {
        return checkRes;
    }

    public void setCheckRes(DynamicObject checkRes) {
        this.checkRes = checkRes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
