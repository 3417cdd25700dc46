/*
 * Gives the outcome of checking one schedule: its id, an RpcStatus, an error message, and the
 * PayScheEntryInfo rows as they stand after the check.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.List;

/**
 * The state of one schedule after a check: its payment bill rows, status and message.
 */
public class PayScheFixResult {
    private Long payScheId;
    /**
     * All fields start null; status and errMsg are set independently of each other.
     */
    private RpcStatus status;
    private String errMsg;
    private List<PayScheEntryInfo> entryList;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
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

    public List<PayScheEntryInfo> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<PayScheEntryInfo> entryList) {
        this.entryList = entryList;
    }
}
