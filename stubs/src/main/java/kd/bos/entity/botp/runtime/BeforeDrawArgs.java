// Stand-in for the host platform: BeforeDrawArgs, what preparing a draw (choosing source bills for a target bill) is asked to do.
package kd.bos.entity.botp.runtime;

public class BeforeDrawArgs {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private String ruleId;

    private String targetPageId;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }
}
