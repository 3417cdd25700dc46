// Stand-in for the host platform: CtConvertRuleElement, a cross-tenant conversion rule (source and target tenant and data center).
package kd.bos.entity.ctbotp;

public class CtConvertRuleElement {

    private String id;
    private String sourceTenant;
    private String sourceAccountNumber;
    private String targetTenant;
    private String targetDataCenter;
    private boolean normual = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceTenant() {
        return sourceTenant;
    }

    public void setSourceTenant(String sourceTenant) {
        this.sourceTenant = sourceTenant;
    }

    public String getSourceAccountNumber() {
        return sourceAccountNumber;
    }

    public void setSourceAccountNumber(String sourceAccountNumber) {
        this.sourceAccountNumber = sourceAccountNumber;
    }

    public String getTargetTenant() {
        return targetTenant;
    }

    public void setTargetTenant(String targetTenant) {
        this.targetTenant = targetTenant;
    }

    public String getTargetDataCenter() {
        return targetDataCenter;
    }

    public void setTargetDataCenter(String targetDataCenter) {
        this.targetDataCenter = targetDataCenter;
    }

    /** Whether the rule is in normal use (not disabled). */
    public boolean isNormual() {
        return normual;
    }

    public void setNormual(boolean normual) {
        this.normual = normual;
    }
}
