/*
 * Bundles a list of comparison rules with the source and target ids they apply to and the id of
 * the rule entry they came from.
 */
package kd.fi.cas.compare.data;

import java.util.List;
import java.util.Set;

public class CompareRuleGroup {
    private List<CompareRule> compareRuleList;
    /**
     * Both id sets stay null until their setters are called, because the constructors fill only
     * the rule list.
     */
    private Set<Object> srcIdSet;
    private Set<Object> tarIdSet;
    private Object ruleId;//分录ruleID

    public CompareRuleGroup(){}

    /**
     * Leaves srcIdSet, tarIdSet and ruleId null.
     */
    public CompareRuleGroup(List<CompareRule> compareRuleList){
        this.compareRuleList = compareRuleList;
    }

    public List<CompareRule> getCompareRuleList() {
        return compareRuleList;
    }

    public void setCompareRuleList(List<CompareRule> compareRuleList) {
        this.compareRuleList = compareRuleList;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public String toString() {
        // Renders all four fields, with both id sets printed in full.
        return "CompareRuleGroup{" +
                "compareRuleList=" + compareRuleList +
                ", srcIdSet=" + srcIdSet +
                ", tarIdSet=" + tarIdSet +
                ", ruleId=" + ruleId +
                '}';
    }
}
