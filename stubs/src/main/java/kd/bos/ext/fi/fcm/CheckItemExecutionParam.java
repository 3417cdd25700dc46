// Stand-in for the host platform: CheckItemExecutionParam, which close-period check items to run for an org and period.
package kd.bos.ext.fi.fcm;

import java.util.List;

public class CheckItemExecutionParam {

    private final String appId;
    private final String bookType;
    private final long orgId;
    private final long periodId;
    private final List<Long> checkItemIds;
    private final String extParam;

    public CheckItemExecutionParam(String appId, String bookType, long orgId, long periodId, List<Long> checkItemIds, String extParam) {
        this.appId = appId;
        this.bookType = bookType;
        this.orgId = orgId;
        this.periodId = periodId;
        this.checkItemIds = checkItemIds;
        this.extParam = extParam;
    }

    public String getAppId() {
        return appId;
    }

    public String getBookType() {
        return bookType;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public List<Long> getCheckItemIds() {
        return checkItemIds;
    }

    public String getExtParam() {
        return extParam;
    }
}
