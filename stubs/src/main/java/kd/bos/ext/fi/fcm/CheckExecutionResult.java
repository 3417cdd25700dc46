// Stand-in for the host platform: CheckExecutionResult, the outcome of running close-period check items: one result per item, and the verdict (no item failed).
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;

public class CheckExecutionResult {

    private final List<CheckResultWrapper> itemCheckResultList = new ArrayList<>();

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    public boolean isFinalApproval() {
        return itemCheckResultList.stream().noneMatch(r -> r.getExecuteStatus() == ExecuteStatus.FAIL);
    }

    public static class CheckResultWrapper {
        private final CheckItemDetail checkItem;
        private final ExecuteStatus executeStatus;
        private final String errMsg;
        private final QFilter[] billFilters;

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String errMsg, QFilter[] billFilters) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
            this.errMsg = errMsg;
            this.billFilters = billFilters;
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public QFilter[] getBillFilters() {
            return billFilters;
        }
    }
}
