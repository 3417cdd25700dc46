/*
 * A serializable holder for one match: the target row ids and source row ids that were paired,
 * plus an optional rule id and a flag for multi-row results. It only stores what it is given and
 * copies nothing.
 */
package kd.fi.cas.compare.result;

import java.io.Serializable;
import java.util.Set;

/**
 * @Description 比对结果
 **/
public class CompareResult implements Serializable {

    /**
     * 目标数据行id集合
     */
    private Set<Object> tarIdSet;

    /**
     * 源数据行id集合
     */
    private Set<Object> srcIdSet;

    /**
     * 规则id
     */
    private Object ruleId;

    /**
     * 是否为多条匹配结果
     */
    private boolean multiRes;

    public CompareResult() {
    }

    /**
     * The sets are kept by reference, so a caller that later edits them changes this result too.
     * The one-to-one strategy does this when it removes source ids. ruleId stays null and multiRes
     * stays false here.
     */
    public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet) {
        this.tarIdSet = tarIdSet;
        this.srcIdSet = srcIdSet;
    }

    public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet, Object ruleId) {
        this.tarIdSet = tarIdSet;
        this.srcIdSet = srcIdSet;
        this.ruleId = ruleId;
    }

    public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet, boolean multiRes) {
        this.tarIdSet = tarIdSet;
        this.srcIdSet = srcIdSet;
        this.multiRes = multiRes;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isMultiRes() {
        return multiRes;
    }

    public void setMultiRes(boolean multiRes) {
        this.multiRes = multiRes;
    }

    @Override
    public String toString() {
        return "CompareResult{" +
                "tarIdSet=" + tarIdSet +
                ", srcIdSet=" + srcIdSet +
                ", ruleId=" + ruleId +
                ", multiRes=" + multiRes +
                '}';
    }
}
