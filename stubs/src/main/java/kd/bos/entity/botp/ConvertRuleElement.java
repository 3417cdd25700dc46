// Stand-in for the host platform: ConvertRuleElement, a conversion rule (source bill to target bill), known by its id.
package kd.bos.entity.botp;

/**
 * Holds a rule's id, run condition, filter policy and flags; a new rule starts enabled and not
 * default.
 */
public class ConvertRuleElement {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private CRCondition runCondition = new CRCondition();

    private FilterPolicy filterPolicy = new FilterPolicy();

    private boolean defRule;

    private boolean enabled = true;

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(CRCondition runCondition) {
        this.runCondition = runCondition;
    }

    public FilterPolicy getFilterPolicy() {
        return filterPolicy;
    }

    public void setFilterPolicy(FilterPolicy filterPolicy) {
        this.filterPolicy = filterPolicy;
    }

    public boolean isDefRule() {
        return defRule;
    }

    public void setDefRule(boolean defRule) {
        this.defRule = defRule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
