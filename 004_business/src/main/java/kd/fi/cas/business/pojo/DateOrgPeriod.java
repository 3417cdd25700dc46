/*
 * Holds an organization id with a date range and an optional list of period records, which are
 * read back through getters. equals treats another DateOrgPeriod as equal when the org ids match
 * and this range lies inside the other's range. hashCode uses the exact org id and both
 * timestamps.
 */
package kd.fi.cas.business.pojo;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class DateOrgPeriod {
    private Long orgId;
    private List<DynamicObject> periods;
    private Date startDate;
    private Date endDate;

    public DateOrgPeriod(Long orgId, Date startDate, Date endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }
    public DateOrgPeriod(Long orgId, List<DynamicObject> periods, Date startDate, Date endDate) {
        this.orgId = orgId;
        this.periods = periods;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public List<DynamicObject> getPeriods() {
        return periods;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() { return endDate; }


    /**
     * Equality here is containment, not identity: a range of the 5th to the 10th equals a range of
     * the 1st to the 20th for the same org, but not the other way round. Both instances need
     * non-null dates, because getTime is called on them.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateOrgPeriod)) {
            return false;
        }
        DateOrgPeriod that = (DateOrgPeriod) o;
        return Objects.equals(orgId, that.orgId) && startDate.getTime() >= that.getStartDate().getTime()
                && endDate.getTime() <= that.getEndDate().getTime();
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, startDate.getTime(), endDate.getTime());
    }
}
