/*
 * Supports the cash period-close screens by resolving which accounting organizations back a fund
 * organization, gathering their close-period check items, running those checks and turning each
 * result into a row of a caller-supplied collection. It also reverses closing for rows selected in
 * the report list and opens the list or report that traces a check back to its source data. It
 * also tests whether the period before each selected row's current period holds balance
 * adjustments. All check-item queries and account-book filters share the application id resolved
 * once from the app number "cas". The report-based methods read the "reportlistap" control of the
 * given view, so they need a view that has it.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.dao.ConvertPeriodCheckInfo;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.PeriodHelper;

/**
 * description: 出纳结账相关的工具类
 */
public class ClosePeriodUtils {
    private static final Log LOGGER = LogFactory.getLog(ClosePeriodUtils.class);

    /**
     * Resolved once when the class loads; every check-item query, check execution and account-book
     * filter below uses it to restrict data to the cash application.
     */
    private static final String APPID = BizAppServiceHelp.getAppIdByAppNumber("cas");

    /**
     * description: 获取该资金组织对应的核算组织id
     */
    public static List<Long> getAccountOrg(Long bankRollOrgId) {
        // Reads only the accounting flag of the organization; an organization that is itself an
        // accounting unit is returned alone, without touching account books.
        DynamicObject banRollOrg = QueryServiceHelper.queryOne("bos_org"
                , "fisaccounting", new QFilter[]{new QFilter("id", "=", bankRollOrgId)});
        if (banRollOrg.getBoolean("fisaccounting")) {
            return Collections.singletonList(bankRollOrgId);
        }

        // Otherwise the accounting organizations are found through the cash application's
        // account-book entries whose related organizations include this fund organization; one id
        // is collected per returned row, so the list can repeat an organization.
        QFilter accountBookFilter = new QFilter("o_entry.o_app", "=", APPID);
        accountBookFilter.and("o_entry.o_relateorg.fbasedataid.id", "=", bankRollOrgId);

        DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook",
                "id,org.id", accountBookFilter.toArray());
        return accountBooks.stream().map(accountBook -> accountBook.getLong("org.id"))
                .collect(Collectors.toList());
    }


    /**
     * Only effective check items are collected, and the set merges items returned for more than
     * one accounting organization into one id.
     */
    public static Set<Long> getCheckItemIds(Long bankRollOrgId) {
        List<CheckItemDetail> checkItems = getCheckItemList(bankRollOrgId,true);
        return checkItems.stream().map(checkItemDetail -> checkItemDetail.getId())
                .collect(Collectors.toSet());

    }

    /**
     * Runs one check-item query per accounting organization of the fund organization and
     * concatenates the results in that order; isEffective is passed straight to the query and
     * duplicates across organizations are kept.
     */
    public static List<CheckItemDetail> getCheckItemList(Long bankRollOrgId,Boolean isEffective) {
        List<Long> accountOrgIds = ClosePeriodUtils.getAccountOrg(bankRollOrgId);
        List<CheckItemDetail> result = new ArrayList<>();
        for (Long accountOrg : accountOrgIds) {
            List<CheckItemDetail> checkItemDetails = ClosePeriodCheckExecutor
                    .queryCheckItemList(APPID, null, accountOrg, isEffective);
            result.addAll(checkItemDetails);
        }
        return result;
    }


    public static boolean closeCheck(DynamicObjectCollection entitys, long org, long curperiod) {
        //获得出纳专属的结账检查项:已启用的
        List<Long> checkItems = new ArrayList<>(getCheckItemIds(org));
        // The check runs for the fund organization and period given, with the effective item ids
        // of all its accounting organizations; the two empty strings are passed as they stand.
        CheckItemExecutionParam checkItemExecutionParam = new CheckItemExecutionParam(APPID, "", org, curperiod, checkItems, "");
        CheckExecutionResult executeResult = ClosePeriodCheckExecutor.instance.execute(checkItemExecutionParam);
        List<CheckExecutionResult.CheckResultWrapper> itemCheckResultList = executeResult.getItemCheckResultList();
        StringBuilder logSb = new StringBuilder();
        for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : itemCheckResultList) {
            logSb.append(checkResultWrapper.getCheckItem().getName());
            logSb.append("-");
            logSb.append(checkResultWrapper.getExecuteStatus().getCode());
            logSb.append(";");

            // Each item result appends one row to entitys, so the collection ends with one row per
            // result in the executor's order.
            setCheckInfo(entitys, checkResultWrapper);

        }

        // The outcome is the executor's overall approval flag, not a count of passed rows.
        return executeResult.isFinalApproval();

    }

    public static boolean doReverseClosing(IFormView view) {
        // Defaults to rolling back and to no organization filter.
        return doReverseClosing(view, true, null);
    }

    public static boolean doReverseClosing(IFormView view, boolean rollback) {
        return doReverseClosing(view, rollback, null);
    }

    /**
     * Collects the final-checkout ids of the selected report rows, runs the "anticheckout"
     * operation on them and reports the outcome on the view; the method always returns true. A
     * null doOrgIds applies no filter, while an empty list skips every row, so no ids are sent.
     */
    public static boolean doReverseClosing(IFormView view, boolean rollback, List<Long> doOrgIds) {
        ReportList control = view.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        Set<Long> idList = new HashSet<>(rowIdxs.length);
        Set<Long> orgIds = null;
        if (doOrgIds != null) {
            orgIds = new HashSet<>(doOrgIds.size());
            orgIds.addAll(doOrgIds);
        }
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
            long pid = rowData.getLong("pid");
            if (orgIds != null) {
                if (orgIds.size() != 0) {
                    DynamicObject org = rowData.getDynamicObject("org");
                    long orgId = org.getLong("id");
                    if (!orgIds.contains(orgId)) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // Plain child rows (not a group node and with a parent) are skipped, so only top-level
            // or group rows contribute; the "booktype" column holds the checkout id as text and
            // the set drops repeated ids.
            if (rowData.getInt("isgroupnode") == 0
                    && pid > 0) {
                continue;
            }
            String checkoutId = rowData.getString("booktype");
            idList.add(Long.valueOf(checkoutId));
        }

        // The rollback flag travels as "1" or "0"; the cache key and the right flag are passed to
        // the operation as fixed values.
        OperateOption opt = OperateOption.create();
        opt.setVariableValue("closeCacheKey", "CLOSE_PERIOD.");
        opt.setVariableValue("rollback", rollback ? "1" : "0");
        opt.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("anticheckout", "cas_finalcheckout", idList.toArray(), opt);
        StringBuilder sb = new StringBuilder();
        // Error messages are concatenated without separators; only when none exist are the
        // validation infos read instead, one per line, each cast to OperateErrorInfo.
        if (!result.isSuccess()) {
            List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
            for (OperateErrorInfo info : errorInfos) {
                sb.append(info.getMessage());
            }
            if (sb.length() == 0) {//没有错误信息时取校验信息
                List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    OperateErrorInfo info = (OperateErrorInfo) operateInfo;
                    sb.append(info.getMessage()).append("\r\n");
                }

            }
        }
        // Success is judged by comparing successful ids with the number of selected rows: with 3
        // rows selected and 3 ids succeeding the short success notice shows; with 2 succeeding, a
        // message with the count 2 and the collected errors shows.
        int successSize = result.getSuccessPkIds().size();
        int selectSize = rowIdxs.length;
        if (successSize - selectSize == 0) {
            view.showSuccessNotification(ResManager.loadKDString("反结账成功。", "ClosePeriodUtils_0", "fi-cas-common", new Object[0]));
        } else {
            view.showMessage(String.format(ResManager.loadKDString("本次反结账操作完成，%d家公司反结账成功。", "ClosePeriodUtils_1", "fi-cas-common", new Object[0]), result.getSuccessPkIds().size()), sb.toString(), MessageTypes.Default);
        }
        return true;
    }


    public static void createListOnCloseDetail(QFilter filter, String formNumber, String checkOutId, IFormView view) {
        // The checkout bill supplies the organization and period passed to the opened form as
        // tracking parameters.
        DynamicObject finalCheckOut = BusinessDataServiceHelper.loadSingle(checkOutId, "cas_finalcheckout");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formNumber);
        // bos_list is the default list form; bank statements and the bei_intelrec and bei_intelpay
        // bills switch to their own list forms.
        parameter.setFormId("bos_list");
        if ("cas_bankstatement".equals(formNumber)) {
            parameter.setFormId("cas_templatetreelist");
        } else if ("cas_bankjournal".equals(formNumber)) {
            // Bank journals open a report instead of a list, so the given filter and the period
            // dates are not applied and the method returns before the list code.
            ReportShowParameter reportParameter = new ReportShowParameter();
            reportParameter.setFormId("cas_bankjournalformrpt");
            reportParameter.getCustomParams().put("isTrack", true);
            reportParameter.getCustomParams().put("trackOrg", finalCheckOut.getLong("org.id"));
            reportParameter.getCustomParams().put("trackPeriod", finalCheckOut.getLong("period.id"));
            reportParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(reportParameter);
            return;
        } else if ("bei_intelrec".equals(formNumber)) {
            parameter.setFormId("bei_intelrec_list");
        } else if ("bei_intelpay".equals(formNumber)) {
            parameter.setFormId("bei_intelpay_list");
        }
        parameter.getListFilterParameter().setFilter(filter);

        //标识是否是溯源查看
        parameter.getCustomParams().put("isTrack", true);
        parameter.getCustomParams().put("trackOrg", finalCheckOut.getLong("org.id"));
        parameter.getCustomParams().put("trackPeriod", finalCheckOut.getLong("period.id"));
        DynamicObject curPeriod = finalCheckOut.getDynamicObject("period");
        // The period's begin and end dates are passed as "yyyy-MM-dd" strings alongside the
        // organization and period ids.
        parameter.getCustomParams().put("trackStartDate", DateUtils.formatString(curPeriod.getDate("begindate"), "yyyy-MM-dd"));
        parameter.getCustomParams().put("trackEndDate", DateUtils.formatString(curPeriod.getDate("enddate"), "yyyy-MM-dd"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }


    /**
     * Maps one check result to a display row: PASS gives checkstate "1" with no query details;
     * FAIL gives "0" with the combined bill filter, the online view id and a message; any other
     * status gives "0" with only the executor's message.
     */
    public static void setCheckInfo(DynamicObjectCollection entitys, CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
        CheckItemDetail checkItem = checkResultWrapper.getCheckItem();
        ExecuteStatus executeStatus = checkResultWrapper.getExecuteStatus();
        String errMsg = checkResultWrapper.getErrMsg();
        if (ExecuteStatus.PASS.equals(executeStatus)) {
            setSuccessInfo(entitys, checkItem.getName(), "1", checkItem.getCustomizeIcon());
        } else if (ExecuteStatus.FAIL.equals(executeStatus)) {
            // A blank failure message falls back to the item name, but when the item has an online
            // view id the message is cleared and that id is stored as formnumber instead.
            if (StringUtils.isBlank(errMsg)) {
                errMsg = checkItem.getName();
            }
            String onlineViewId = checkItem.getOnlineViewId();
            if (StringUtils.isNotBlank(onlineViewId)) {
                errMsg = null;
            }

            String filterStr = "";
            // Bill filters are joined with and in array order, e.g. [a, b, c] becomes
            // a.and(b).and(c), and stored serialized as formquery; with no filters formquery stays
            // the empty string.
            QFilter[] billFilters = checkResultWrapper.getBillFilters();
            if (!Objects.isNull(billFilters) && billFilters.length > 0) {
                QFilter filter = null;
                for (QFilter qFilter : billFilters) {
                    if (null == filter) {
                        filter = qFilter;
                    } else {
                        filter = filter.and(qFilter);
                    }
                }
                if (null != filter) {
                    filterStr = filter.toSerializedString();
                }
            }
            setCheckInfo(entitys, checkItem.getName(), "0", filterStr
                    , onlineViewId, errMsg, checkItem.getCustomizeIcon());
        } else {
            //其他执行状态
            setCheckInfo(entitys, checkItem.getName(), "0", null
                    , null, errMsg, checkItem.getCustomizeIcon());
        }
    }


    private static DynamicObject setCheckInfo(DynamicObjectCollection entitys, String checkitem, String checkstate
            , String formquery, String formnumber, String message, String menuid) {
        // Builds the row through setSuccessInfo, so the row is already in the collection before
        // the extra fields are set on it.
        DynamicObject entity = setSuccessInfo(entitys, checkitem, checkstate, menuid);
        entity.set("formquery", formquery);
        entity.set("formnumber", formnumber);
        entity.set("message", message);
        return entity;
    }

    private static DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String menuid) {
        // The new row uses the collection's own entity type; a blank icon falls back to the
        // default close-period icon path.
        DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
        entity.set("checkitem", checkitem);
        entity.set("checkstate", checkstate);
        if (StringUtils.isBlank(menuid)) {
            menuid = "icons/pc/entrance/zz_qmjz_48_48.png";
        }
        entity.set("menuid", menuid);
        entitys.add(entity);
        return entity;
    }

    /**
     * description: 判断所选期间的上一期间数据是否有初始化日记账、初始化对账单、对账单行点勾调整过。
     */
    public static CheckResult checkBalanceAdjust(IFormView view) {
        // Starts with existBalanceAdjust false and shares closedOrgIds with the result, so
        // organizations added to that list later appear in getOrgIds.
        CheckResult checkResult = new CheckResult();
        List<Long> closedOrgIds = new ArrayList<>(10);
        ReportList control = view.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // Holds the earliest begin and latest end over the previous periods of all selected rows;
        // e.g. previous periods covering months one and two give a range from the begin of the
        // first to the end of the second.
        Date[] date = new Date[]{null, null};
        List<Long> orgIds = new ArrayList<>(rowIdxs.length);
        Set<ConvertPeriodCheckInfo> sourceInfo = new HashSet<>(rowIdxs.length);
        checkResult.setExistBalanceAdjust(false);
        checkResult.setOrgIds(closedOrgIds);
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject org = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("org");
            // Rows without an organization are ignored; each other row adds its org and the (org,
            // begin, end) triple of the period before its current period.
            if (org != null) {
                Long orgId = org.getLong("id");
                orgIds.add(orgId);
                DynamicObject period = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("curperiod");
                DynamicObject prePeriod = PeriodHelper.getPrevPeriod(period.getLong("id")); // 当前期间上一期间
                Date startDate = date[0];
                Date endDate = date[1];
                Date periodBeginDate = prePeriod.getDate("begindate");
                Date periodEndDate = prePeriod.getDate("enddate");
                ConvertPeriodCheckInfo convertPeriodCheckInfo = new ConvertPeriodCheckInfo(orgId, periodBeginDate, periodEndDate);
                sourceInfo.add(convertPeriodCheckInfo);
                if (startDate == null || startDate.getTime() > periodBeginDate.getTime()) {
                    startDate = periodBeginDate;
                }
                if (endDate == null || endDate.getTime() < periodEndDate.getTime()) {
                    endDate = periodEndDate;
                }
                date[0] = startDate;
                date[1] = endDate;
            }
        }
        // Organizations whose check item is not effective go to the result's org list and are
        // removed from the query; removeAll drops every occurrence, and if none remain the result
        // stays false.
        for (Long orgId : orgIds) {
            boolean isBalance = FinalCheckOutHelper.getInstance().checkItemIsEffective(orgId);
            if (isBalance) {
                continue;
            }
            closedOrgIds.add(orgId);
        }
        orgIds.removeAll(closedOrgIds);
        if (orgIds.isEmpty()) {
            return checkResult;
        }
        // One query covers all remaining organizations over the combined range, so it can return
        // periods of other rows; each record therefore only counts when it equals one of the exact
        // (org, begin, end) triples.
        DynamicObjectCollection balanceAdjust = BalanceAdjustHelper.getBalanceAdjust(orgIds, date[0], date[1]);
        if (balanceAdjust.isEmpty()) {
            return checkResult;
        }
        List<ConvertPeriodCheckInfo> listSource = new ArrayList<>(sourceInfo);
        Set<Long> orgExistAdjust = new HashSet<>(balanceAdjust.size());
        for (DynamicObject bAdjust : balanceAdjust) {
            Long orgId = bAdjust.getLong("org");
            Date periodBeginDate = bAdjust.getDate("begindate");
            Date periodEndDate = bAdjust.getDate("enddate");
            ConvertPeriodCheckInfo convertPeriodCheckInfo = new ConvertPeriodCheckInfo(orgId, periodBeginDate, periodEndDate);
            if (listSource.indexOf(convertPeriodCheckInfo) > -1) {
                orgExistAdjust.add(orgId);
            }
        }
        if (orgExistAdjust.isEmpty()) {
            return checkResult;
        }
        // Set once any record matches; orgExistAdjust records which organizations matched, but
        // only its emptiness decides the result.
        checkResult.setExistBalanceAdjust(true);
        return checkResult;
    }

    /**
     * Result of checkBalanceAdjust: whether a matching balance adjustment exists, and the
     * organizations whose check item was not effective.
     */
    public static class CheckResult {
        private boolean existBalanceAdjust;
        private List<Long> orgIds;

        public boolean isExistBalanceAdjust() {
            return existBalanceAdjust;
        }

        public List<Long> getOrgIds() {
            return orgIds;
        }

        public void setExistBalanceAdjust(boolean existBalanceAdjust) {
            this.existBalanceAdjust = existBalanceAdjust;
        }

        public void setOrgIds(List<Long> orgIds) {
            this.orgIds = orgIds;
        }
    }
}
