/*
 * Pairs an organization id either with a period record that carries begindate and enddate, or with
 * a single compare date. equals matches a compare-date instance against a period instance of the
 * same org whose range encloses the date, with both ends inclusive.
 */
package kd.fi.cas.business.pojo;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgPeriod {
    private Long orgId;
    private DynamicObject period;
    private Date compareDate;

    public OrgPeriod(Long orgId, DynamicObject period) {
        this.orgId = orgId;
        this.period = period;
    }
    public OrgPeriod(Long orgId, Date compareDate) {
        this.orgId = orgId;
        this.compareDate = compareDate;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public Date getCompareDate() {
        return compareDate;
    }

    /**
     * The roles are fixed: this object supplies compareDate and the argument supplies the period,
     * so a date of the 15th equals a period running from the 1st to the 31st. hashCode reads
     * compareDate, so it needs an instance built with a date.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrgPeriod)) {
            return false;
        }
        OrgPeriod that = (OrgPeriod) o;
        Date startDate = that.getPeriod().getDate("begindate");
        Date endDate = that.getPeriod().getDate("enddate");
        return Objects.equals(orgId, that.orgId) && startDate.getTime() <= getCompareDate().getTime()
                && endDate.getTime() >= getCompareDate().getTime();
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, compareDate.getTime());
    }
}
