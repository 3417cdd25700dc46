/*
 * Holds the period filter for a balance query: year, period number and id, plus the date range of
 * the period and the year's start date. Instances compare equal by their period date range alone,
 * so they can serve as map keys or set members for the same range.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Date;
import java.util.Objects;

//区间筛选参数条件
public class PeriodParam {

    private Integer year;//会计年度
    private Integer period;//会计期间
    private Long periodId;//会计期间id
    private String periodNumber;//会计期间number

    private Date startDate_period;
    private Date endDate_period;

    private Date startDate_year;

    /**
     * Sets only the period range; the year, period fields and startDate_year stay null until their
     * setters are called.
     */
    public PeriodParam(Date startDate, Date endDate) {
        this.startDate_period = startDate;
        this.endDate_period = endDate;
    }

    /**
     * Leaves both period dates null, so their setters must run before equals or hashCode is used.
     */
    public PeriodParam() {

    }

    public Date getStartDate_year() {
        return startDate_year;
    }

    public void setStartDate_year(Date startDate_year) {
        this.startDate_year = startDate_year;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Date getStartDate_period() {
        return startDate_period;
    }

    public void setStartDate_period(Date startDate_period) {
        this.startDate_period = startDate_period;
    }

    public Date getEndDate_period() {
        return endDate_period;
    }

    public void setEndDate_period(Date endDate_period) {
        this.endDate_period = endDate_period;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodParam)) return false;
        PeriodParam that = (PeriodParam) o;
        // Compares millisecond timestamps only, so two params with the same start and end but
        // different years or period ids are still equal; both start and end dates must be non-null
        // here.
        return this.startDate_period.getTime() == that.startDate_period.getTime() && this.endDate_period.getTime() == that.endDate_period.getTime();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.startDate_period.getTime(), this.endDate_period.getTime());
    }
}
