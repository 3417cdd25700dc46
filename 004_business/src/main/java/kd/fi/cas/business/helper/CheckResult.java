/*
 * A mutable holder with no logic of its own: each getter returns what its setter last stored,
 * every field is null until set, and the list is kept by reference, not copied, so later changes
 * the caller makes to it show through getCompareResults.
 */
package kd.fi.cas.business.helper;

import java.util.Date;
import java.util.List;

import kd.fi.cas.compare.result.CompareResult;

/**
 * The automatic match of one reconciliation request: its rule, its date range and the pairs the
 * compare engine found.
 */
public class CheckResult {
    private Long id;
    private Long ruleId;
    private Date bizData;
    private Date bizDataEnd;
    /**
     * Boxed, so it is null until set; unboxing it in an if or a boolean expression before then
     * throws NullPointerException.
     */
    private Boolean unReachData;
    private List<CompareResult> compareResults;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Date getBizData() {
        return bizData;
    }

    public void setBizData(Date bizData) {
        this.bizData = bizData;
    }

    public Date getBizDataEnd() {
        return bizDataEnd;
    }

    public void setBizDataEnd(Date bizDataEnd) {
        this.bizDataEnd = bizDataEnd;
    }

    public Boolean getUnReachData() {
        return unReachData;
    }

    public void setUnReachData(Boolean unReachData) {
        this.unReachData = unReachData;
    }

    public List<CompareResult> getCompareResults() {
        return compareResults;
    }

    public void setCompareResults(List<CompareResult> compareResults) {
        this.compareResults = compareResults;
    }
}
