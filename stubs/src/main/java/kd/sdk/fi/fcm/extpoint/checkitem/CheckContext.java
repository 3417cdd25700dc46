// Stand-in for the host platform: CheckContext (the context of a period-close check item: the org and period checked).
package kd.sdk.fi.fcm.extpoint.checkitem;

public class CheckContext {
    private long orgId;
    private long periodId;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }
}
