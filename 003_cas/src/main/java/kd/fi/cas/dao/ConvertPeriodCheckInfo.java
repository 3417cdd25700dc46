/*
 * Query key for checking business-data effective and expiry dates during a period change, built
 * from an organization id and a start and end date.
 */
package kd.fi.cas.dao;

import java.util.Date;
import java.util.Objects;

/**
 * 转期时业务数据生效日期和失效日期验证时的查询条件信息
 *
 */
public class ConvertPeriodCheckInfo {
    /**
     * 变更的日期所属的业务组织
     */
    private Long orgId;

    /**
     * 变更的日期
     */
    private Date startDate;

    public ConvertPeriodCheckInfo(Long orgId, Date startDate, Date endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * End of the changed date range, set by the constructor together with orgId and startDate.
     */
    private Date endDate;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConvertPeriodCheckInfo)) return false;
        ConvertPeriodCheckInfo that = (ConvertPeriodCheckInfo) o;
        // Equality here means containment: the org ids must match and this range must cover the
        // other one. For example, a range of the 1st–31st equals a range of the 5th–20th, but not
        // the reverse.
        return Objects.equals(orgId, that.orgId) &&
                startDate.getTime() <= that.startDate.getTime() &&
                endDate.getTime() >= that.endDate.getTime();
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, startDate.getTime(), endDate.getTime());
    }

}
