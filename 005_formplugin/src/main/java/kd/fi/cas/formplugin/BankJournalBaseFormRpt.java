/*
 * Drives a journal detail report form. It narrows the F7 pickers in the filter panel and keeps the
 * organization, account, currency, period and date filters consistent as the user edits them. It
 * validates the filters before a query and post-processes returned rows, filling voucher numbers
 * and writing changed source bill numbers back to the journal and to check result entries.
 * Subclasses set the report, account and journal entity keys in the protected fields and implement
 * getAcctFilter and getOrgControlName. Deleting journal rows runs from confirmDelete through
 * checkBatchNo, the page cache keys ManualJournalSelectRow, batchNo and sum, and the confirm or
 * close callbacks that delete and refresh the tree.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportTree;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.journalprintall.JournalPrintHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;
import kd.fi.cas.util.ViewUtils;

/**
 * @Description: 日记账明细表基类
 * @FileName: kd.fi.cas.formplugin.BankJournalBaseFormRpt
 */

public abstract class BankJournalBaseFormRpt extends AbstractReportFormPlugin {

    private static Log log = LogFactory.getLog(BankJournalBaseFormRpt.class);
    /**
     * Report entity key used for organization permission lookups in the org F7 filters and in
     * defaultOrg. initF7 captures the value it holds when registerListener runs, so a subclass
     * must set it before then.
     */
    protected String rptEntity;
    /**
     * Account entity key. When it equals bd_accountbanks, propertyChanged reads multi-currency
     * from ismulcurrency, and for other entities from the inverse of isbycurrency. It is also
     * passed to AccountBankHelper when the currency F7 is narrowed.
     */
    protected String acctEntity;
    /**
     * Name of the filter field that holds the selected accounts. propertyChanged matches changed
     * property names against it, orgChange clears it, and defaultOrg hides iscombine only when it
     * equals accountbank.
     */
    protected String acctControlName;
    /**
     * Journal entity key used to open, look up, delete and query journals. When it equals
     * cas_bankjournal, processRowData blanks some batch numbers and delete results use the bank
     * journal caption instead of the cash journal one.
     */
    protected String journalEntity;
    /**
     * Toolbar item keys whose visibility showNewItemBy sets from the selected organizations.
     * queryOrgTypeChg also hides the new and delete items when the query is by open org.
     */
    protected static final String BAR_NEW_MANUAL = "bar_new_manual";
    protected static final String BAR_DEL_MANUAL = "bar_del_manual";
    protected static final String BAR_DOWNLOAD = "download";
    //提交
    protected static final String BAR_SUBMIT_MANUAL = "bar_submit_manual";
    //审核
    protected static final String BAR_AUDIT_MANUAL = "bar_audit_manual";
    //反审核
    protected static final String BAR_UNAUDIT_MANUAL = "bar_unaudit_manual";


    /**
     * Source codes passed with each row's source to StringUtils.equalAllValues in checkBatchNo.
     * When that check fails, deletion stops with a business exception.
     */
    private static final String SOURCE_ONE = "1";
    private static final String SOURCE_THREE = "3";
    private static final String SOURCE_FIVE = "5";


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Registers toolbar click listeners and wires the filter F7 handlers through initF7 with the
     * subclass-supplied keys. A double click on a report row opens the journal behind it in view
     * mode.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick here acts only on botpview; every other registered key is left to
        // super.itemClick and to any subclass override.
        this.addItemClickListeners("toolbarap","bar_new","download");
        //过滤条件F7事件处理
        initF7(rptEntity, acctEntity, acctControlName);

        ReportList rptList = getControl("reportlistap");

        rptList.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                // Only the first selected row is read, even when several rows are selected.
                int[] selectedRows = ((ReportList)evt.getSource()).getEntryState().getSelectedRows();

