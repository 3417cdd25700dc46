/*
 * Immutable value for one period of a period type: start and end dates, year and period type id,
 * all fixed at construction.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;

/**
 * One period of a period type: its begin and end dates and its year.
 */
public class DateRangeBalance {
    private final Date startDate;
    private final Date endDate;
    private final int year;
    /**
     * Id of the period type the period belongs to; as a boxed Long it may be null.
     */
    private final Long periodTypeId;

    public DateRangeBalance(Date startDate, Date endDate, int year, Long periodTypeId) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.year = year;
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getYear() {
        return year;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }
}
