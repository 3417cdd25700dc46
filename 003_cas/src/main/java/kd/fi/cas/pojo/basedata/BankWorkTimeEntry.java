/*
 * One row of a bank's working-time table, with sequence number, weekday, date type, start and end
 * time as integers and a remark. Fields are boxed, so each may be null.
 */
package kd.fi.cas.pojo.basedata;

/**
 * 银行工作时间中的一天
 */
public class BankWorkTimeEntry {
    /** 序号 */
    private Integer seq;
    /** 星期 */
    private String workday;
    /** 日期类型 */
    private String dateType;
    /** 开始时间 */
    private Integer startTime;
    /** 结束时间 */
    private Integer endTime;
    /** 备注 */
    private String remark;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getWorkday() {
        return workday;
    }

    public void setWorkday(String workday) {
        this.workday = workday;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BankWorkTimeEntry() {
    }

    /**
     * Sets only workday; seq, the times, dateType and remark stay null, so a caller unboxing
     * getStartTime or getEndTime must handle null first.
     */
    public BankWorkTimeEntry(String workday) {
        this.workday = workday;
    }

}
