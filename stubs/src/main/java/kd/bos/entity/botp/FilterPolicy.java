// Stand-in for the host platform: FilterPolicy, the source-bill filter of a conversion rule (one condition, or a list in advanced mode).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FilterPolicy {

    private boolean advCondition;
    private CRCondition condition = new CRCondition();
    private List<CRCondition> conditionList = new ArrayList<>();

    public boolean getAdvCondition() {
        return advCondition;
    }

    public void setAdvCondition(boolean advCondition) {
        this.advCondition = advCondition;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public List<CRCondition> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<CRCondition> conditionList) {
        this.conditionList = conditionList;
    }
}
