/*
 * Records the outcome of closing one organisation and book type for a period, tied to its request
 * id and to the request details it came from.
 */
package kd.fi.cas.consts.closeperiod;

import java.io.Serializable;

/**
 * 结账结果类，包含业务组织和账簿及其结账结果
 */
public class ClosePeriodResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long org;
    private Long booksType;
    private Long period;
    /**
     * Left null by the constructor and filled only through setReachPeriodId.
     */
    private Long reachPeriodId;
    /**
     * Starts false, since the constructor never sets it, and stays false until setSuccess(true) is
     * called.
     */
    private boolean isSuccess;
    private String requestId;
    private ClosePeriodInfo closePeriodInfo;

    public ClosePeriodResultInfo(Long org, Long booksType, Long period, String requestId, ClosePeriodInfo closePeriodInfo) {
        this.org = org;
        this.booksType = booksType;
        this.period = period;
        this.requestId = requestId;
        // The request object is kept by reference, so later changes to it are seen through
        // getClosePeriodInfo.
        this.closePeriodInfo = closePeriodInfo;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBooksType() {
        return booksType;
    }

    public void setBooksType(Long booksType) {
        this.booksType = booksType;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Long getReachPeriodId() {
        return reachPeriodId;
    }

    public void setReachPeriodId(Long reachPeriodId) {
        this.reachPeriodId = reachPeriodId;
    }

    public ClosePeriodInfo getClosePeriodInfo() {
        return closePeriodInfo;
    }

    public void setClosePeriodInfo(ClosePeriodInfo closePeriodInfo) {
        this.closePeriodInfo = closePeriodInfo;
    }
}
