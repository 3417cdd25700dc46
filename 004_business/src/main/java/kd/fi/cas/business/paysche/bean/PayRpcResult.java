/*
 * Answers a schedule call with a status, an error message, the ids of the schedules that failed,
 * one PayScheRpcResult per success and the set of row ids deleted.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.List;
import java.util.Set;

/**
 * Result of a schedule call: status, message, the schedules that failed, the rows made and
 * the rows deleted.
 */
public class PayRpcResult {
    private RpcStatus status;
    private String errMsg;
    /**
     * Failures and successes are separate collections, and status is stored apart from them rather
     * than derived from either.
     */
    private List<Long> errPayScheIdList;
    private List<PayScheRpcResult> successList;
    /**
     * Deleted row ids are a Set, so an id appears at most once.
     */
    private Set<Long> delEntryIdSet;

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

    public List<Long> getErrPayScheIdList() {
        return errPayScheIdList;
    }

    public void setErrPayScheIdList(List<Long> errPayScheIdList) {
        this.errPayScheIdList = errPayScheIdList;
    }

    public List<PayScheRpcResult> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<PayScheRpcResult> successList) {
        this.successList = successList;
    }

    public Set<Long> getDelEntryIdSet() {
        return delEntryIdSet;
    }

    public void setDelEntryIdSet(Set<Long> delEntryIdSet) {
        this.delEntryIdSet = delEntryIdSet;
    }
}