                DynamicObject row = ((ReportList)evt.getSource()).getReportModel().getRowData(selectedRows[0]);
                // A row whose id reads as 0 opens nothing. Otherwise the journal opens read-only
                // in a new main tab, using journalEntity as the form id.
                if(row.getLong("id")!=0L){
                   long journalId = row.getLong("id");
                    BillShowParameter param = new BillShowParameter();
                    param.setPkId(journalId);
                    param.setStatus(OperationStatus.VIEW);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setFormId(journalEntity);
                    ((ReportList)evt.getSource()).getView().showForm(param);
                }
            }
        });
    }

    /**
     * Handles botpview. It checks the lookup permission for the organization of the selected tree
     * node, then requires exactly one selected report row and opens that journal's linked bills
     * through CasBotpHelper.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("botpview".equalsIgnoreCase(key)) {
            ReportTree reportTree = getControl("reporttreeap");
            TreeView.TreeState treeState = reportTree.getTreeState();
            List<String> selectedNodeId = treeState.getSelectedNodeId();
            // Only the first selected tree node is used. A node without a parent id is taken as
            // the organization itself; otherwise the parent id is used. For example, a child node
            // whose parent id is 100 checks permission on org 100.
            TreeNode treeNode = reportTree.getTreeNode(selectedNodeId.get(0));
            String parentId = treeNode.getParentid();
            long orgId;
            if (EmptyUtil.isEmpty(parentId)) {
                orgId = Long.parseLong(treeNode.getId());
            } else {
                orgId = Long.parseLong(parentId);
            }
            String appId = getView().getFormShowParameter().getAppId();
            // The permission item id is passed as a fixed string. Without that permission, a
            // notice naming the form caption is shown and nothing opens.
            boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, orgId, this.getView().getEntityId(), "4FT8=XP8Q8OF");
            if (!hasPermission) {
                String caption = this.getView().getFormShowParameter().getCaption();
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“联查”权限，请联系管理员。", "JournalBaseFormRpt_19", "fi-cas-formplugin", new Object[0]), caption));
                return;
            }
            ReportList list = getControl("reportlistap");
            int[] selectedRows = list.getEntryState().getSelectedRows();
            // Zero or several selected rows only show a tip, because the lookup needs one journal
            // id.
            if (selectedRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "JournalBaseFormRpt_0", "fi-cas-formplugin", new Object[0]), 3000);
            } else if (selectedRows.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行。", "JournalBaseFormRpt_1", "fi-cas-formplugin", new Object[0]), 3000);
            } else {
                DynamicObject row = list.getReportModel().getRowData(selectedRows[0]);
                CasBotpHelper.showParamter(journalEntity, row.getLong("id"), "lookup", this.getView());


            }
        }
    }

    /**
     * Guards the export, print preview and checkdelauth operations before they run. Setting
     * args.cancel stops the operation. checkdelauth is never cancelled here; it only starts the
     * delete flow through confirmDelete.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All three checks compare the operate key case-insensitively.
        AbstractOperate op = (AbstractOperate) args.getSource();
        if("exportexcel".equalsIgnoreCase(op.getOperateKey()) || "exportallacc".equalsIgnoreCase(op.getOperateKey())){
            ReportList rpt = (ReportList)this.getView().getControl("reportlistap");
            // Both export keys are cancelled when the report grid has no rows.
            if(rpt.getReportModel().getRowCount()<1){
                this.getView().showTipNotification(ResManager.loadKDString("无可导出数据。", "JournalBaseFormRpt_2", "fi-cas-formplugin", new Object[0]),3000);
                args.cancel = true;
            }
        }
        if("printpreview".equalsIgnoreCase(op.getOperateKey())){
            ReportList rpt = (ReportList)this.getView().getControl("reportlistap");
            IReportListModel reportModel = rpt.getReportModel();
            // Without a report model there is nothing to inspect, so print preview proceeds
            // unchanged.
            if(null == reportModel)
                return;
            ReportListModel listModel = (ReportListModel)reportModel;
            DynamicObjectCollection ds = listModel.getRowData(0, rpt.getReportModel().getRowCount());
            // Reads every grid row and keeps the rows whose datatype is the string 3. If at least
            // one exists, printing proceeds without further checks.
            Object[] objs = ds.stream().filter(o -> StringUtils.equals("3", o.getString("datatype"))).toArray();
            if(null == objs || objs.length == 0){
                // With no datatype 3 rows, the isprintnull filter decides. Unchecked cancels with
                // a tip. Checked stores the selected tree node ids as JSON under the page cache
                // key printselnode and lets printing proceed.
                Boolean isPrintNull = (Boolean) this.getModel().getValue("isprintnull");
                if(!isPrintNull){
                    this.getView().showTipNotification(ResManager.loadKDString("暂无可打印的数据。", "JournalBaseFormRpt_13", "fi-cas-formplugin", new Object[0]), 3000);
                    args.cancel = true;
                }else{
                    TreeView tree = this.getControl("reporttreeap");
                    List<String> selectedNodeIds = tree.getTreeState().getSelectedNodeId();
                    this.getPageCache().put("printselnode", SerializationUtils.toJsonString(selectedNodeIds));
                }
            }
        }
        if ("checkdelauth".equalsIgnoreCase(op.getOperateKey())) {
            ReportList reportList = getControl("reportlistap");
            // Checks the selection here first; confirmDelete repeats this check and also skips
            // rows that have no id.
            int[] rowKeys = reportList.getEntryState().getSelectedRows();
            if (rowKeys == null || rowKeys.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "JournalBaseFormRpt_11", "fi-cas-formplugin"));
                return;
            }
            confirmDelete(reportList, rowKeys);

        }
    }

    /**
     * F7事件处理
     *
     * @param rptEntity
     * @param acctEntity
     * @param acctControlName
     */
    private void initF7(String rptEntity, String acctEntity, String acctControlName) {
        // The org F7 is narrowed only when the control has no filter of its own. It offers
        // organizations whose cas_cashmgtinit record has isfinishinit true, passed with the
        // permission item id to the bankroll org filter.
        BasedataEdit orgCtrl = getControl("org");
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (orgCtrl.getQFilter() == null) {
                // 银行初始化完成过的组织
                QFilter[] initQfs = {new QFilter("isfinishinit", QCP.equals, true)};
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", initQfs, null);
                // Uses the app id from the show parameter, or the cas app when none is given, and
                // resolves it through AppMetadataCache to the app's metadata id before passing it
                // on. The same resolution appears in the open-org picker and in defaultOrg.
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                    appId = appInfo.getId();
                } else {
                    AppInfo appInfo = AppMetadataCache.getAppInfo("cas");
                    appId = appInfo.getId();
                }
                F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent, appId, rptEntity, "47150e89000000ac", OrgHelper.getIdList(coll), false);
            }
        });

        // The open-org F7 uses the accounting org filter, with the same app id resolution and no
        // preset org list, again only when the control has no filter of its own.
        BasedataEdit openOrgCtrl = getControl("openorg");
        openOrgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (openOrgCtrl.getQFilter() == null) {
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                    appId = appInfo.getId();
                } else {
                    AppInfo appInfo = AppMetadataCache.getAppInfo("cas");
                    appId = appInfo.getId();
                }
                F7FilterUtil.accountingOrgF7QFilter(beforeF7SelectEvent, appId, rptEntity, "47150e89000000ac", null, false);
            }
        });

        // The account F7 reads the organizations from whichever field getOrgControlName maps the
        // current queryorgtype to.
        BasedataEdit acctCtrl = getControl(acctControlName);
        acctCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String queryOrgType = (String) getModel().getValue("queryorgtype");
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue(getOrgControlName(queryOrgType));
            // With no organization selected, the picker is cancelled with a tip. Otherwise the
            // subclass filters from getAcctFilter are applied through LspWapper.
            if(orgColl!=null && orgColl.size()>0) {

                //银企联账户过滤器
                new LspWapper(beforeF7SelectEvent).setFilters(this.getAcctFilter(getIdList(orgColl)));
            }
            else{
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("组织条件不能为空。", "JournalBaseFormRpt_3", "fi-cas-formplugin", new Object[0]), 3000);
            }
        });

        // The currency F7 is limited to the currencies of the selected accounts, as returned by
        // AccountBankHelper.getCurrencyPks.
        BasedataEdit currencyCtrl = getControl("currency");
        currencyCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection acctColl = (DynamicObjectCollection) getModel().getValue(acctControlName);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 银行账户
            if (acctColl.size() > 0) {
                Set<Long> currencyIdSet = AccountBankHelper.getCurrencyPks(acctEntity, getIdList(acctColl));
                QFilter qFilter = new QFilter("id", QCP.in, currencyIdSet);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });

        // 期间类型F7
        BasedataEdit periodTypeCtrl = getControl("periodtype");
        // Offers only the period types of the orgs in the org field, found with one PeriodHelper
        // lookup per org. The ids go into a set, so two orgs sharing a type yield one id.
        periodTypeCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (orgColl.size() > 0) {
                HashSet<Long> typeIds = new HashSet<>(orgColl.size());
                for (DynamicObject dynamicObject : orgColl) {
                    // Each multi-select entry holds the referenced base data object under
                    // fbasedataid; its primary key is the org id.
                    DynamicObject org = dynamicObject.getDynamicObject("fbasedataid");
                    long orgId = (long) org.getPkValue();
                    long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                    typeIds.add(periodTypeId);
                }
                QFilter qFilter = new QFilter("id", QCP.in, typeIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                // An empty org field sets an id-equals-null filter instead of leaving the list
                // open.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
            }
        });

        // 开始期间F7
        BasedataEdit beginPeriod = getControl("beginperiod");
        // Offers only the non-adjustment periods of the chosen period type. With no period type
        // chosen, it sets an id-equals-null filter.
        beginPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (periodType != null) {
                QFilter qFilter = new QFilter("periodtype", QCP.equals, periodType.getLong("id"));
                qFilter.and("isadjustperiod", QCP.equals, "0");
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
            }
        });

        //结束期间F7
        BasedataEdit endPeriod = getControl("endperiod");
        // Same rule as the begin period picker, so both ends draw from the same period type.
        endPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (periodType != null) {
                QFilter qFilter = new QFilter("periodtype", QCP.equals, periodType.getLong("id"));
                qFilter.and("isadjustperiod", QCP.equals, "0");
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, null));
            }
        });

    }

    /**
     * Sets the initial filter state: date fields, period type and showtype are hidden, datetype is
     * 1 (query by period) and queryorgtype is org. Two custom parameters preset the filters and
     * search at once. Without them, defaultOrg picks one organization.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        ViewUtils.setVisible(this, false, "begindate", "enddate", "periodtype","showtype");
        this.getModel().setValue("datetype", 1);
        this.getModel().setValue("queryorgtype","org");
        FormShowParameter parameter = this.getView().getFormShowParameter();
       // Opened with fromAEF: org, begin period and end period come from custom params, closed
       // items are included, and the search runs at once. These params must hold numeric text, or
       // Long.valueOf throws.
       if(parameter.getCustomParam("fromAEF")!=null){
            Object org = Long.valueOf(parameter.getCustomParam("org").toString());
            Object beginPeriod = Long.valueOf(parameter.getCustomParam("beginperiod").toString());
            Object endPeriod = Long.valueOf(parameter.getCustomParam("endperiod").toString());
            // A multi-select base data field is set with an array of ids, here a one-element
            // array.
            this.getModel().setValue("org", new Object[]{org});
            this.getModel().setValue("datetype",1);
            this.getModel().setValue("beginperiod",  beginPeriod);
            this.getModel().setValue("endperiod",  endPeriod);
            this.getModel().setValue("endperiod",  endPeriod);
            this.getModel().setValue("iscontainclosed", "1");
            ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
            control.search();
            return;
        }
        // setDefaultFilters presets org, the accountbank field, currency and both periods, sets
        // both dates to the current time, and derives the period type from the org before
        // searching.
        if(parameter.getCustomParam("setDefaultFilters")!=null){
            Object org = Long.valueOf(parameter.getCustomParam("org").toString());
            Object accountBank = Long.valueOf(parameter.getCustomParam("accountBank").toString());
            Object currency = Long.valueOf(parameter.getCustomParam("currency").toString());
            Object beginPeriod = Long.valueOf(parameter.getCustomParam("beginperiod").toString());
            Object endPeriod = Long.valueOf(parameter.getCustomParam("endperiod").toString());
            this.getModel().setValue("org", new Object[]{org});
            this.getModel().setValue("accountbank", new Object[]{accountBank});
            this.getModel().setValue("currency", new Object[]{currency});
            this.getModel().setValue("datetype",1);
            this.getModel().setValue("beginperiod",  beginPeriod);
            this.getModel().setValue("endperiod",  endPeriod);
            this.getModel().setValue("begindate",  new Date());
            this.getModel().setValue("enddate",  new Date());
            // The cast to Long holds because org was built with Long.valueOf just above.
            long periodTypeId = PeriodHelper.getPeriodTypeId((Long)org);
            this.getModel().setValue("periodtype", periodTypeId);
            ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
            control.search();
            return;
        }
        // 默认带出 组织只取其中一个
        defaultOrg();
    }

    /**
     * Applies field visibility for the current datetype and queryorgtype before binding. It is
     * skipped when the form is opened with fromAEF, so the preset period filters stay as
     * initDefaultQueryParam left them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if(parameter.getCustomParam("fromAEF")!=null){
            return;
        }
        String dateType = (String)this.getModel().getValue("datetype");
        dateTypeChg(dateType);
        String queryOrgType = (String)this.getModel().getValue("queryorgtype");
        queryOrgTypeChg(queryOrgType);

    }

    /**
     * Keeps dependent filters in step with the field that changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read. A change whose new and old values are the same
        // reference is ignored.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue)
            return;
        if ("datetype".equals(name)) {
            dateTypeChg((String) newValue);
        }
        else if("org".equals(name)) {
            // An org change resets accounts, currency and period settings through orgChange, then
            // updates manual toolbar visibility.
            DynamicObjectCollection orgs = (DynamicObjectCollection) newValue;
            orgChange(orgs);
            showNewItemBy(orgs);
        }
        else if(acctControlName.equals(name)) {
            DynamicObjectCollection accountColl = (DynamicObjectCollection) newValue;
            // 此处只取一个币别带出方便联查单据带出币别设置。
            if (accountColl.size() == 1) {
                DynamicObject account = accountColl.get(0);
                account = account.getDynamicObject("fbasedataid");
                boolean isMulCurrency = false;
                if("bd_accountbanks".equals(acctEntity)) {
                    isMulCurrency = account.getBoolean("ismulcurrency");
                }else {
                    isMulCurrency = !account.getBoolean("isbycurrency");
                }
                // For bd_accountbanks, multi-currency is the ismulcurrency flag; for other account
                // entities it is the inverse of isbycurrency.
                if (!isMulCurrency) {
                    Object[] arrObj = new Object[]{account.getLong("defaultcurrency.id")};
                    getModel().setValue("currency", arrObj);
                } else {
                    getModel().setValue("currency", null);
                }
            } else {
                getModel().setValue("currency", null);
            }
        }
        // 期间类型
        else if ("periodtype".equals(name)) {
            // When the selected orgs have different period types, changing the period type
            // discards the begin and end periods, because the period pickers are filtered by type.
            if ("false".equals(getPageCache().get("isPeriodTypeSame"))) {
                getModel().setValue("beginperiod", null);
                getModel().setValue("endperiod", null);
            }
        }
        else if ("beginperiod".equals(name)) {
            // synPeriod keeps begin no later than end and updates ratedate. The flag tells it
            // which side the user edited.
            this.synPeriod(true);
        }
        else if ("endperiod".equals(name)) {
            this.synPeriod(false);
        }
        // 结束日期
        else if ("enddate".equals(name)) {
            // A non-null end date also becomes ratedate. If the begin date is on or after it, the
            // begin date is moved to the end date; for example, begin day 10 with end set to day 5
            // gives begin day 5.
            if (newValue != null) {
                Date endDate = (Date) newValue;
                getModel().setValue("ratedate", endDate);
                Object beginDateValue = getModel().getValue("begindate");
                if (beginDateValue != null) {
                    Date beginDate = (Date) beginDateValue;
                    if (beginDate.compareTo(endDate) >= 0) {
                        getModel().setValue("begindate", endDate);
                    }
                }
            }
        }
        // 开始日期
        else if ("begindate".equals(name)) {
            // Mirror rule for begindate: a begin date on or after the end date moves the end date
            // to it. ratedate is not touched here.
            if (newValue != null) {
                if (getModel().getValue("enddate") != null) {
                    Date beginDate = (Date) newValue;
                    Date endDate = (Date) getModel().getValue("enddate");
                    if (beginDate.compareTo(endDate) >= 0) {
                        getModel().setValue("enddate", beginDate);
                    }
                }
            }
        }
    }

    /**
     * 选择控制
     *
     * @param dateType
     */
    private void dateTypeChg(String dateType) {
        // Null or blank datetype leaves visibility unchanged. A non-blank value must be numeric,
        // or Integer.parseInt throws.
        if (dateType == null || StringUtils.isBlank(dateType)) {
            return;
        }
        // Value 1 means query by period: date fields are hidden and period fields shown. Period
        // type is shown and cleared only when the cached flag says the orgs disagree on period
        // type. Any other number shows the date fields and hides all period fields.
        if (1 == Integer.parseInt(dateType)) {
            ViewUtils.setVisible(this, false, "begindate", "enddate");
            ViewUtils.setVisible(this, true, "beginperiod", "endperiod");

            // 如果组织对应的期间类型不是同一种时
            if ("false".equals(getPageCache().get("isPeriodTypeSame"))) {
                ViewUtils.setVisible(this, true ,"periodtype");
                getModel().setValue("periodtype", null);
            }
        }
        else {
            ViewUtils.setVisible(this, true, "begindate", "enddate");
            ViewUtils.setVisible(this, false, "beginperiod", "endperiod", "periodtype");
        }
    }

    /**
     * Value org shows org, hides and clears openorg, and enables datetype. Any other value,
     * including null, shows openorg, hides and clears org along with the manual new and delete
     * items, and disables datetype.
     */
    private void queryOrgTypeChg(String queryOrgType){
        if("org".equals(queryOrgType)){
            this.getView().setVisible(true,"org");
            this.getView().setVisible(false,"openorg");
            this.getView().setEnable(true, "datetype");
            this.getModel().setValue("openorg",null);
        }else{
            this.getView().setVisible(false, new String[]{BAR_DEL_MANUAL,BAR_NEW_MANUAL,"org"});
            this.getView().setVisible(true,"openorg");
            this.getView().setEnable(false, "datetype");
            this.getModel().setValue("org",null);
        }
    }

    /**
     * 同步期间
     * @param isBeginPeriod true:开始期间，false:结束期间
     */
    private void synPeriod(boolean isBeginPeriod) {
        // Compares period ids, with a missing period read as 0.
        Long beginperiod = Optional.ofNullable((DynamicObject)getModel().getValue("beginperiod"))
                .map(v->v.getLong("id")).orElse(0L);
        Long endperiod = Optional.ofNullable((DynamicObject)getModel().getValue("endperiod"))
                .map(v->v.getLong("id")).orElse(0L);
        // If only one side is set, it is copied to the other and the method returns without
        // touching ratedate.
        if(beginperiod > 0L && endperiod == 0L) {
            getModel().setValue("endperiod", getModel().getValue("beginperiod"));
            return;
        }
        // 开始期间未录入时，由结束期间带出
        else if(beginperiod == 0L && endperiod > 0L){
            getModel().setValue("beginperiod",getModel().getValue("endperiod"));
            return;
        }
        // A begin id greater than the end id is resolved by moving the side the user did not edit.
        // For example, setting begin to 205 while end is 203 sets end to 205. Order is judged by
        // id alone, here and in verifyQuery.
        if(beginperiod > endperiod){
            // 修改开始期间，不能大于结束期间（修改结束期间）
            if(isBeginPeriod){
                getModel().setValue("endperiod", getModel().getValue("beginperiod"));
            }
            // 修改结束期间，不能小于开始期间（修改开始期间）
            else{
                getModel().setValue("beginperiod", getModel().getValue("endperiod"));
            }
        }
        // 汇率日期与结束期间的结束日期同步
        DynamicObject endPeriodDo = (DynamicObject)getModel().getValue("endperiod");
        if(endPeriodDo != null){
            getModel().setValue("ratedate",endPeriodDo.getDate("enddate"));
        }
    }

    /**
     * 查询前校验
     *
     * @param queryParam 查询参数
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Rejects the query with a tip at the first failed rule: orgs required, datetype nonzero,
        // then periods or dates depending on datetype, then a rate date. A null filter is rejected
        // without a tip.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo != null) {
            String queryOrgType = filterInfo.getString("queryorgtype");
            // The organizations are read from the field that getOrgControlName maps the filter's
            // queryorgtype to, the same field the account F7 reads.
            DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue(getOrgControlName(queryOrgType));
            if (org == null || org.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("组织条件不能为空。", "JournalBaseFormRpt_3", "fi-cas-formplugin", new Object[0]), 3000);
                return false;
            }
            // Datetype 1 validates periods; any other nonzero value validates dates.
            int datetype = filterInfo.getInt("datetype");
            // 查询方式
            if (datetype == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。", "JournalBaseFormRpt_14", "fi-cas-formplugin", new Object[0]), 3000);
                return false;
            }
            // 期间
            if (datetype == 1) {
                // 期间类型
                DynamicObject periodType = filterInfo.getDynamicObject("periodtype");
                // A missing period type is an error only when the orgs disagree on period type.
                // With one shared type, orgChange or defaultOrg fills it in.
                if (periodType == null && "false".equals(getPageCache().get("isPeriodTypeSame"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("因为选中的多个组织期间类型不同，请选择适当的期间类型。", "JournalBaseFormRpt_4", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }
                // 开始期间
                DynamicObject beginPeriod = filterInfo.getDynamicObject("beginperiod");
                if (beginPeriod == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始期间不能为空。", "JournalBaseFormRpt_5", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }
                // 结束期间
                DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
                if (endPeriod == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空。", "JournalBaseFormRpt_6", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }
                // Period order is checked by id, as in synPeriod. Equal ids pass.
                if (endPeriod.getLong("id") < beginPeriod.getLong("id")) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间不能小于开始期间。", "JournalBaseFormRpt_7", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }
            }
            // 日期
            else {
                Date beginDate = filterInfo.getDate("begindate");
                Date endDate = filterInfo.getDate("enddate");
                if (beginDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "JournalBaseFormRpt_8", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }
                if (endDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "JournalBaseFormRpt_9", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }
                // Equal begin and end dates pass; only a begin date after the end date fails.
                if (beginDate.after(endDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期。", "JournalBaseFormRpt_10", "fi-cas-formplugin", new Object[0]), 3000);
                    return false;
                }

            }

            // ratedate is required for both period and date queries. synPeriod and the enddate
            // change normally fill it in.
            Date rateDate = filterInfo.getDate("ratedate");
            if(rateDate==null){
                this.getView().showTipNotification(ResManager.loadKDString("汇率日期不能为空。", "JournalBaseFormRpt_17", "fi-cas-formplugin", new Object[0]), 3000);
                return false;
            }

            return super.verifyQuery(queryParam);
        }
        return false;
    }

    /**
     * Before the query runs, it rewrites date filter values and registers this page's report note
     * cache key, which beforeClosed later clears for export and print.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // Only datetype 2 is handled. The begin and end filter items are replaced with
        // DateUtils.getDataFormat of the model's dates, called with true for the begin and false
        // for the end.
        String dataType = this.getModel().getValue("datetype").toString();
        if ("2".equals(dataType)) {
            FilterInfo filterInfo = queryParam.getFilter();

            // 开始日期
            FilterItemInfo beginItem = filterInfo.getFilterItem("begindate");
            Date beginDate = (Date) this.getModel().getValue("begindate");
            beginItem.setValue(DateUtils.getDataFormat(beginDate, true));

            // 结束日期
            FilterItemInfo endItem = filterInfo.getFilterItem("enddate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            endItem.setValue(DateUtils.getDataFormat(endDate, false));
        }

        // 报表附加说明
        JournalPrintHelper.setLeftNoteCacheKey(getView().getPageId(), queryParam);
    }


    /**
     * Adjusts rows for display and fills voucher numbers for detail rows (datatype 3). When a
     * source 4 journal's source bill number differs from its voucher number, the journal is saved
     * with the new number and the matching check result entry is updated by batch SQL.
     */
    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridId, rowData, queryParam);
        if(rowData.size()>0) {
            //日记账明细行的凭证号赋值
            List<DynamicObject> journalData = new ArrayList<>();
            // radiogroup 1 shows actualbalance as an absolute value. radiogroup 2 rewrites
            // direction 2 to 1 on any row.
            String radioGroup = (String) queryParam.getFilter().getFilterItem("radiogroup").getValue();
            for (int i = 0; i < rowData.size(); i++) {
                DynamicObject row = rowData.get(i);
                // For bank journals, rows with source 1 or 3 show an empty batch number, and a
                // sourcebillid of 0 is shown as empty text.
                if ("cas_bankjournal".equals(journalEntity)) {
                    // 来源为1或3的日记账不展示批次号
                    if(row.getInt("source")==1 || row.getInt("source")==3) {
                        row.set("batchno", "");
                    }
                    if(row.getLong("sourcebillid") == 0L) {
                        row.set("sourcebillid", "");
                    }
                }
                //对direction赋值
                if (row.getInt("datatype") == 3) {
                    // Direction comes from the sign of actualbalance: positive 1, negative 2, zero
                    // 3. Only datatype 3 rows are collected for the voucher lookup.
                    if (row.getBigDecimal("actualbalance").compareTo(BigDecimal.ZERO) > 0) {
                        row.set("direction", "1");
                    } else if (row.getBigDecimal("actualbalance").compareTo(BigDecimal.ZERO) < 0) {
                        row.set("direction", "2");
                    } else {
                        row.set("direction", "3");
                    }
                    journalData.add(row);
                }
                // Direction is set before this abs step, so with radiogroup 1 a balance of -50
                // shows 50 with direction 2.
                if("1".equals(radioGroup)) {
                    row.set("actualbalance", row.getBigDecimal("actualbalance").abs());
                }
                if("2".equals(radioGroup) && "2".equals(row.get("direction"))) {
                    row.set("direction","1");
                }
            }

            //查询凭证号
            VoucherBookService voucherBookService = new VoucherBookService();
            // Voucher numbers are looked up for the collected detail rows, and the loop below
            // reads the map with those same row objects.
            Map<DynamicObject, SourceNumber> voucherNumbers = voucherBookService.getSourceNumbers(journalData, this.journalEntity);
            // Loads id and sourcebillnumber from cas_bankjournal for the displayed detail ids
            // whose source is 4. Only these journals are candidates for write-back.
            Long[] journalIds = journalData.parallelStream().map(j -> j.getLong("id")).toArray(Long[]::new);
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", journalIds),
                    new QFilter("source", "=", "4")};
            DynamicObject[] journalDbList = BusinessDataServiceHelper.load("cas_bankjournal","id,sourcebillnumber",qFilters);
            Map<Long, DynamicObject> journalDbMap = Arrays.stream(journalDbList).collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));

            // Finds check result entries sourced from vouchers that point at these journals in
            // cas_bankjournal. When several entries point at one journal, the first one returned
            // is kept.
            QFilter[] filters = new QFilter[]{new QFilter("entry.bizobjectid", "in", journalIds),
            new QFilter("entry.bizobject", "=", "cas_bankjournal"),
            new QFilter("entry.source", "=", CheckedResultSourceEnum.VOUCHER_ACCOUNT.getValue())};
            DynamicObjectCollection checkResults = QueryServiceHelper.query("cas_checkedresult", "id, entry,entry.id, entry.bizobject, entry.bizobjectid, entry.sourcebillnumber", filters);
            Map<Long, DynamicObject> checkResultMap = checkResults.stream().collect(Collectors.toMap(d -> d.getLong("entry.bizobjectid"), Function.identity(), (o1, o2)-> o1));

            List<DynamicObject> updateList = new ArrayList<>();

            // Each element holds the parameters for one row of the batch SQL: the new number with
            // the JDBC NVARCHAR type code and the entry id with the JDBC BIGINT code.
            List<Object[]> updateCheckResult = new ArrayList<>(10);
            Set<Long> dbPks = journalDbMap.keySet();
            for (DynamicObject journal : journalData) {
                SourceNumber voucherNumber = voucherNumbers.get(journal);
                String voucherNo;
                if (voucherNumber != null) {
                    voucherNo = voucherNumber.getVoucherNo();
                    journal.set("voucherno",voucherNo);
                    journal.set("billno",voucherNo);
                    Long jId = journal.getLong("id");
                    String srcBillNumber = journal.getString("sourcebillnumber");
                    // Write-back happens only for a journal loaded above whose displayed source
                    // bill number differs from the voucher number. The display row, the loaded
                    // journal and its check result entry all receive the voucher number.
                    if(dbPks.size()>0 && dbPks.contains(jId) && journalDbMap.get(jId) != null) {
                        DynamicObject updateJournal = journalDbMap.get(jId);
                        // 来源单据编号与凭证号不一致时，同步回写日记账
                        if (!Objects.equals(srcBillNumber, voucherNo)) {
                            journal.set("sourcebillnumber", voucherNo);
                            updateJournal.set("sourcebillnumber", voucherNo);
                            updateList.add(updateJournal);

                            // 同步更新勾对结果分录的来源单据编号
                            DynamicObject checkResult = checkResultMap.get(jId);
                            if (checkResult != null) {
                                SqlParameter[] entryParams = new SqlParameter[]{new SqlParameter(":fsourcebillnumber", -9, voucherNo),
                                        new SqlParameter(":fentryid", -5, checkResult.getLong("entry.id"))};
                                updateCheckResult.add(entryParams);
                            }
                        }
                    }
                }
            }
            // The journal save runs inside a transaction opened by TX.requiresNew around it.
            if (updateList.size() > 0) {
                // 独立事务
                try(TXHandle tx = TX.requiresNew()){
                    //回写日记账数据
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            }
            // Check result entries are updated by batch SQL on the cas route, after the journal
            // save and outside its transaction block.
            if (updateCheckResult.size() > 0) {
                String sql = "update t_cas_checkedresultentry set fsourcebillnumber=? where fentryid=?";
                DB.executeBatch(DBRouteConst.cas, sql, updateCheckResult);
            }
        }
    }

    /**
     * 获取账户控件过滤继承类实现
     * @param orgIds
     */
    abstract protected QFilter[] getAcctFilter(List<Long> orgIds);

    /**
     * Returns the iscontainclosed filter flag, which is passed to the manual journal form. The
     * field must hold a value, because the Boolean is unboxed.
     */
    protected boolean containsClosed(){
        return  (Boolean) this.getModel().getValue("iscontainclosed");
    }

    /**
     * Clears accounts and currency, then compares period types across the chosen orgs, stopping at
     * the first mismatch. A shared type hides periodtype, caches isPeriodTypeSame as true and sets
     * that type. A mismatch caches false and, in period mode, shows and clears periodtype. No orgs
     * clears the period fields and hides periodtype.
     */
    protected void orgChange(DynamicObjectCollection orgs) {
        this.getModel().setValue(acctControlName, null);
        this.getModel().setValue("currency", null);
        boolean isPeriodTypeSame = true;
        long orgId = 0L;
        long periodTypeId;
        if (orgs != null && orgs.size() > 0) {
            long tempTypeId = 0L;
            for (int i = 0; i < orgs.size(); i++) {
                orgId = (long) orgs.get(i).getDynamicObject("fbasedataid").getPkValue();
                periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                if (i == 0) {
                    tempTypeId = periodTypeId;
                } else if (tempTypeId != periodTypeId) {
                    isPeriodTypeSame = false;
                    break;
                }
            }
            // A single org also presets both periods and both dates from the current period in its
            // cash init record, when that record and period exist.
            if (orgs.size() == 1) {
                DynamicObject initObj = PeriodHelper.getCasInitInfo((long) orgs.get(0).getDynamicObject("fbasedataid").getPkValue());
                if (initObj != null) {
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        getModel().setValue("beginperiod", currentPeriod.getPkValue());
                        getModel().setValue("endperiod", currentPeriod.getPkValue());
                        getModel().setValue("begindate", currentPeriod.getDate("begindate"));
                        getModel().setValue("enddate", currentPeriod.getDate("enddate"));
                    }
                }
            }
            if (isPeriodTypeSame) {
                ViewUtils.setVisible(this, false ,"periodtype");
                getPageCache().put("isPeriodTypeSame", "true");
                // orgId is the last org visited. When the flag is true, every org shares one
                // period type, so that org yields the shared type.
                getModel().setValue("periodtype", PeriodHelper.getPeriodTypeId(orgId));
            } else {
                String dataType =this.getModel().getValue("datetype").toString();
                getPageCache().put("isPeriodTypeSame", "false");
                if ("1".equals(dataType)) {
                    ViewUtils.setVisible(this, true ,"periodtype");
                    getModel().setValue("periodtype", null);
                }

            }
        } else {
            ViewUtils.setVisible(this, false ,"periodtype");
            getModel().setValue("endperiod", null);
            getModel().setValue("beginperiod", null);
            getModel().setValue("periodtype", null);
        }

    }

    /**
     * Reads the base data id behind each multi-select entry's fbasedataid; every entry must carry
     * that object.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }
    /**
     * Opens the given manual journal form in add mode in a new tab, passing the selected org ids
     * and the include-closed flag.
     */
    protected void openManualJournalNewViewBy(String formId) {

        DynamicObjectCollection orgs = getOrgs();
        List<Long> orgList = new ArrayList<>(orgs.size());
        orgs.forEach(org -> {
            // Each org is read from the entry's property at index 1, not by property name.
            DynamicObject currOrg = (DynamicObject)org.get(1);
            orgList.add(currOrg.getLong("id"));
        });
        //限制组织一个新增页面
        if(!nonManualModeOrg(orgList)){
            this.getView().showTipNotification(ResManager.loadKDString("每次仅支持针对一个组织发起新增，请修改使用组织所选数据。", "JournalBaseFormRpt_15", "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setCustomParam("filtersCacheOrgsKey", orgList);
        billShowParameter.setCustomParam("filtersCacheCONTAINKey", this.containsClosed());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Counts orgs whose parameters enable manual journals, voucher mixed bookkeeping or trade
     * mixed manual journals. Returns true only when exactly one qualifies; for example, orgs 1 and
     * 2 pass if only 1 is manual, and fail if both are. Null entries are skipped. Null or empty
     * input returns false.
     */
    private Boolean nonManualModeOrg(List<Long> orgs) {
        if(orgs!=null && !orgs.isEmpty()){
            List<Long> manualOrMixBookOrgId = new ArrayList<>();

            Iterator<Long> it = orgs.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                if (object == null) {
                    continue;
                }
                Long orgId =Long.valueOf(object.toString());
                if(!SystemParameterHelper.isManualJournal(orgId)
                        && !SystemParameterHelper.isVoucherMixBookJournal(orgId)
                        && !SystemParameterHelper.isTradeMixHandJournal(orgId)){
                    continue;
                }
                manualOrMixBookOrgId.add(orgId);
            }
            return manualOrMixBookOrgId.size()==1;
        }
        return false;
    }

    /**
     * After Yes on confirm_del, deletes the ids that confirmDelete cached under
     * ManualJournalSelectRow. A No answer, another callback id or an empty cache does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if("confirm_del".equals(callBackId)&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            String cacheStr = this.getPageCache().get("ManualJournalSelectRow");
            if(CasHelper.isEmpty(cacheStr)){
                return;
            }
            List<Long> listIds = (List<Long>) SerializationUtils.fromJsonString(cacheStr, List.class);
            if(listIds == null || listIds.size()==0){
                return;
            }
            // 删除前先加载日记账数据
            DynamicObject[] journalEntityArr =
                    BusinessDataServiceHelper.load(listIds.toArray(), EntityMetadataCache.getDataEntityType(journalEntity));

            OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", this.journalEntity,
                    listIds.toArray(new Long[0]), OperateOption.create());
            // On full success, balances are removed for the journals listed in the success pk ids,
            // the report refreshes and a success notice shows. Otherwise the report refreshes only
            // if something was deleted, and the results are shown under the bank or cash journal
            // caption.
            if (del.isSuccess()) {
                List<Object> successPkIds = del.getSuccessPkIds();
                DynamicObject[] journalEntityArrNew =
                        Stream.of(journalEntityArr)
                                .filter(v -> successPkIds.contains(v.getPkValue()))
                                .toArray(DynamicObject[]::new);

                //删除成功的日记账同步删除余额数据
                CasBankJournalHelper.deleteBalance(journalEntityArrNew);
                refreshReport();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin", new Object[0]));
            } else {
                List<Object> successPkIds = del.getSuccessPkIds();
                if (successPkIds != null && successPkIds.size() > 0) {
                    refreshReport();
                }
                CasHelper.showOperationResultMulti(del, "cas_bankjournal".equals(this.journalEntity) ? ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin", new Object[0]), this.getView());
            }

        }
    }

    /**
     * Reloads the report by clicking the first selected tree node again, so a node must be
     * selected.
     */
    private void refreshReport(){
        TreeView tree = getControl("reporttreeap");
        List<String> selectedNodeIds = tree.getTreeState().getSelectedNodeId();
        tree.treeNodeClick("", selectedNodeIds.get(0));
    }

    /**
     * Collects the ids of selected rows that have one and caches them as JSON under
     * ManualJournalSelectRow, after clearing any earlier value. The confirm or dialog that follows
     * reads this cache.
     */
    protected void confirmDelete(ReportList reportList, int[] rowKeys) {
        getPageCache().remove("ManualJournalSelectRow");
        if (rowKeys == null || rowKeys.length < 1) {
            return;
        }
        List<Long> listIds = new ArrayList<>(rowKeys.length);
        for (int rowKey : rowKeys) {
            DynamicObject row = reportList.getReportModel().getRowData(rowKey);
            if (row == null || (CasHelper.isEmpty(row.get("id")))) {
                continue;
            }
            listIds.add(row.getLong("id"));
        }
        if(listIds.size()==0){
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "JournalBaseFormRpt_11", "fi-cas-formplugin"));
            return;
        }
        if(!listIds.isEmpty()) {
            getPageCache().put("ManualJournalSelectRow",SerializationUtils.toJsonString(listIds));
        }
        // checkBatchNo returns true when the selected rows' batches hold no more journals than
        // were selected, and a plain Yes/No confirm follows. Otherwise the cas_manualjouranl_del
        // dialog opens with the batch total from the sum cache, and closedCallBack acts on the
        // user's choice.
        if(checkBatchNo(listIds)) {
            getView().showConfirm(ResManager.loadKDString("确定要删除吗？", "JournalBaseFormRpt_12", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_del", this));
        }else{
            FormShowParameter showPara = new FormShowParameter();
            showPara.setFormId("cas_manualjouranl_del");
            showPara.setCustomParam("sum", getPageCache().get("sum"));
            showPara.getOpenStyle().setShowType(ShowType.Modal);
            showPara.setCloseCallBack(new CloseCallBack(this, "cas_manualjouranl_del"));
            getView().showForm(showPara);
        }
    }

    /**
     * The delete dialog's return value is passed as text to deleteByReturn. Closing the batch list
     * opened by deleteToList refreshes the report.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if("cas_manualjouranl_del".equals(actionId)){
            Object returnData = event.getReturnData();
            if(returnData!=null){
                String ret = String.valueOf(returnData);
                deleteByReturn(ret);
            }
        }else if("del_batchNo".equals(actionId)){
            refreshReport();
        }
    }

    /**
     * Choice 1 deletes only the selected rows, 2 deletes every journal in their batches, and 3
     * opens those journals in a list. Empty or other values do nothing.
     */
    public void deleteByReturn(String selectType){
        if(CasHelper.isEmpty(selectType)){
            return;
        }
        switch (selectType){
            case "1":
                deleteSelectRows();
                break;
            case "2":
                deleteByBatchNo();
                break;
            case "3":
                deleteToList();
                break;
        }
    }

    /**
     * Opens the journal list in a new tab, filtered to the batch numbers cached by checkBatchNo,
     * with custom params delete true and isshowtoolbarap no. Closing it calls back with
     * del_batchNo.
     */
    public void deleteToList() {
        String cacheStr = this.getPageCache().get("batchNo");
        if(CasHelper.isEmpty(cacheStr)){
            return;
        }
        Set<String> batchNos = (Set<String>) SerializationUtils.fromJsonString(cacheStr, Set.class);
        if(batchNos!=null && batchNos.size()>0) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(this.journalEntity);
            showParameter.setCustomParam("batchNos", "batchNos");
            List<QFilter> filters = new ArrayList<>(1);
            QFilter filter = new QFilter("batchno", QCP.in, batchNos);
            filters.add(filter);
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCustomParam("delete", true);
            showParameter.setCustomParam("isshowtoolbarap","no");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "del_batchNo"));
            this.getView().showForm(showParameter);
        }
    }
    /**
     * Loads every journal id in the cached batches and deletes them with the same success and
     * failure handling as deleteSelectRows. For example, selecting 2 of a batch's 5 journals
     * deletes all 5.
     */
    public void deleteByBatchNo() {
        String cacheStr = this.getPageCache().get("batchNo");
        if(CasHelper.isEmpty(cacheStr)){
            return;
        }
        Set<String> batchNos = (Set<String>) SerializationUtils.fromJsonString(cacheStr, Set.class);
        if(batchNos!=null && batchNos.size()>0) {
            DynamicObject[] journals = BusinessDataServiceHelper.load(this.journalEntity, "id",
                    new QFilter[]{new QFilter("batchno", QCP.in, batchNos)});
            if (journals != null && journals.length > 0) {
                List<Long> idList = CasHelper.getIdList(journals);
                DynamicObject[] journalEntityArr =
                        BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(journalEntity));
                OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", this.journalEntity,
                        idList.toArray(new Long[0]), OperateOption.create());
                if (del.isSuccess()) {
                    List<Object> successPkIds = del.getSuccessPkIds();
                    //删除成功的日记账同步删除余额数据
                    CasBankJournalHelper.deleteBalance(Stream.of(journalEntityArr)
                            .filter(v -> successPkIds.contains(v.getPkValue()))
                            .toArray(DynamicObject[]::new));
                    refreshReport();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin", new Object[0]));
                } else {
                    List<Object> successPkIds = del.getSuccessPkIds();
                    if (successPkIds != null && successPkIds.size() > 0) {
                        refreshReport();
                    }
                    CasHelper.showOperationResultMulti(del, "cas_bankjournal".equals(this.journalEntity) ? ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin", new Object[0]), this.getView());
                }
            }
        }
    }

    /**
     * Deletes only the cached selected ids and removes balances for the journals the delete
     * reported as successful. On partial failure, it refreshes only if something was deleted and
     * shows the errors.
     */
    public void deleteSelectRows() {
        String cacheStr = this.getPageCache().get("ManualJournalSelectRow");
        if(CasHelper.isEmpty(cacheStr)){
            return;
        }
        List<Long> listIds = (List<Long>) SerializationUtils.fromJsonString(cacheStr, List.class);
        if(listIds!=null && listIds.size()>0) {
            DynamicObject[] journalEntityArr =
                    BusinessDataServiceHelper.load(listIds.toArray(), EntityMetadataCache.getDataEntityType(journalEntity));
            OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", this.journalEntity,
                    listIds.toArray(new Long[0]), OperateOption.create());
            if (del.isSuccess()) {
                List<Object> successPkIds = del.getSuccessPkIds();
                //删除成功的日记账同步删除余额数据
                CasBankJournalHelper.deleteBalance(Stream.of(journalEntityArr)
                        .filter(v -> successPkIds.contains(v.getPkValue()))
                        .toArray(DynamicObject[]::new));
                refreshReport();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin", new Object[0]));
            } else {
                List<Object> successPkIds = del.getSuccessPkIds();
                if (successPkIds != null && successPkIds.size() > 0) {
                    refreshReport();
                }
                CasHelper.showOperationResultMulti(del, "cas_bankjournal".equals(this.journalEntity) ? ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin", new Object[0]), this.getView());
            }
        }
    }

    /**
     * Resets sum to 0 and batchNo to empty, then loads the selected journals. A journal whose
     * source fails the accepted-source check throws KDBizException, which stops the whole delete
     * flow before batchNo is cached.
     */
    public boolean checkBatchNo(List<Long> listIds) {
        this.getPageCache().put("sum","0");
        this.getPageCache().put("batchNo","");
        Boolean check =true;
        if(listIds!=null && listIds.size()>0) {
            HashSet<String> batchNos = new HashSet<>(listIds.size());
            DynamicObject[] dbRows = BusinessDataServiceHelper.load(this.journalEntity, "id,batchno,source",
                    new QFilter[]{new QFilter("id", QCP.in, listIds)});
            if (dbRows != null && dbRows.length > 0) {
                for (DynamicObject row : dbRows) {
                    if (!kd.fi.cas.util.StringUtils.equalAllValues(row.getString("source"), new String[]{SOURCE_ONE, SOURCE_THREE, SOURCE_FIVE})) {
                        throw new KDBizException(ResManager.loadKDString("只能删除手工录入/标准导入/交易明细生成的日记账数据。", "JournalBaseFormRpt_24", "fi-cas-formplugin",
                                new Object[0]));
                    }
                    String batchno = row.getString("batchno");
                    batchNos.add(batchno);
                }

                // Counts all journals in the collected batches. If that exceeds the selected
                // count, sum stores the total and the method returns false; for example, 2
                // selected rows from one batch of 5 give sum 5 and false.
                DynamicObjectCollection rows = QueryServiceHelper.query(this.journalEntity,"id,batchno", new QFilter[]{new QFilter("batchno",QCP.in,batchNos)});
                if(rows!=null && rows.size()>listIds.size()){
                    check = false;
                    getPageCache().put("sum", String.valueOf(rows.size()));
                }
            }
            // The batch set is cached as JSON for deleteByBatchNo and deleteToList.
            this.getPageCache().put("batchNo", SerializationUtils.toJsonString(batchNos));
        }
        return check;
    }

    /**
     * With no org collection, the download, new and delete manual items are hidden. Otherwise new
     * and delete follow ManualJournalHelper.isManualJournalMode, and download follows
     * isTradeManualJournalMode.
     */
    protected void showNewItemBy(DynamicObjectCollection orgs){
        if(orgs==null){
            this.getView().setVisible(false, new String[]{BAR_DOWNLOAD,BAR_DEL_MANUAL,BAR_NEW_MANUAL});
            return;
        }
        boolean isManual = ManualJournalHelper.isManualJournalMode(orgs);
        this.getView().setVisible(isManual, new String[]{BAR_DEL_MANUAL,BAR_NEW_MANUAL});

        Boolean isTradeManual  = ManualJournalHelper.isTradeManualJournalMode( orgs,this.getView());
        this.getView().setVisible(isTradeManual,new String[]{BAR_DOWNLOAD});
    }

    private List<Long> getOrgValue(){
        String orgField = "org";
        String orgType = (String)getModel().getValue("queryorgtype");
        if("openorg".equalsIgnoreCase(orgType)){
            orgField = "openorg";
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(orgField);
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Returns the org field only when it holds a collection, and null otherwise; showNewItemBy
     * treats null as hiding all manual items.
     */
    protected DynamicObjectCollection getOrgs(){
        Object orgObjects = this.getModel().getValue("org");
        if(orgObjects instanceof DynamicObjectCollection){
            return (DynamicObjectCollection)orgObjects;
        }
        return null;
    }

    /**
     * Aligns the manual toolbar items with the org field once data is bound, including orgs preset
     * before binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection orgs = getOrgs();
        showNewItemBy(orgs);
    }

    /**
     * Maps queryorgtype to the name of the filter field that holds the organizations. The account
     * F7 and verifyQuery both read orgs through it.
     */
    abstract protected String getOrgControlName(String queryOrgType);

    /**
     * Presets one organization, taken from the org ids OrgHelper.getAuthBankOrgIds returns for the
     * current user, app and permission item, limited to orgs whose cash initialization is finished
     * and ordered by org.
     */
    protected void defaultOrg(){
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            appId = appInfo.getId();
        } else {
            AppInfo appInfo = AppMetadataCache.getAppInfo("cas");
            appId = appInfo.getId();
        }
        // 当前人权限的可用的账户的组织权限
        Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, this.rptEntity, "47150e89000000ac");
        if (orgList.size() > 0) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id",
                    new QFilter[]{new QFilter("org", QCP.in, orgList), new QFilter("isfinishinit", QCP.equals, Boolean.TRUE)},"org");
            if (coll.size() > 0) {
                // 优先默认带出当前登录组织，否则取查询结果的首个组织
                long currentOrgId= RequestContext.get().getOrgId();
                // The current login org wins when it is among the results; otherwise the first
                // result is used.
                long orgId = coll.get(0).getLong("id");
                for (DynamicObject org : coll) {
                    if( currentOrgId == org.getLong("id")) {
                        orgId = currentOrgId;
                    }
                }
                // A multi-select base data field is set with an array of ids, here one id.
                Object[] arrObj = new Object[]{orgId};
                this.getModel().setValue("org", arrObj );
                // The org's current cash period fills both periods and both dates, and its period
                // type is set, so the filters start valid for a period query.
                DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                if (initObj != null) {
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        this.getModel().setValue("beginperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("endperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("begindate", currentPeriod.getDate("begindate"));
                        this.getModel().setValue("enddate",  currentPeriod.getDate("enddate"));
                    }
                }
                long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                this.getModel().setValue("periodtype", periodTypeId);
                // iscombine is hidden only when the account control name is accountbank.
                if ("accountbank".equals(acctControlName)) {
                    ViewUtils.setVisible(this, false, "iscombine");
                }
            }
            // The flag becomes true whenever any authorized org exists, even if none has finished
            // initialization and no org was set.
            getPageCache().put("isPeriodTypeSame", "true");
        }
    }

    /**
     * Clears this page's export and print note caches, which beforeQuery registered.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 清空报表附加说明文本
        JournalPrintHelper.clearLeftNoteCache(getView().getPageId(),"export");
        JournalPrintHelper.clearLeftNoteCache(getView().getPageId(),"print");
    }

}
