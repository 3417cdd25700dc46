/*
 * Backs a report form for period-end closing of cash accounts: it picks which organizations can be
 * closed, lets the user run a close check, a close or a reverse close on selected report rows, and
 * refreshes the list with the outcome. Organization choices come from permission results and from
 * checkout records held in an in-memory OrgBookInfo, and the last choice is saved per user as
 * history rows. Results of checks and closes are written to a distributed cache under keys built
 * from the page id plus a suffix. The page id is also put into the query's custom parameters, so
 * the report's data side can read those entries. Closing runs as a scheduled real-time job whose
 * end is reported back through a close callback.
 */
package kd.fi.cas.report.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.cache.CacheHelper;
import kd.fi.cas.cache.CacheModule;
import kd.fi.cas.cache.DistributeCache;
import kd.fi.cas.consts.closeperiod.ClosePeriodInfo;
import kd.fi.cas.consts.closeperiod.Tuple;
import kd.fi.cas.helper.AppLogHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.ClosePeriodUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 结账表单报表
 **/

public class CasClosePeriodFormRpt extends AbstractReportFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(CasClosePeriodFormRpt.class);

    /**
     * Property path used to read the org id from each loaded checkout record when filling
     * bookCache.
     */
    private static final String ORG_ID = "org.id";

    /**
     * Page cache key under which the ClosePeriodInfo built by getCloseInfo is stored as JSON for
     * the life of the page.
     */
    private static final String CLOSE_INFO_KEY = "closeInfo";

    /**
     * Toolbar item keys; beforeItemClick and itemClick dispatch on them, and most of them share
     * their string with the confirm callback id of the same action.
     */
    private static final String BTN_SELECTALL = "selectall";
    private static final String BTN_CANCELSELECT = "cancelselect";
    private static final String BTN_CLOSE = "periodclose";
    private static final String BTN_ANTI_CLOSE = "reperiodclose";
    private static final String BTN_CLOSE_CHECK = "closecheck";
    private static final String BTN_EXPORT = "exportexcel";

    /**
     * Permission item ids passed to checkPermission for the close, close check and reverse close
     * buttons, all checked against the cas_closeperiod_new entity.
     */
    private static final String PERM_CLOSE = "4730fc9f000001ae";

    private static final String PERM_CLOSE_CHECK = "46=ADXNOEM8F";

    private static final String PERM_ANTI_CLOSE_CHECK = "4730fc9f000010ae";

    /**
     * Field names in the history entity: the user who made the choice and the app the choice is
     * stored under.
     */
    private static final String HISTORY_USER = "user";
    private static final String HISTORY_APP = "orgtype";

    /**
     * Entity that stores each user's last chosen organizations, one row per org.
     */
    private static final String BD_CLOSEDPERIODORGS = "bd_closedperiodorgs";

    /**
     * Entity that is only instantiated to get an empty entryentity collection, which the close
     * check fills with its detail rows.
     */
    private static final String closeStatus = "bd_closecheckitem";

    private static final String FI_CAS_REPORT = "fi-cas-report";
    private static final String FI_GL_REPORT = "fi-gl-report";

    /**
     * Page cache flags for export: EXPORTEXCEL marks an export in progress, and EXPORTEXCEL_DATA
     * carries the parent-status map built by processRowData between row batches.
     */
    public static final String EXPORTEXCEL = "exportexcel";
    public static final String EXPORTEXCEL_DATA = "exportexceldata";

    //查看所有数据
    private static final String VIEWALL = "viewall";
    /**
     * 恢复树形展开显示
     */
    private static final String SHOWTREE = "showtree";


    /**
     * 分布式缓存用于存储结账和反结账结果信息，结构为 key-value <br>（key : data 结构介绍 ）
     * pageId+"closeresult" 结账结果
     * pageId+"closedOrg" list<Long> 开启银企对账平衡检查且存在余额调节表的组织
     * pageId+"checkperiod"  map<String,Tuple<Boolean,String>> 记录期末结账检查的结果，key=org_，value=是否通过,不通过时的检查明细
     * pageId+"viewall"  "true"
     * 如果是true ，则报表为平铺
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
    /**
     * Org-to-checkout map, rebuilt by every call to getAndCacheBookInfo; orgManage and
     * getAllCLoseableOrgs read its key set, so one of those loaders must run before them.
     */
    private OrgBookInfo bookCache;

    /**
     * Wires the toolbar click listener, the F7 filter on the org multi-select when that control
     * exists, and a hyperlink handler on the report list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //单击事件
        addItemClickListeners("toolbarap");
        MulBasedataEdit mulOrgEdit = this.getControl("periodcloseorg");
        if (mulOrgEdit != null) {
            mulOrgEdit.addBeforeF7SelectListener(this);
        }

        ReportList reportList = this.getControl("reportlistap");
        // The handler looks at the dealfail text of the clicked row to choose what to open; other
        // columns of the same row supply the data that choice needs.
        reportList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                int rowIndex = evt.getRowIndex();
                DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
                String bookType = rowData.getString("booktype");
                String formNumber = rowData.getString("formnumber");
                String queryContitions = rowData.getString("formquery");
                String key = rowData.getString("dealfail");
                // With the localized "process" text, formquery holds a serialized QFilter and the
                // matching document list is opened. With the "view details" text, the row's
                // message is shown, with each newline turned into CRLF so the dialog breaks lines.
                // Any other text does nothing.
                if (key.equals(ResManager.loadKDString("处理", "CasClosePeriodFormRpt_0", FI_CAS_REPORT, new Object[0]))) {
                    //单据超链接
                    QFilter filter = null;

                    try {
                        // A value that can't be parsed, including a missing one, is reported as a
                        // business error saying the filter does not exist, not as a raw parse
                        // error.
                        filter = QFilter.fromSerializedString(queryContitions);
                    } catch (Exception e) {
                            throw new KDBizException(ResManager.loadKDString("过滤条件不存在。", "CasClosePeriodFormRpt_3", FI_CAS_REPORT, new Object[0]));
                    }
                    // bookType here is the row's booktype value, passed on to the list helper
                    // together with the form number.
                    ClosePeriodUtils.createListOnCloseDetail(filter, formNumber, bookType, CasClosePeriodFormRpt.this.getView());
                } else if (key.equals(ResManager.loadKDString("查看详情", "CasClosePeriodFormRpt_1", FI_CAS_REPORT, new Object[0]))) {
                    //结账检查超链接
                   CasClosePeriodFormRpt.this.getView().showMessage("" , rowData.getString("message").replace("\n", "\r\n"), MessageTypes.Commit);
                }
            }
        });
    }

    /**
     * <h3>Description:报表查询之前调用此方法，用于校验查询参数是否满足要求</h3>
     *
     * @param queryParam 查询参数
     * @return boolean
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        //用于更新viewall状态
        if (StringUtils.isEmpty(getPageCache().get(VIEWALL))) {
            // Stored results are cleared before each query unless a view-all or show-tree toggle
            // is pending in the page cache. That way the refresh caused by the toggle still shows
            // the last check and close results. The method itself always returns true, so no query
            // is ever blocked here.
            removeCache();
        }
        // The data side reads the page id to find this page's entries in the distributed cache.
        queryParam.getCustomParam().put("pageid", this.getView().getPageId());
        return true;
    }

    /**
     * 构建报表
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: getAllCLoseableOrgs fills the close info and bookCache that orgManage
        // reads, and the search runs only once the default organization has been set.
        super.afterCreateNewData(e);
        getAllCLoseableOrgs();
        orgManage(Boolean.TRUE);
        //设置默认组织后，默认加载数据
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }

    // 查询后处理
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // afterQuery writes the page id back into the cached query parameters only while the
        // view-all flag is set. It then removes the flag, so the next ordinary query clears old
        // results again in verifyQuery.
        if (StringUtils.isNotEmpty(getPageCache().get(VIEWALL))) {
            ReportList reportlistap = (ReportList) getView().getControl("reportlistap");
            ReportQueryParam reportQueryParam = reportlistap.getReportCache().getReportQueryParam(getView().getPageId());
            // 多创建一个自定义参数
            reportQueryParam.getCustomParam().put("pageid", getView().getPageId());
            reportlistap.getReportCache().setReportQueryParam(getView().getPageId(), reportQueryParam);
            // 重置查看所有数据的选项
            getPageCache().remove(VIEWALL);
        }
    }

    //组织的切换
    private void orgManage(boolean createNewData) {
        // Ensures the close info is in the page cache; bookCache must already have been filled by
        // the caller.
        getCloseInfo();
        List<Long> allOrgIds = bookCache.getAllOrgIds();
        // Because 0L is a long, this calls remove(Object) and drops an org id of zero, not the
        // element at index 0. If nothing is left, the login org stands in as the only candidate.
        allOrgIds.remove(0L);
        Long currentOrgId = RequestContext.get().getOrgId();
        if (allOrgIds.isEmpty()) {
            allOrgIds.add(currentOrgId);
        }
        Set<Long> closeOrgIds = new HashSet<>();
        // On a new page, one default set is chosen, in this order: the login org when it can be
        // closed; otherwise the saved history narrowed to closeable orgs; otherwise the first
        // closeable org. For example, with closeable [7, 9], login org 5 and history {9, 11}, the
        // result is {9}. When the selection changes, every org in bookCache is taken instead.
        if (createNewData) {
            //如果创建新会话，优先取当前组织，否则取历史记录，如果历史记录为null或不包含在可结账组织中，默认获取可结账组织的第一项
            if (allOrgIds.contains(currentOrgId)) {
                closeOrgIds.add(currentOrgId);
            } else {
                Set<Long> historyCloseOrgs = getHistoryCloseOrgs();
                historyCloseOrgs.retainAll(allOrgIds);
                if (!historyCloseOrgs.isEmpty()) {
                    closeOrgIds.addAll(historyCloseOrgs);
                } else {
                    closeOrgIds.add(allOrgIds.get(0));
                }
            }
            // Setting the multi-select value shows the chosen default on the form.
            this.getModel().setValue("periodcloseorg", closeOrgIds.toArray());
        } else {
            closeOrgIds.addAll(allOrgIds);
        }
        // History is replaced on every call, including calls made after the selection changes, so
        // it holds the most recent set.
        putHistoryCloseOrgs(closeOrgIds);
    }

    // 取出缓存的组织列表
    private Set<Long> getHistoryCloseOrgs() {
        // Reads history rows for the current user under the app id from getAppId.
        // putHistoryCloseOrgs always writes them under "cas", so rows are found only when getAppId
        // returns that value.
        QFilter qfBuilder = QFilter.of("1=1");
        qfBuilder.and(HISTORY_USER, "=", RequestContext.get().getCurrUserId());
        qfBuilder.and(HISTORY_APP, "=", getAppId());
        return QueryServiceHelper.query(BD_CLOSEDPERIODORGS,
                "org", qfBuilder.toArray())
                .stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
    }

    // 放入组织缓存列表
    private void putHistoryCloseOrgs(Set<Long> orgIds) {
        // delete old
        QFilter qfBuilder = QFilter.of("1=1");
        // Saving deletes all of this user's "cas" history rows and inserts one row per org, so the
        // saved set replaces the old one. An empty set leaves no history.
        qfBuilder.and(HISTORY_USER, "=", RequestContext.get().getCurrUserId());
        //历史组织不区分菜单，统一缓存为cas
        qfBuilder.and(HISTORY_APP, "=", "cas");
        DeleteServiceHelper.delete(BD_CLOSEDPERIODORGS, qfBuilder.toArray());

        //save new
        SaveServiceHelper.save(orgIds.stream().map(x -> {
            DynamicObject historyDO = BusinessDataServiceHelper.newDynamicObject(BD_CLOSEDPERIODORGS);
            historyDO.set(HISTORY_USER, RequestContext.get().getCurrUserId());
            historyDO.set("org", x);
            historyDO.set(HISTORY_APP, "cas");
            return historyDO;
        }).toArray(DynamicObject[]::new));
    }

    /**
     * F7 opening of the org multi-select is forwarded to the filter below.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        mulOrgEditBeforeF7Select(e);
    }

    /**
     * The cast assumes the org selector opens as a list form. The added filter limits the choice
     * to org ids returned by getAllCLoseableOrgs, which also refreshes bookCache each time the
     * selector opens.
     */
    private void mulOrgEditBeforeF7Select(BeforeF7SelectEvent e) {
        //只允许选择可结账的组织
        FormShowParameter param = e.getFormShowParameter();
        ListFilterParameter listFilterParameter = ((ListShowParameter) param).getListFilterParameter();

        listFilterParameter.getQFilters().add(new QFilter("id", "in", getAllCLoseableOrgs()));
    }

    /**
     * A user with permission on all organizations keeps hasPermOrgs as null, which loads checkout
     * records with no org filter. Otherwise only the permitted orgs are queried. The result is the
     * key set of the rebuilt bookCache.
     */
    private List<Long> getAllCLoseableOrgs() {
        getCloseInfo();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> hasPermOrgs = null;
        HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(),
                BizAppServiceHelp.getAppIdByAppNumber(appId),
                "cas_closeperiod_new",
                "47150e89000000ac");
        if (!permResult.hasAllOrgPerm()) {
            hasPermOrgs = permResult.getHasPermOrgs();
        }
        //查询有权限组织的结账记录并缓存
        getAndCacheBookInfo(hasPermOrgs);
        return bookCache.getAllOrgIds();
    }

    /**
     * Builds the close settings once per page and caches them as JSON. Each later call
     * deserializes a new object, so changes a caller makes to the returned object, as executeClose
     * does, are not written back to the cache.
     */
    private ClosePeriodInfo getCloseInfo() {
        String cacheVal = getPageCache().get(CLOSE_INFO_KEY);
        if (StringUtils.isNotBlank(cacheVal)) {
            return SerializationUtils.fromJsonString(cacheVal, ClosePeriodInfo.class);
        }

        ClosePeriodInfo closeInfo = new ClosePeriodInfo();
        closeInfo.setBizapp("cas");
        closeInfo.setTypeFieldName("");
        closeInfo.setFormId("cas_finalcheckout");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(closeInfo.getFormId());
        LocaleString orgDisplayName = dataEntityType.getProperty("org").getDisplayName();
        // The org column label is taken from the checkout entity's org property in the current
        // locale.
        closeInfo.setOrgFieldName(orgDisplayName.getLocaleValue());
        getPageCache().put(CLOSE_INFO_KEY, SerializationUtils.toJsonString(closeInfo));
        return closeInfo;
    }

    /**
     * Reads the close info from the page cache without building it, so getCloseInfo must have run
     * earlier on this page.
     */
    private void getAndCacheBookInfo(List<Long> orgIds) {
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(getPageCache().get(CLOSE_INFO_KEY), ClosePeriodInfo.class);
        QFilter qFilter = QFilter.of("1=1");
        // A null list means no org filter; an empty list still adds an "in" condition on org.
        if (!Objects.isNull(orgIds)) {
            qFilter.and("org", "in", orgIds);
        }
        // Only checkout records whose status is one of these three codes are loaded.
        qFilter.and("checkoutstatus", "in", Arrays.asList("1", "2", "4"));
        DynamicObject[] bookDOs = BusinessDataServiceHelper.load(closeInfo.getFormId(), "id,org,period", qFilter.toArray());
        bookCache = new OrgBookInfo();
        if (bookDOs != null && bookDOs.length > 0) {
            for (DynamicObject bookDO : bookDOs) {
                bookCache.putOrgBook(bookDO.getLong(ORG_ID), bookDO);
            }
        } else if (orgIds != null) {   //如果传入指定组织，但是没有初始化
            for (Long orgId : orgIds) {
                bookCache.putOrgBook(orgId, null);
            }
        }
    }

    /**
     * 监听组织的变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the org multi-select are handled. Clearing the selection does nothing,
        // so bookCache and history keep their previous contents.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel m = getModel();
        if ("periodcloseorg".equals(propertyName)) {
            DynamicObjectCollection coll = (DynamicObjectCollection) m.getValue("periodcloseorg");
            int size = coll.size();
            if (size > 0) {
                List<Long> ids = new ArrayList<>(size);
                for (DynamicObject dynamicObject : coll) {
                    // The long at property index 2 of each selected entry is used as the org id
                    // for the reload.
                    ids.add(dynamicObject.getLong(2));
                }
                getAndCacheBookInfo(ids);
                // bookCache now holds just the chosen orgs, so orgManage saves exactly this
                // selection as history.
                orgManage(Boolean.FALSE);
            }
        }
    }

    /**
     * Runs before itemClick. Export only raises a flag, which processRowData and afterDoOperation
     * use. The three action buttons are cancelled with a tip when the user lacks the matching
     * permission, so itemClick never sees them.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_EXPORT:
                getPageCache().put(EXPORTEXCEL, "true");
                break;
            case BTN_CLOSE_CHECK:
                checkPermission(evt, PERM_CLOSE_CHECK, ResManager.loadKDString("当前用户不存在期末结账结账检查权限。", "CasClosePeriodFormRpt_13", FI_CAS_REPORT, new Object[0]));
                break;
            case BTN_CLOSE:
                checkPermission(evt, PERM_CLOSE, ResManager.loadKDString("当前用户不存在期末结账结账权限。", "CasClosePeriodFormRpt_14", FI_CAS_REPORT, new Object[0]));
                break;
            case BTN_ANTI_CLOSE:
                checkPermission(evt, PERM_ANTI_CLOSE_CHECK, ResManager.loadKDString("当前用户不存在期末结账反结账权限。", "CasClosePeriodFormRpt_15", FI_CAS_REPORT, new Object[0]));
                break;
        }
    }

    /**
     * The app number of the opened form is turned into an app id for the permission check against
     * the cas_closeperiod_new entity.
     */
    private void checkPermission(BeforeItemClickEvent evt, String permItem, String errorMsg) {
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), BizAppServiceHelp.getAppIdByAppNumber(appId),
                "cas_closeperiod_new", permItem);
        if (!hasPerm) {
            getView().showTipNotification(errorMsg);
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Refresh and close are left to the base handling.
        if ("refresh".equals(key) || "close".equals(key)) {
            return;
        }
        ReportList control = this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // Every action other than select all, cancel select, export, view all and show tree needs
        // at least one selected row; with none, a tip is shown and nothing runs.
        if (!BTN_SELECTALL.equals(key) && !BTN_CANCELSELECT.equals(key)
                && !BTN_EXPORT.equals(key) && !VIEWALL.equals(key)
                && !SHOWTREE.equals(key) && rowIdxs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "CasClosePeriodFormRpt_7", FI_CAS_REPORT, new Object[0]));
            return;
        }

        switch (key) {
            case BTN_SELECTALL:
            case BTN_CANCELSELECT:
                // Select all builds the row numbers 1 to rowCount, for example [1, 2, 3] for three
                // rows. Cancel select passes an empty array, which clears the selection.
                int rowCount = control.getReportModel().getRowCount();
                List<Integer> list = new ArrayList<>(rowCount);
                for (int i = 1; i <= rowCount; i++) {
                    list.add(i);
                }
                control.selectRows(BTN_SELECTALL.equals(key) ? list.stream().mapToInt(i -> i).toArray() : new int[0], 0);
                break;

            case BTN_CLOSE: {
                // Each selected row's booktype holds a checkout record id, which is loaded to
                // learn its org and current period. One message entry is built per distinct org
                // name and next period. The LinkedHashSet keeps row order and drops duplicate
                // rows.
                Set<String> orgAndBookType = new LinkedHashSet<>(rowIdxs.length);
                List<String> noPeirodOrgs = new ArrayList<>(rowIdxs.length);

                for (int i = 0; i < rowIdxs.length; i++) {
                    String checkoutId = control.getReportModel().getRowData(rowIdxs[i]).getString("booktype");
                    DynamicObject finalCheckOut = BusinessDataServiceHelper.loadSingle(checkoutId, "cas_finalcheckout");
                    DynamicObject org = finalCheckOut.getDynamicObject("org");
                    DynamicObject currPeriod = finalCheckOut.getDynamicObject("period");
                    //下一个非调整期间
                    DynamicObject nextPeriod = PeriodHelper.getNextPeriodNotAdjustPeriod(currPeriod.getLong("id"));

                    // An org with no next non-adjustment period is listed by name, so its line in
                    // the message asks for period data to be set up instead of naming a target.
                    if (EmptyUtil.isEmpty(nextPeriod)) {
                        noPeirodOrgs.add(org.getString("name"));
                    }

                    // Entries are encoded as "name@#,period" and split again when the message is
                    // built. For example, "OrgA@#,P2" becomes "OrgA will close to P2". An org name
                    // containing "@#," would split incorrectly.
                    orgAndBookType.add(org.getString("name") + "@#," + (EmptyUtil.isEmpty(nextPeriod) ? "1" : nextPeriod.getString("name")));
                }

                String headMsg = ResManager.loadKDString("以下组织将进行结账，请确认是否继续？", "CasClosePeriodFormRpt_8", FI_CAS_REPORT, new Object[0]);
                String msgTemplate = ResManager.loadKDString("%1$s将结账到%2$s；", "CasClosePeriodFormRpt_9", FI_CAS_REPORT, new Object[0]);
                String msgNoPeirod = ResManager.loadKDString("%1$s：请先维护期间基础资料，否则无法进行结账。", "CasClosePeriodFormRpt_16", FI_CAS_REPORT, new Object[0]);

                String confirmMsg = orgAndBookType.stream().map(e ->
                        noPeirodOrgs.contains(e.split("@#,")[0]) ? String.format(msgNoPeirod, e.split("@#,")[0])
                                : String.format(msgTemplate, e.split("@#,")[0], e.split("@#,")[1])).collect(Collectors.joining("\r\n"));
                // The close itself starts only from confirmCallBack, under the BTN_CLOSE callback
                // id.
                this.getView().showConfirm(headMsg, confirmMsg, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(BTN_CLOSE));
                break;
            }
            case BTN_ANTI_CLOSE: {
                // When no selected org needs the bank reconciliation balance handling, the reverse
                // close runs at once with rollback set and no org list.
                ClosePeriodUtils.CheckResult existBalanceAdjust = ClosePeriodUtils.checkBalanceAdjust(this.getView());
                if (!existBalanceAdjust.isExistBalanceAdjust()) {
                    convertClose(true, null);
                    break;
                }
                List<Long> orgIds = existBalanceAdjust.getOrgIds();
                // The affected org ids are stored as JSON so confirmCallBack can read them when
                // the user picks Cancel in the three-way dialog.
                cache.put(this.getView().getPageId() + "closedOrg", SerializationUtils.toJsonString(orgIds));
                String title = ResManager.loadKDString("检测到所选组织开启了“银企对账平衡”检查，反结账至期间存在非暂存状态的余额调节表，为避免余额调节表数据错误，请确认“反结账”是否要更新余额调节表数据。", "CasClosePeriodFormRpt_19", FI_CAS_REPORT, new Object[0]);
                String context = ResManager.loadKDString("1.点击“是”反结账至期间的余额调节表状态会更新为“暂存”状态，重新结账将自动更新余额调节表数据；\r\n" +
                        "2.点击“否”反结账至期间的余额调节表状态不变，重新结账不会更新余额调节表数据；\r\n" +
                        "3.点击“取消”关闭页面并终止反结账操作；\r\n" +
                        "注：以上操作仅对开启“银企对账平衡”检查的组织生效，未开启“银企对账平衡”检查的组织直接执行反结账。", "CasClosePeriodFormRpt_20", FI_CAS_REPORT, new Object[0]);
                this.getView().showConfirm(title, context,
                        MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(BTN_ANTI_CLOSE));
                break;
            }
            case BTN_CLOSE_CHECK:
                // The close check runs only after the user confirms; the prompt states that only
                // the current period is checked.
                this.getView().showConfirm(ResManager.loadKDString("结账检查", "CasClosePeriodFormRpt_10", FI_CAS_REPORT, new Object[0]),
                        ResManager.loadKDString("结账检查只检查当前期间，是否继续？", "CasClosePeriodFormRpt_11", FI_CAS_REPORT, new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_CLOSE_CHECK));
                break;
            // View all sets the distributed viewall key to "true" for this page, which the comment
            // on the cache field describes as the flat layout. Show tree only refreshes;
            // beforeDoOperation has already reset the flags.
            case VIEWALL:
                // 查看所有数据
                cache.put(getView().getPageId() + "viewall", "true");
                getView().refresh();
                break;
            case SHOWTREE:
                // 以树形结构显示
                getView().refresh();
                break;
            default:
        }
    }

    /**
     * <h3>Description:期末结账接口调用完毕后，将提示信息存入缓存中</h3>
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles the return of the job dispatched by executeClose, which uses BTN_CLOSE as its
        // action id.
        Object returnData = e.getReturnData();
        if (BTN_CLOSE.equals(e.getActionId())) {
            // When the return map has a taskinfo entry, the refresh waits for the task to end. A
            // null map, or one without taskinfo, refreshes straight away. A task that has not
            // ended, or blank task info, leaves the list as it is.
            Map<String, Object> result = (Map<String, Object>) returnData;
            //模态框行为
            if (null != result && result.containsKey("taskinfo")) {
                //任务调度窗口
                String taskInfoStr = (String) result.get("taskinfo");

                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {

                        String data = taskInfo.getData();
                        try {
                            // The task's data is JSON whose closeresult entry is stored for this
                            // page before the list reloads. A JSON read failure is only logged,
                            // and then no refresh happens.
                            Map<String, Object> map = (Map) JSONUtils.cast(data, HashMap.class);
                            cache.put(this.getView().getPageId() + "closeresult", map.get("closeresult").toString());
                            //单据任务调度结束后，刷新报表列表
                            refresh();
                        } catch (IOException ioException) {
                            log.error(ioException);
                        }
                    }
                }
            } else {
                //没有任务信息时，直接刷新报表
                refresh();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes results run the close and the close check. The reverse close branch acts on
        // Yes, No and Cancel alike.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BTN_CLOSE.equals(callBackId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // Old results are cleared before the close job starts, so the results shown
                // afterwards come from this run.
                removeCache();
                executeClose();
            }
        } else if (BTN_CLOSE_CHECK.equals(callBackId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                //清理缓存
                removeCache();
                // The selection is read again here, inside the callback, and not carried over from
                // the click that opened the confirm.
                ReportList control = this.getControl("reportlistap");
                int[] rowIdxs = control.getEntryState().getSelectedRows();
                //key:组织_，value:检查结果及不通过时的检查明细
                Map<String, Tuple<Boolean, String>> checkperiod = new HashMap<>(rowIdxs.length);
                //已经校验过的数据，防止重复校验
                List<String> checkedDatas = new ArrayList<>(rowIdxs.length);
                // First pass: collect the distinct checkout ids of the selected rows and load them
                // in a single query into an id-to-row map. Rows with no booktype are skipped.
                Map<Long, DynamicObject> idAndDyMap = new HashMap<>(16);
                Set<Long> checkOutIdSet = new HashSet<>(16);
                //查询所有的finalCheckOut
                for (int idx : rowIdxs) {
                    DynamicObject rowData = control.getReportModel().getRowData(idx);

                    if (rowData != null) {
                        String checkoutId = rowData.getString("booktype");
                        if (EmptyUtil.isNoEmpty(checkoutId)) {
                            checkOutIdSet.add(Long.parseLong(checkoutId));
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(checkOutIdSet)) {
                    DynamicObjectCollection finalCheckOutList = QueryServiceHelper.query("cas_finalcheckout",
                            "id,org,period", new QFilter[]{new QFilter("id", "in", checkOutIdSet)});
                    finalCheckOutList.forEach(dy -> {
                        DynamicObject object = idAndDyMap.put(dy.getLong("id"), dy);
                    });
                }
                // Second pass: check each organization once, whatever number of selected rows
                // belong to it, and build one log entry per check.
                ArrayList<AppLogInfo> appLogInfos = new ArrayList<>();
                for (int index : rowIdxs) {
                    DynamicObject rowData = control.getReportModel().getRowData(index);

                    if (rowData != null) {
                        String checkoutId = rowData.getString("booktype");
                        // A row with a blank booktype looks up id 0, finds nothing and is skipped.
                        DynamicObject finalCheckOut = idAndDyMap.get(EmptyUtil.isNoEmpty(checkoutId) ? Long.parseLong(checkoutId) : 0L);

                        if (finalCheckOut != null) {
                            long org = finalCheckOut.getLong("org");
                            // The key is the org id followed by "_", for example "1001_"; the data
                            // side reads checkperiod using the same key shape.
                            String org2booktype = org + "_";
                            //res true:检查通过，false不通过
                            if (!checkedDatas.contains(org2booktype)) {
                                checkedDatas.add(org2booktype);
                                // A new, empty detail collection is created for each org;
                                // closeCheck fills it with that org's check items and returns
                                // whether all of them passed.
                                DynamicObjectCollection entryentity =
                                        BusinessDataServiceHelper.newDynamicObject(closeStatus).getDynamicObjectCollection("entryentity");
                                boolean result = ClosePeriodUtils.closeCheck(entryentity, org, finalCheckOut.getLong("period"));



                                /*
                                 * 增加日志 结账检查
                                 */
                                MultiLangEnumBridge opNameBridge
                                        = AppLogHelper.buildMultiLangBridge("结账检查", "CasClosePeriodFormRpt_10", FI_CAS_REPORT);

                                MultiLangEnumBridge passDescBridge
                                        = AppLogHelper.buildMultiLangBridge("结账检查通过。", "CasClosePeriodFormRpt_17", FI_CAS_REPORT);
                                MultiLangEnumBridge failDescBridge
                                        = AppLogHelper.buildMultiLangBridge("结账检查不通过。", "CasClosePeriodFormRpt_18", FI_CAS_REPORT);
                                // The log outcome is chosen by the check result: the passed text
                                // when true, the failed text when false.
                                AppLogInfo appLogInfo = AppLogHelper.createAppLog("cas_finalcheckout", org, BTN_CLOSE_CHECK, opNameBridge, result ? passDescBridge : failDescBridge);

                                appLogInfos.add(appLogInfo);
                                // A passed org stores an empty detail string. A failed org stores
                                // its detail rows serialized to Base64, so the report can show why
                                // the check failed.
                                checkperiod.put(org + "_", new Tuple<>(result, result ? "" : SerializationUtils.serializeToBase64(entryentity)));

                            }
                        }
                    }
                }
                // All log entries are written in one batch after the loop.
                LogServiceHelper.addBatchLog(appLogInfos);

                // The whole map is stored under the page's checkperiod key before the refresh, so
                // the reloaded report can show the results.
                cache.put(this.getView().getPageId() + "checkperiod", SerializationUtils.serializeToBase64(checkperiod));
                refresh();
            }
        } else if (BTN_ANTI_CLOSE.equals(callBackId)) {
            // 取消
            if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
                // Cancel still runs a reverse close, without rollback, limited to the org ids
                // stored when the dialog opened.
                String orgIdsStr = cache.get(this.getView().getPageId() + "closedOrg");
                List<Long> orgIds = (List<Long>) SerializationUtils.fromJsonString(orgIdsStr, List.class);
                convertClose(false, orgIds);
                return;
            }
            // 有余额调节表， 点击了【是】
            boolean rollback = false;
            // Yes sets rollback, No leaves it unset; both reverse close every selected org,
            // because no org list is passed.
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                rollback = true;
            }
            convertClose(rollback, null);
        }
    }

    private void executeClose() {
        ReportList control = this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // The selection may have changed while the confirm dialog was open, so it is checked
        // again.
        if (rowIdxs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "CasClosePeriodFormRpt_12", FI_CAS_REPORT, new Object[0]));
            return;
        }

        // Builds "orgId_nextPeriodId" for each selected checkout, for example "1001_2005". "1"
        // stands in for the period when no next non-adjustment period exists. The HashSet drops
        // duplicates but does not keep row order.
        Set<String> orgAndBookType = new HashSet<>(rowIdxs.length);
        for (int i = 0; i < rowIdxs.length; i++) {
            String checkoutId = control.getReportModel().getRowData(rowIdxs[i]).getString("booktype");
            DynamicObject finalCheckOut = BusinessDataServiceHelper.loadSingle(checkoutId, "cas_finalcheckout");
            DynamicObject org = finalCheckOut.getDynamicObject("org");

            //下一个非调整期间
            DynamicObject period = finalCheckOut.getDynamicObject("period");
            DynamicObject nextPeriod = PeriodHelper.getNextPeriodNotAdjustPeriod(period.getLong("id"));

            orgAndBookType.add(org.getLong("id") + "_" + (EmptyUtil.isEmpty(nextPeriod) ? "1" : nextPeriod.getLong("id")));
        }
        // A new copy of the cached settings is filled in for this run only; the page cache is not
        // changed.
        ClosePeriodInfo closeInfo = getCloseInfo();
        closeInfo.setPageId(this.getView().getPageId());
        closeInfo.setPageFormId(this.getView().getEntityId());
        closeInfo.setOrgAndBookType(new ArrayList<>(orgAndBookType));
        closeInfo.setPageId(this.getView().getPageId());
        closeInfo.setRequestId(RequestContext.get().getRequestId());
        // The current request context is serialized to Base64 so the job can rebuild it when it
        // runs.
        closeInfo.setRequestContextStr(SerializationUtils.serializeToBase64(RequestContext.get()));

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("cas");
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("期末结账", "CasClosePeriodFormRpt_2", FI_CAS_REPORT, new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // The job runs in real time under the current user and language, and executes the task
        // class named here.
        jobInfo.setTaskClassname("kd.fi.cas.report.data.ClosePeriodTask");
        Map<String, Object> params = new HashMap<>();
        // If JSON serialization fails, the error is logged and the job is still dispatched,
        // without the closeInfo parameter.
        try {
            params.put(CLOSE_INFO_KEY, JSONUtils.toString(closeInfo));
            params.put("user", RequestContext.get().getCurrUserId());
            params.put("clientType", RequestContext.get().getClient());
            params.put("clientIP", RequestContext.get().getLoginIP());
        } catch (IOException e) {
            log.error(e);
        }
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_CLOSE);
        // JobForm shows the job's progress, and when it closes, closedCallBack receives the result
        // under the BTN_CLOSE action id.
        JobForm.dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * <h3>Description:报表查询之前,设置自定义参数</h3>
     *
     * @param queryParam 查询参数
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Like verifyQuery, adds the page id so the data side can find this page's cached results.
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("pageid", this.getView().getPageId());
    }

    //为状态、检查项、处理列开启过滤
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Column filtering is turned on for the status, check item and dealfail columns only.
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            if ("status".equals(event.getColumnName())
                    || "checkitem".equals(event.getColumnName())
                    || "dealfail".equals(event.getColumnName())) {
                event.setFilter(true);
            }
        }
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        // Tree mode stays on unless the page cache view-all flag is exactly "true". "false", set
        // by show tree, and a missing flag both keep the tree. The tree expands on the checkitem
        // column.
        super.setTreeReportList(event);
        //识别是否选了查看所有
        if (!"true".equals(getPageCache().get(VIEWALL))) {
            // 叶子展开，显示多层树
            event.setTreeReportList(true);
        }
        event.setTreeExpandColId("checkitem");
    }


    /**
     * 前置操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before the view-all and show-tree operations and sets the page flag that
        // verifyQuery, afterQuery and setTreeReportList read.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (key.equals(VIEWALL)) {
            getPageCache().put(VIEWALL, "true");
        } else if (key.equals(SHOWTREE)) {
            // "false" is not empty, so verifyQuery still keeps the old results on this refresh.
            // Removing the distributed viewall key turns off the flat layout.
            getPageCache().put(VIEWALL, "false");
            cache.remove(getView().getPageId() + VIEWALL);
        }
    }

    /**
     * 导出后置操作，清空点击导出标识
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After an export, both export entries are removed, so later queries no longer rewrite row
        // status.
        super.afterDoOperation(args);
        if (args.getOperateKey().equals(EXPORTEXCEL)) {
            getPageCache().remove(EXPORTEXCEL);
            getPageCache().remove(EXPORTEXCEL_DATA);
        }

    }

    /**
     * <h3>Description:用于处理行级数据</h3>
     *
     * @param gridPK
     * @param rowData
     * @param queryParam
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        //获取到导出参数，构建导出数据
        if (getPageCache().get(EXPORTEXCEL) != null) {
            // During export only, each group row records its rowid and status, and each child row
            // whose pid matches takes its parent's status. For example, a group "r1" with status S
            // makes every child with pid "r1" export status S.
            Map<String, String> pidAndStatus = new HashMap<>(16);

            String data = getPageCache().get(EXPORTEXCEL_DATA);
            if (StringUtils.isNotEmpty(data)) {
                // The map is kept in the page cache between calls, so a child row in a later batch
                // still finds a parent seen in an earlier one.
                pidAndStatus = (Map) SerializationUtils.deSerializeFromBase64(data);
            }
            // 如果pid的值在pidAndStatus中，将父级的状态值填充到导出数据中
            for (DynamicObject row : rowData) {
                // This relies on a parent row coming before its children in the row order; a child
                // seen first keeps its own status.
                if (row.getLong("isgroupnode") == 1) {
                    pidAndStatus.put(row.getString("rowid"), row.getString("status"));
                } else {
                    if (pidAndStatus.containsKey(row.getString("pid"))) {
                        row.set("status", pidAndStatus.get(row.getString("pid")));
                    }
                }
            }
            // The map is saved back after every batch, including an empty one.
            getPageCache().put(EXPORTEXCEL_DATA, SerializationUtils.serializeToBase64(pidAndStatus));
        }
    }

    /**
     * <h3>Description:进行将文字过滤</h3>
     *
     * @param packageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn column = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = column.getFieldKey();
        //选中超链接，但是过滤掉无须点击的文字
        if ("dealfail".equals(fieldKey)) {
            Object formatValue = packageDataEvent.getFormatValue();
            // When the dealfail text equals the localized "check passed" string, it gets a nolink
            // prefix, so the cell does not show as a link.
            if (formatValue != null) {
                if (ResManager.loadKDString("检查通过", "ClosePeriodQueryRpt_1", FI_GL_REPORT, new Object[0])
                        .equals(formatValue)) {
                    packageDataEvent.setFormatValue("<nolink>" + formatValue);
                }
            }
        }
    }


    // 获取结账应用编码
    private String getAppId() {
        // The closePeriodApp custom parameter, when not blank, takes priority over the form's app
        // id. If neither is set, the result is an empty string, never null.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String appId = (String) parameter.getCustomParam("closePeriodApp");
        if (StringUtils.isBlank(appId)) {
            appId = parameter.getAppId();
        }
        return appId == null ? "" : appId;
    }

    /**
     * org/book info
     */
    private static class OrgBookInfo {
        /**
         * Maps each org id to its loaded checkout records, or to a list holding null when an org
         * has none. It is transient and rebuilt on each load, so it does not persist between
         * requests.
         */
        private transient Map<Long, List<DynamicObject>> orgBookDOs = new HashMap<>(16);

        /**
         * The first record for an org starts a modifiable list; later ones are appended, so orgs
         * with several checkout records keep all of them.
         */
        public void putOrgBook(long org, DynamicObject book) {
            if (orgBookDOs == null) {
                orgBookDOs = new HashMap<>();
            }
            if (orgBookDOs.get(org) == null) {
                orgBookDOs.put(org, new ArrayList<>(Collections.singletonList(book)));
            } else {
                orgBookDOs.get(org).add(book);
            }
        }

        public List<DynamicObject> getBooks(long org) {
            return orgBookDOs.get(org);
        }

        public List<DynamicObject> getAllBooks() {
            return orgBookDOs.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }

        /**
         * Returns a new list, so callers such as orgManage can remove from it or add to it without
         * changing the map.
         */
        public List<Long> getAllOrgIds() {
            return new ArrayList<>(orgBookDOs.keySet());
        }
    }

    /**
     * 刷新当前报表列表
     */
    private void refresh() {
        // The page id is written back into the cached query parameters before the reload, so the
        // data side can find the results just stored in the distributed cache.
        ReportList reportlistap = (ReportList) this.getView().getControl("reportlistap");
        ReportQueryParam reportQueryParam = reportlistap.getReportCache().getReportQueryParam(getView().getPageId());
        // 多创建一个自定义参数
        reportQueryParam.getCustomParam().put("pageid", this.getView().getPageId());
        reportlistap.getReportCache().setReportQueryParam(getView().getPageId(), reportQueryParam);
        reportlistap.refresh();
    }

    /**
     * Removes the four per-page result keys: close result, check results, view all and the reverse
     * close org list.
     */
    private void removeCache() {
        cache.remove(this.getView().getPageId() + "closeresult");
        cache.remove(this.getView().getPageId() + "checkperiod");
        cache.remove(this.getView().getPageId() + VIEWALL);
        cache.remove(this.getView().getPageId() + "closedOrg");
    }

    /**
     * 反结账调用
     *
     * @param rollback true 需要更新   false 不需要更新
     */
    private void convertClose(boolean rollback, List<Long> doOrgIds) {
        // Old results are cleared before the reverse close; the list is refreshed only when the
        // helper reports success.
        removeCache();
        boolean result = ClosePeriodUtils.doReverseClosing(this.getView(), rollback, doOrgIds);
        if (result) {
            ReportList reportlistap = (ReportList) this.getView().getControl("reportlistap");
            reportlistap.refresh();
        }
    }

}
