/*
 * Freeze result for one source bill row: an RpcStatus, the source bill id, the row id and an error
 * message. All fields stay null until their setters run, and FreezeResult holds a list of these as
 * its details.
 */
package kd.fi.cas.business.service.bean.freeze;

import kd.fi.cas.business.paysche.bean.RpcStatus;

/**
 * The freeze result of one source bill row.
 */
public class FreezeDetailResult {
    private RpcStatus status;
    private Long billId;
    private Long billEntryId;
    private String errMsg;

    public RpcStatus getStatus() {
        return status;
    }

    public void setStatus(RpcStatus status) {
        this.status = status;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
