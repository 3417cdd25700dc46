/*
 * Serializable holder of an organization id, a period id and an error message text, all null until
 * set and read back unchanged through plain getters and setters.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;

/**
 * 关账前检查的上下文：组织、期间与取数失败时的提示
 */
public class CasCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long periodId;
    private String errorMsg;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
