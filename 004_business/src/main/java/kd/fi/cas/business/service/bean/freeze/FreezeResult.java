/*
 * Outcome of a freeze check: the overall RpcStatus given to the constructor, an optional message,
 * and FreezeDetailResult rows for the rows that failed. errMsg and details stay null until set,
 * and the list is kept as given.
 */
package kd.fi.cas.business.service.bean.freeze;

import java.util.List;

import kd.fi.cas.business.paysche.bean.RpcStatus;

/**
 * The result of a freeze check: the status, the message and the rows that failed.
 */
public class FreezeResult {
    private RpcStatus status;
    private String errMsg;
    private List<FreezeDetailResult> details;

    public FreezeResult(RpcStatus status) {
        this.status = status;
    }

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<FreezeDetailResult> getDetails() {
        return details;
    }

    public void setDetails(List<FreezeDetailResult> details) {
        this.details = details;
    }
}
