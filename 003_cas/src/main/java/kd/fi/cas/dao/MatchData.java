/*
 * Serializable bundle for one matching run. It holds the rule id, the source and target rows as
 * lists of field-name-to-value maps, the compare rules and the rule groups. Setters store the
 * given lists by reference and getters return them as held, so the object carries data without any
 * checks.
 */
package kd.fi.cas.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRuleGroup;

public class MatchData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1243959315005900497L;
    /**
     * Typed Object, so the rule id keeps whatever key type the caller supplies.
     */
    private Object ruleId;//规则id
    private List<Map<String, Object>> srcDataList;
    private List<Map<String, Object>> tarDataList;
    /**
     * Nested list in which each inner list is one separate set of CompareRule entries.
     */
    private List<List<CompareRule>> rules;
    private List<CompareRuleGroup> compareRuleGroupList;

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public List<Map<String, Object>> getSrcDataList() {
        return srcDataList;
    }

    public void setSrcDataList(List<Map<String, Object>> srcDataList) {
        this.srcDataList = srcDataList;
    }

    public List<Map<String, Object>> getTarDataList() {
        return tarDataList;
    }

    public void setTarDataList(List<Map<String, Object>> tarDataList) {
        this.tarDataList = tarDataList;
    }

    public List<List<CompareRule>> getRules() {
        return rules;
    }

    public void setRules(List<List<CompareRule>> rules) {
        this.rules = rules;
    }

    public List<CompareRuleGroup> getCompareRuleGroupList() {
        return compareRuleGroupList;
    }

    public void setCompareRuleGroupList(List<CompareRuleGroup> compareRuleGroupList) {
        this.compareRuleGroupList = compareRuleGroupList;
    }
}
