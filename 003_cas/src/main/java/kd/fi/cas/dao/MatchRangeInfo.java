/*
 * Describes the data-fetch range of a matching scheme: the date field the range is measured on
 * relative to the scheme's enable date, that enable date, and a prebuilt QFilter for the range.
 */
package kd.fi.cas.dao;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * 取数范围
 */
public class MatchRangeInfo {
    //取数日期范围相对方案启用日期的字段
    private String dateField;
    //启用日期
    private Date enableDate;
    //范围QFilter
    private QFilter rangeQFilter;

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    /**
     * Returns null until setRangeQFilter has been called.
     */
    public QFilter getRangeQFilter() {
        return rangeQFilter;
    }

    public void setRangeQFilter(QFilter rangeQFilter) {
        this.rangeQFilter = rangeQFilter;
    }

}
