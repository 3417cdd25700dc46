// Stand-in for the host platform: CheckBalanceAdjust (the date range an extension sets for the balance-adjustment check of one org).
package kd.sdk.fi.cas.extpoint.model;

import java.util.Date;

public class CheckBalanceAdjust {
    private Long orgId;
    private Date startDate;
    private Date endDate;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
