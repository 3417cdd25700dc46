/*
 * Drives a journal report's filter panel and result grid: it narrows each filter lookup by the
 * values already chosen, fills default filters on open, keeps dependent filter fields in step as
 * the user edits, checks a query before it runs, and reworks each result row before display.
 * Subclasses supply the four entity and control names and the account lookup filter, and these
 * must be set before registerListener runs, because the lookup listeners read them then. Row
 * double-click opens the journal, the lookup toolbar item traces related documents, and
 * print/export operations are blocked when there is nothing to output. Deleting journal rows runs
 * through a confirm box or a batch dialog. The page cache carries state between these events under
 * the keys "isPeriodTypeSame", "ManualJournalSelectRow", "batchNo", "sum" and "printselnode".
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.formplugin.journalprintall.JournalPrintHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;
import kd.fi.cas.util.ViewUtils;

public abstract class JournalBaseFormRpt extends AbstractReportFormPlugin {
    /**
     * Report entity id, passed with a permission item id to the org helpers that build the org
     * lookup filter and the default org list.
     */
    protected String rptEntity;
    /**
     * Account entity id; "bd_accountbanks" makes the account change handler read the
     * "ismulcurrency" flag, and it is also used to look up the currencies of the chosen accounts.
     */
    protected String acctEntity;
    /**
     * Key of the multi-select account filter field; used for its lookup listener, cleared on org
     * change, and the value "accountbank" hides the "iscombine" option in the defaults.
     */
    protected String acctControlName;
    /**
     * Journal bill form id: opened on row double-click, the target of the lookup trace, the batch
     * queries and the delete operations; "cas_bankjournal" also switches on the row clean-up in
     * processRowData and picks the result label.
     */
    protected String journalEntity;

    /**
     * Toolbar item keys; the new and delete keys are shown or hidden by showNewItemBy according to
     * the selected orgs.
     */
    protected static final String BAR_NEW_MANUAL = "bar_new_manual";
    protected static final String BAR_DEL_MANUAL = "bar_del_manual";
    protected static final String BAR_SUBMIT_MANUAL = "bar_submit_manual";
    protected static final String BAR_AUDIT_MANUAL = "bar_audit_manual";
    protected static final String BAR_UNAUDIT_MANUAL = "bar_unaudit_manual";
    /**
     * Source codes that checkBatchNo allows for deletion; the error it raises names manual entry,
     * standard import and transaction-detail generation.
     */
    private static final String SOURCE_ONE = "1";

    private static final String SOURCE_THREE = "3";

    private static final String SOURCE_FIVE = "5";

    public void initialize() {
        super.initialize();
    }

    /**
     * Wires the toolbar click listener and all filter lookups, then adds a double-click handler
     * that opens the clicked journal in view mode in a new main tab. The lookups close over the
     * subclass fields, so those fields must hold their values by this point.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap", "bar_new"});
        initF7(rptEntity, acctEntity, acctControlName);
        ReportList rptList = (ReportList) this.getView().getControl("reportlistap");
        rptList.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                // Only the first selected row is used, so a double-click is taken to leave at
                // least one row selected.
                int[] selectedRows = ((ReportList) evt.getSource()).getEntryState().getSelectedRows();
                DynamicObject row = ((ReportList) evt.getSource()).getReportModel().getRowData(selectedRows[0]);
                // Rows whose id is 0 open nothing, since there is no journal behind that id to
                // show.
                if (row.getLong("id") != 0L) {
                    long journalId = row.getLong("id");
                    BillShowParameter param = new BillShowParameter();
                    param.setPkId(journalId);
                    param.setStatus(OperationStatus.VIEW);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setFormId(JournalBaseFormRpt.this.journalEntity);
                    ((ReportList) evt.getSource()).getView().showForm(param);
                }
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Lookup trace: find the org of the selected tree node, check the user's permission for
        // that org, then require exactly one selected grid row.
        if ("botpview".equalsIgnoreCase(key)) {
            ReportTree reportTree = (ReportTree) getControl("reporttreeap");
            TreeView.TreeState treeState = reportTree.getTreeState();
            List<String> selectedNodeId = treeState.getSelectedNodeId();
            // Takes the first selected node, so a node must be selected in the report tree.
            TreeNode treeNode = reportTree.getTreeNode(selectedNodeId.get(0));
            String parentId = treeNode.getParentid();
            long orgId;
            // A node without a parent carries the org id itself; otherwise the parent id is the
            // org. For example, a node "123" under parent "45" gives org 45, while a top node "45"
            // gives 45 too.
            if (EmptyUtil.isEmpty(parentId)) {
                orgId = Long.parseLong(treeNode.getId());
            } else {
                orgId = Long.parseLong(parentId);
            }
            String appId = this.getView().getFormShowParameter().getAppId();
            // The permission item id is passed as it stands; without the right a named error is
            // shown and nothing else happens.
            boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, orgId, getView().getEntityId(), "4FT8=XP8Q8OF");
            if (!hasPermission) {
                String caption = this.getView().getFormShowParameter().getCaption();
                getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString("无“%s”的“联查”权限，请联系管理员。",
                                        "JournalBaseFormRpt_19", "fi-cas-formplugin")
                                , caption));
                return;
            }
			ReportList list = (ReportList) this.getView().getControl("reportlistap");
			// Exactly one row must be selected: none or several only show a tip, and one row
			// passes its journal id to the trace helper with the "lookup" action.
			int[] selectedRows = list.getEntryState().getSelectedRows();
			if (selectedRows.length < 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "JournalBaseFormRpt_0", "fi-cas-formplugin"), 3000);
			} else if (selectedRows.length > 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行。", "JournalBaseFormRpt_1", "fi-cas-formplugin"), 3000);
			} else {
				DynamicObject row = list.getReportModel().getRowData(selectedRows[0]);
				CasBotpHelper.showParamter(journalEntity, row.getLong("id"), "lookup", getView());
			}

        }
    }

    /**
     * 获取组织
     *
     * @return
     */
    private List<Long> getOrgValue() {
        // Reads the chosen org ids from the multi-select filter field. On the bank journal report
        // the "queryorgtype" value "openorg" switches the field to "openorg"; any other type, and
        // every other report, use "org". The ids come from "fbasedataid_id" of each selected row.
        String orgField = "org";
        String orgType = "";
        if ("cas_bankjournalformrpt".equalsIgnoreCase(getView().getEntityId()))
            orgType = this.getModel().getValue("queryorgtype").toString();
        if ("openorg".equalsIgnoreCase(orgType))
            orgField = "openorg";
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(orgField);
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 校验查询得组织是否只选一个组织，不符合返回false
     *
     * @return
     */
    private boolean checkSelSingleOrg() {
        // A set is used so that the same org picked twice still counts as one; an empty selection
        // passes.
        Set<Long> selectOrgs = new HashSet<>(getOrgValue());
        if (selectOrgs.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("导出所有时，只能选一个组织。",
                    "JournalBaseFormRpt_16", "fi-cas-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 导出所有时只允许导出单组织的数据
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Guards export, print preview and delete checks; setting args.cancel stops the platform
        // from running the operation.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        /**
         * 如果没有数据，不允许导出excel
         */
        if ("exportexcel".equalsIgnoreCase(op.getOperateKey()) || "exportallacc".equalsIgnoreCase(op.getOperateKey())) {
            // Both export keys are cancelled on an empty grid; the export-all key also demands one
            // org, and both checks run, so two tips can appear.
            ReportList rpt = (ReportList) this.getView().getControl("reportlistap");
            if (rpt.getReportModel().getRowCount() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("无可导出数据。", "JournalBaseFormRpt_2", "fi-cas-formplugin"), 3000);
                args.cancel = true;
            }
            if ("exportallacc".equalsIgnoreCase(op.getOperateKey())) {
                if (!checkSelSingleOrg()) {
                    args.cancel = true;
                }
            }
        }
        // Print preview looks at every grid row for detail rows, whose "datatype" is "3". When
        // there are none and "isprintnull" is off, printing is cancelled; when it is on, the
        // selected tree node ids are kept as JSON under "printselnode" for the print step.
        if ("printpreview".equalsIgnoreCase(op.getOperateKey())) {
            ReportList rpt = (ReportList) this.getView().getControl("reportlistap");
            IReportListModel reportModel = rpt.getReportModel();
            if (reportModel != null) {
                ReportListModel listModel = (ReportListModel) reportModel;
                try {
                    DynamicObjectCollection ds = listModel.getRowData(0, rpt.getReportModel().getRowCount());
                    Object[] objs =  ds.stream().filter(o -> StringUtils.equals("3", o.getString("datatype"))).toArray();
                    if(objs == null || objs.length == 0) {
                        Boolean isPrintNull = (Boolean) this.getModel().getValue("isprintnull");
                        if(!isPrintNull) {
                            this.getView().showTipNotification(ResManager.loadKDString("暂无可打印的数据。", "JournalBaseFormRpt_13", "fi-cas-formplugin"), 3000);
                            args.cancel = true;
                        }else {
                            TreeView tree = (TreeView) this.getControl("reporttreeap");
                            List<String> selectedNodeIds = tree.getTreeState().getSelectedNodeId();
                            this.getPageCache().put("printselnode", SerializationUtils.toJsonString(selectedNodeIds));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // Delete check: with no selected rows a tip is shown and the method returns; otherwise
        // confirmDelete drives the rest. This branch never sets args.cancel.
        if ("checkdelauth".equalsIgnoreCase(op.getOperateKey())) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int[] rowKeys = reportList.getEntryState().getSelectedRows();
            if (rowKeys == null || rowKeys.length < 1) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择要删除的数据。",
                                        "JournalBaseFormRpt_11",
                                        "fi-cas-formplugin"));
                return;
            }
            // 确认删除
            confirmDelete(reportList, rowKeys);
        }
    }

    /**
     * Registers before-lookup listeners on six filter fields. Each one reads the model at the
     * moment the picker opens, so the choices always follow the values selected so far.
     */
    private void initF7(final String rptEntity, final String acctEntity, final String acctControlName) {
        final BasedataEdit orgCtrl = (BasedataEdit) this.getControl("org");
        orgCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Only builds a filter when the org control has no filter of its own. The org list
                // is limited to orgs whose cash setup has finished initialising.
                if (orgCtrl.getQFilter() == null) {
                    DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                            "org as id", new QFilter[]{
                                    new QFilter("isfinishinit", "=", true)
                            }, null);
                    // The app id comes from the form's own app, falling back to the "cas" app when
                    // the form has none.
                    String appId = getView().getFormShowParameter().getAppId();
                    if (EmptyUtil.isNotEmpty(appId)) {
                        appId = AppMetadataCache.getAppInfo(appId).getId();
                    } else {
                        appId = AppMetadataCache.getAppInfo("cas").getId();
                    }
                    F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent, appId, rptEntity, "47150e89000000ac", OrgHelper.getIdList(coll));
                }
            }
        });

        BasedataEdit acctCtrl = (BasedataEdit) this.getControl(acctControlName);
        acctCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
                // The account picker shows what the subclass filter returns for the currently
                // selected org ids.
                new LspWapper(beforeF7SelectEvent).setFilters(getAcctFilter(getIdList(orgColl)));
            }
        });

        BasedataEdit currencyCtrl = (BasedataEdit) this.getControl("currency");
        currencyCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObjectCollection acctColl = (DynamicObjectCollection) getModel().getValue(acctControlName);
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// With accounts chosen, currencies are limited to those the chosen accounts hold;
				// with none chosen, no filter is set and every currency is offered.
				if (acctColl.size() > 0) {
					Set<Long> currencyIdSet = AccountBankHelper.getCurrencyPks(acctEntity, getIdList(acctColl));
                    QFilter qFilter = new QFilter("id", "in", currencyIdSet);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        });
        BasedataEdit periodTypeCtrl = (BasedataEdit) this.getControl("periodtype");
        periodTypeCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Gathers the period type of each selected org; the set merges repeats, so three
                // orgs sharing one type yield one id. With no org chosen, an id = null filter
                // replaces the id list, leaving no period type to pick.
                if (orgColl.size() > 0) {
                    Set<Long> typeIds = new HashSet<Long>(orgColl.size());
                    for (int i = 0; i < orgColl.size(); i++) {
                        DynamicObject org = orgColl.get(i).getDynamicObject("fbasedataid");
                        long orgId = (Long) org.getPkValue();
                        long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                        typeIds.add(periodTypeId);
                    }
                    QFilter qFilter = new QFilter("id", "in", typeIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
                }
            }
        });

        BasedataEdit beginPeriod = (BasedataEdit) this.getControl("beginperiod");
        beginPeriod.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Begin periods are limited to the chosen period type, minus adjustment periods;
                // without a period type the same id = null filter applies.
                if (periodType != null) {
                    QFilter qFilter = new QFilter("periodtype", "=", periodType.getLong("id"));
                    qFilter.and("isadjustperiod", "=", "0");//期初不能选调整期

                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
                }
            }
        });

        BasedataEdit endPeriod = (BasedataEdit) this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject periodType = (DynamicObject) getModel().getValue("periodtype");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Same rule as the begin period lookup, applied to the end period.
                if (periodType != null) {
                    QFilter qFilter = new QFilter("periodtype", "=", periodType.getLong("id"));
                    qFilter.and("isadjustperiod", "=", "0");//期末不能选调整期
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
                }
            }
        });
    }

    /**
     * Sets default filters on open. It first hides the date fields and period type and chooses
     * query by period (datetype 1). Then exactly one of three paths runs: a "fromAEF" launch, a
     * "setDefaultFilters" launch, or defaults drawn from the user's authorised orgs.
     */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        ViewUtils.setVisible(this, false, "begindate", "enddate", "periodtype");
        this.getModel().setValue("datetype", Integer.valueOf(1));
        //联查过来默认取传入的组织和期间
        FormShowParameter parameter = getView().getFormShowParameter();
        // A "fromAEF" launch must also pass numeric "org", "beginperiod" and "endperiod" params,
        // or the parsing throws. Closed accounts are included, the search runs at once, and the
        // method returns before the page cache is touched.
        if (parameter.getCustomParam("fromAEF") != null) {
            Object org = Long.valueOf(parameter.getCustomParam("org").toString());
            Object beginPeriod = Long.valueOf(parameter.getCustomParam("beginperiod").toString());
            Object endPeriod = Long.valueOf(parameter.getCustomParam("endperiod").toString());
            this.getModel().setValue("org", new Object[]{org});
            this.getModel().setValue("datetype", "1");
            this.getModel().setValue("beginperiod", beginPeriod);
            this.getModel().setValue("endperiod", endPeriod);
            this.getModel().setValue("iscontainclosed", "1");
            ReportFilter control = (ReportFilter) getControl("reportfilterap");
            control.search();
            return;
        }
        //按传入的默认过滤条件查询
        if (parameter.getCustomParam("setDefaultFilters") != null) {
            Object org = Long.valueOf(parameter.getCustomParam("org").toString());
            Object accountBank = Long.valueOf(parameter.getCustomParam("accountBank").toString());
            Object currency = Long.valueOf(parameter.getCustomParam("currency").toString());
            Object beginPeriod = Long.valueOf(parameter.getCustomParam("beginperiod").toString());
            Object endPeriod = Long.valueOf(parameter.getCustomParam("endperiod").toString());
            this.getModel().setValue("org", new Object[]{org});
            this.getModel().setValue("accountcash", new Object[]{accountBank});
            this.getModel().setValue("currency", new Object[]{currency});
            this.getModel().setValue("datetype", Integer.valueOf(1));
            this.getModel().setValue("beginperiod", beginPeriod);
            this.getModel().setValue("endperiod", endPeriod);
            this.getModel().setValue("begindate", new Date());
            this.getModel().setValue("enddate", new Date());
            long periodTypeId = PeriodHelper.getPeriodTypeId(
                    (Long) org);
            this.getModel().setValue("periodtype", Long.valueOf(periodTypeId));
            ReportFilter control = (ReportFilter) getControl("reportfilterap");
            control.search();
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // Orgs the current user may use for this report in the resolved app; with none, the method
        // returns and no default or cache flag is set.
        Set<Long> orgList = OrgHelper.getAuthBankOrgIds(Long.valueOf(RequestContext.get().getUserId()), appId, rptEntity, "47150e89000000ac");
        DynamicObjectCollection coll;
        // Keeps only orgs with finished cash initialisation, ordered by org.
        if (orgList.size() > 0)
            // 取已完成初始化的组织
            coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id", new QFilter[]{
                    new QFilter("org", "in", orgList),
                    new QFilter("isfinishinit", "=", true)
            }, "org");
        else {
            return;
        }
        Object[] arrObj = null;
        // The current org wins when it is in the list; otherwise the first listed org is used. For
        // example, ids [101, 205, 330] with current org 205 give 205, while current org 999 gives
        // 101.
        if (coll.size() > 0) {
            long currentOrgId = RequestContext.get().getOrgId();
            long orgId = coll.get(0).getLong("id");
            // 当前组织在可选组织中时，默认当前组织
            for (DynamicObject org : coll) {
                if (currentOrgId == org.getLong("id")) {
                    orgId = currentOrgId;
                }
            }
            arrObj = new Object[]{orgId};
            this.getModel().setValue("org", arrObj);
            // When the org's cash setup has a current period, both periods and both dates default
            // to it, so a fresh query covers one period.
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
            if (initObj != null) {
                DynamicObject currentPeriod = initObj
                        .getDynamicObject("currentperiod");
                if (currentPeriod != null) {
                    this.getModel().setValue("beginperiod", currentPeriod.getPkValue());
                    this.getModel().setValue("endperiod", currentPeriod.getPkValue());
                    this.getModel().setValue("begindate", currentPeriod.getDate("begindate"));
                    this.getModel().setValue("enddate", currentPeriod.getDate("enddate"));
                }
            }
            // One org means one period type, so it is set directly and the period type field stays
            // hidden.
            long periodTypeId = PeriodHelper.getPeriodTypeId(
                    orgId);
            this.getModel().setValue("periodtype", periodTypeId);
            // 银行日记账隐藏合并选项
            if ("accountbank".equals(acctControlName)) {
                boolean isCombine = false;
                ViewUtils.setVisible(this, isCombine, "iscombine");
            }
        }
        // Marks the period type as shared; dateTypeChg, the period type change handler and
        // verifyQuery read this flag. It is written even when no initialised org was found.
        this.getPageCache().put("isPeriodTypeSame", "true");
    }

    /**
     * Applies the visibility for the current query mode before binding. A "fromAEF" launch is
     * skipped because its search has already run.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        if (parameter.getCustomParam("fromAEF") != null) {
            return;
        }
        String dateType = (String) this.getModel().getValue("datetype");
        dateTypeChg(dateType);
    }

    /**
     * Reacts to filter edits by resetting or syncing dependent fields. Only the first change entry
     * is read, and values set here fire this handler again.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {// 内存引用
            return;
        }
        if ("datetype".equals(name)) {
            dateTypeChg((String) newValue);
        } else if ("org".equals(name)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) newValue;
            orgChange(orgs);
            showNewItemBy(orgs);
        } else if (acctControlName.equals(name)) {
            DynamicObjectCollection accountColl = (DynamicObjectCollection) newValue;
            // With exactly one account, a single-currency account fills in its default currency
            // and a multi-currency account clears it. Zero or several accounts also clear it. For
            // a non-bank account entity, multi-currency means "isbycurrency" is false.
            if (accountColl.size() == 1) {
                DynamicObject account = accountColl.get(0);
                account = account.getDynamicObject("fbasedataid");
                boolean isMulCurrency = false;
                if ("bd_accountbanks".equals(acctEntity)) {
                    isMulCurrency = account.getBoolean("ismulcurrency");
                } else {
                    // 按币种核算标识与多币种含义相反
                    isMulCurrency = !account.getBoolean("isbycurrency");
                }
                if (!isMulCurrency) {
                    Object[] arrObj = new Object[]{account
                            .getLong("defaultcurrency.id")};
                    this.getModel().setValue("currency", arrObj);
                } else {
                    this.getModel().setValue("currency", null);
                }
            } else {
                this.getModel().setValue("currency", null);
            }
        } else if ("periodtype".equals(name)) {
            // Periods are cleared only when the selected orgs differ in period type. When they
            // share one, orgChange sets the period type itself and the defaulted periods stay.
            if ("false".equals(this.getPageCache().get("isPeriodTypeSame"))) {
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        } else if ("beginperiod".equals(name)) {
            // The true flag marks the begin period as the one just edited, so it wins in a
            // conflict.
            synPeriod(true);
        } else if ("endperiod".equals(name)) {
            synPeriod(false);
        } else if ("enddate".equals(name)) {
            // Moving the end date onto or before the begin date pulls the begin date to it. For
            // example, begin on the 10th with end set to the 5th gives begin on the 5th.
            if (newValue != null) {
                Date endDate = (Date) newValue;
                Object beginDateValue = this.getModel().getValue("begindate");
                if (beginDateValue != null) {
                    Date beginDate = (Date) beginDateValue;
                    if (beginDate.compareTo(endDate) >= 0) {
                        this.getModel().setValue("begindate", endDate);
                    }
                }
            }
        } else if ("begindate".equals(name)) {
            // Mirror rule: a begin date on or after the end date pushes the end date to it.
            if ((newValue != null) && (this.getModel().getValue("enddate") != null)) {
                Date beginDate = (Date) newValue;
                Date endDate = (Date) this.getModel().getValue("enddate");
                if (beginDate.compareTo(endDate) >= 0) {
                    this.getModel().setValue("enddate", beginDate);
                }
            }
        }
    }

    /**
     * "1" means query by period and shows the period fields; any other number means query by date
     * and hides them. Blank or null is ignored, and a non-numeric value throws on parse.
     */
    private void dateTypeChg(String dateType) {
        if ((dateType == null) || (StringUtils.isBlank(dateType))) {
            return;
        }
        if (1 == Integer.parseInt(dateType)) {
            ViewUtils.setVisible(this, false, "begindate", "enddate");
            ViewUtils.setVisible(this, true, "beginperiod", "endperiod");
            // The period type field is shown and emptied only when the selected orgs differ in
            // period type; otherwise it stays hidden with its derived value.
            if ("false".equals(this.getPageCache().get("isPeriodTypeSame"))) {
                ViewUtils.setVisible(this, true, "periodtype");
                this.getModel().setValue("periodtype", null);
            }
        } else {
            ViewUtils.setVisible(this, true, "begindate", "enddate");
            ViewUtils.setVisible(this, false, "beginperiod", "endperiod", "periodtype");
        }
    }

    /**
     * Keeps the begin period no later than the end period by comparing period ids as numbers, with
     * an empty field read as 0. For example, begin 7 with end 5: if begin was just edited, end
     * becomes 7; if end was just edited, begin becomes 5. With only one field set, the other
     * copies it. Each write fires propertyChanged again, but then begin equals end and nothing
     * more changes.
     */
    private void synPeriod(boolean isBeginPeriod) {
        Long beginperiod = Optional.ofNullable((DynamicObject) this.getModel().getValue("beginperiod")).map(v -> v.getLong("id")).orElse(0L);
        Long endperiod = Optional.ofNullable((DynamicObject) this.getModel().getValue("endperiod")).map(v -> v.getLong("id")).orElse(0L);
        if (beginperiod > 0 && endperiod == 0) {
            this.getModel().setValue("endperiod", this.getModel().getValue("beginperiod"));
        } else if (beginperiod == 0 && endperiod > 0) {
            this.getModel().setValue("beginperiod", this.getModel().getValue("endperiod"));
        } else if (beginperiod > endperiod) {
            if (isBeginPeriod) {
                this.getModel().setValue("endperiod", this.getModel().getValue("beginperiod"));
            } else {
                this.getModel().setValue("beginperiod", this.getModel().getValue("endperiod"));
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query; each failed check shows its own tip and later checks
        // are skipped.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo == null) {
            return false;
        }
        DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue("org");
        if (org == null || org.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("组织条件不能为空。", "JournalBaseFormRpt_3", "fi-cas-formplugin"), 3000);
            return false;
        }
        int datetype = filterInfo.getInt("datetype");
        // A datetype of 0 means no query mode was chosen.
        if (datetype == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。", "JournalBaseFormRpt_14", "fi-cas-formplugin"), 3000);
            return false;
        }
        if (filterInfo.getInt("datetype") == 1) {
            DynamicObject periodType = filterInfo.getDynamicObject("periodtype");
            // An empty period type is rejected only when the orgs' period types differ; when they
            // match, the type is derived and hidden.
            if (periodType == null && "false".equals(this.getPageCache().get("isPeriodTypeSame"))) {
                this.getView().showTipNotification(ResManager.loadKDString("因为选中的多个组织期间类型不同，请选择适当的期间类型。", "JournalBaseFormRpt_4", "fi-cas-formplugin"), 3000);
                return false;
            }
            DynamicObject beginPeriod = filterInfo.getDynamicObject("beginperiod");
            if (beginPeriod == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始期间不能为空。", "JournalBaseFormRpt_5", "fi-cas-formplugin"), 3000);
                return false;
            }
            DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
            if (endPeriod == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空。", "JournalBaseFormRpt_6", "fi-cas-formplugin"), 3000);
                return false;
            }
            // Period order is taken from id order, the same rule synPeriod uses; equal ids pass.
            if (endPeriod.getLong("id") < beginPeriod.getLong("id")) {
                this.getView().showTipNotification(ResManager.loadKDString("结束期间不能小于开始期间。", "JournalBaseFormRpt_7", "fi-cas-formplugin"), 3000);
                return false;
            }
        } else {
            Date beginDate = filterInfo.getDate("begindate");
            Date endDate = filterInfo.getDate("enddate");
            if (beginDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "JournalBaseFormRpt_8", "fi-cas-formplugin"), 3000);
                return false;
            }
            if (endDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "JournalBaseFormRpt_9", "fi-cas-formplugin"), 3000);
                return false;
            }
            // Equal begin and end dates pass; only a begin date after the end date fails.
            if (beginDate.after(endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能小于开始日期。", "JournalBaseFormRpt_10", "fi-cas-formplugin"), 3000);
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String dataType = this.getModel().getValue("datetype").toString();
        // 按日期查询时，开始日期取当天起点，结束日期取当天终点
        if ("2".equals(dataType)) {
            FilterInfo filterInfo = queryParam.getFilter();
            FilterItemInfo beginItem = filterInfo.getFilterItem("begindate");
            Date beginDate = (Date) this.getModel().getValue("begindate");
            beginItem.setValue(DateUtils.getDataFormat(beginDate, true));
            FilterItemInfo endItem = filterInfo.getFilterItem("enddate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            endItem.setValue(DateUtils.getDataFormat(endDate, false));
        }
        // Registers a cache key for this page and query with the print helper; beforeClosed clears
        // the export and print entries for the same page id.
        JournalPrintHelper.setLeftNoteCacheKey(this.getView().getPageId(), queryParam);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        ReportQueryParam queryParam = event.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        if (!filterInfo.getBoolean("iscombine")) {
            List<AbstractReportColumn> columns = event.getColumns();
            for (int i = columns.size() - 1; i >= 0; i--) {
                ReportColumn column = (ReportColumn) columns.get(i);
                if ("orgname".equals(column.getFieldKey())) {
                }
            }
        }
        super.afterCreateColumn(event);
    }

    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Rows are edited in place after the base processing, so changes reach the grid directly.
        super.processRowData(gridId, rowData, queryParam);
        if (rowData.size() > 0) {
            List<DynamicObject> journalData = new ArrayList<>();
            // Radio choice "1" shows balances as absolute values; "2" folds the negative direction
            // into the positive one.
            String radioGroup = (String) queryParam.getFilter().getFilterItem("radiogroup").getValue();
            for (int i = 0; i < rowData.size(); i++) {
                DynamicObject row = rowData.get(i);
                // Bank journal only: the batch number is blanked for source 1 or 3, and a zero
                // source bill id is shown as blank.
                if ("cas_bankjournal".equals(journalEntity)) {
                    if (row.getInt("source") == 1 || row.getInt("source") == 3) {
                        row.set("batchno", "");
                    }
                    if (row.getLong("sourcebillid") == 0L) {
                        row.set("sourcebillid", "");
                    }
                }
                // 明细行按余额正负设置方向
                if (row.getInt("datatype") == 3) {
                    if (row.getBigDecimal("actualbalance").compareTo(BigDecimal.ZERO) > 0) {
                        row.set("direction", "1");
                    } else if (row.getBigDecimal("actualbalance").compareTo(BigDecimal.ZERO) < 0) {
                        row.set("direction", "2");
                    } else {
                        row.set("direction", "3");
                    }
                    journalData.add(row);
                }
                // This runs after the direction is set, so the sign is already recorded. For
                // example, -250.00 gives direction "2" and then shows 250.00.
                if ("1".equals(radioGroup)) {
                    row.set("actualbalance", row.getBigDecimal("actualbalance").abs());
                }
                if ("2".equals(radioGroup) && "2".equals(row.get("direction"))) {
                    row.set("direction", "1");
                }
            }
            // Voucher and source bill numbers for all detail rows are fetched in one call and
            // mapped by row object; rows without an entry keep their values.
            VoucherBookService voucherBookService = new VoucherBookService();
            Map<DynamicObject, SourceNumber> voucherNumbers = voucherBookService.getSourceNumbers(journalData, journalEntity);
            for (DynamicObject journal : journalData) {
                SourceNumber voucherNumber = voucherNumbers.get(journal);
                if (voucherNumber != null) {
                    journal.set("voucherno", voucherNumber.getVoucherNo());
                    journal.set("sourcebillnumber", voucherNumber.getBillno());
                }
            }
        }
    }

    /**
     * f7过滤
     *
     * @param orgIds 组织标识集合
     * @return 过滤条件
     */
    protected abstract QFilter[] getAcctFilter(List<Long> orgIds);

    /**
     * 是否包含封存账号
     *
     * @return true/false
     */
    protected boolean containsClosed() {
        // Unboxes the "include closed accounts" filter flag; openManualJournalNewViewBy passes it
        // on to the new-bill form.
        return (Boolean) this.getModel().getValue("iscontainclosed");
    }

    /**
     * Clears account and currency first because both depend on the org. It then checks whether
     * every selected org uses the same period type, comparing each with the first and stopping at
     * the first mismatch. For example, types 7, 7, 9 stop at the third org with the flag false.
     */
    protected void orgChange(DynamicObjectCollection orgs) {
        this.getModel().setValue(acctControlName, null);
        this.getModel().setValue("currency", null);
        boolean isPeriodTypeSame = true;
        long orgId = 0;
        if ((orgs != null) && (orgs.size() > 0)) {
            long tempTypeId = 0L;
            for (int i = 0; i < orgs.size(); i++) {
                orgId = ((Long) orgs.get(i).getDynamicObject("fbasedataid").getPkValue()).longValue();
                long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                if (i == 0) {
                    tempTypeId = periodTypeId;
                } else if (tempTypeId != periodTypeId) {
                    isPeriodTypeSame = false;
                    break;
                }
            }
            // Only a single org gets default periods and dates from its current cash period.
            if (orgs.size() == 1) {
                DynamicObject initObj = PeriodHelper.getCasInitInfo(
                        (Long) orgs.get(0).getDynamicObject("fbasedataid").getPkValue());
                if (initObj != null) {
                    DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
                    if (currentPeriod != null) {
                        this.getModel().setValue("beginperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("endperiod", currentPeriod.getPkValue());
                        this.getModel().setValue("begindate", currentPeriod.getDate("begindate"));
                        this.getModel().setValue("enddate", currentPeriod.getDate("enddate"));
                    }
                }
            }
            // The cache flag is written before the period type is set, so the period type change
            // handler sees "true" and keeps the periods. orgId holds the last org visited, whose
            // type equals all the others here.
            if (isPeriodTypeSame) {
                ViewUtils.setVisible(this, false, "periodtype");
                this.getPageCache().put("isPeriodTypeSame", "true");
                this.getModel().setValue("periodtype", Long.valueOf(PeriodHelper.getPeriodTypeId(orgId)));
            } else {
                // With mixed types, period mode shows an empty period type for the user to pick;
                // clearing it also clears the periods through the change handler.
                String dataType = this.getModel().getValue("datetype").toString();
                this.getPageCache().put("isPeriodTypeSame", "false");
                if ("1".equals(dataType)) {
                    ViewUtils.setVisible(this, true, "periodtype");
                    this.getModel().setValue("periodtype", null);
                }
            }
        } else {
            // No org selected: hide the period type and empty both periods and the period type.
            ViewUtils.setVisible(this, false, "periodtype");
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("periodtype", null);
        }
    }

    /**
     * Collects the primary key of "fbasedataid" for each multi-select row; an empty collection
     * gives an empty list.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<Long>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    /**
     * 打开手工日记帐新增界面
     *
     * @param formId
     */
    protected void openManualJournalNewViewBy(String formId) {
        // Passes the selected org ids and the include-closed flag as custom params, and opens the
        // given bill form in add mode in a new main tab. The org object is read from property
        // index 1 of each selected org row.
        DynamicObjectCollection orgs = getOrgs();
        List<Long> orgList = new ArrayList<>(orgs.size());
        orgs.forEach((org) -> {
            DynamicObject currOrg = (DynamicObject) org.get(1);
            orgList.add(currOrg.getLong("id"));
        });
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setCustomParam("filtersCacheOrgsKey", orgList);
        billShowParameter.setCustomParam("filtersCacheCONTAINKey", containsClosed());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Runs the delete after a Yes on the "confirm_del" box, using the ids confirmDelete cached. An
     * empty cache or an empty list does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("confirm_del".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                String cacheStr = getPageCache().get("ManualJournalSelectRow");
                if (CasHelper.isEmpty(cacheStr)) {
                    return;
                }
                List<Long> listIds = (List<Long>) SerializationUtils.fromJsonString(cacheStr, List.class);
                if (listIds == null || listIds.size() == 0) {
                    return;
                }
                // Failures come back in the result instead of being thrown. Full success refreshes
                // and shows a success tip.
                OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", journalEntity, listIds.toArray(new Long[0]), OperateOption.create());
                if (del.isSuccess()) {
                    refreshReport();
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin"));
                } else {
                    List<Object> successPkIds = del.getSuccessPkIds();
                    // On partial success the report is still refreshed, so rows already deleted
                    // disappear, and then the per-item results are shown under the bank or cash
                    // journal label.
                    if (successPkIds != null && successPkIds.size() > 0) {
                        refreshReport();
                    }
                    CasHelper.showOperationResultMulti(del, "cas_bankjournal".equals(journalEntity) ?
                            ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin") :
                            ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin"), getView());
                }
            }
        }
    }

    /**
     * Reloads the report by re-clicking the first selected tree node, so a node must be selected.
     */
    private void refreshReport() {
        TreeView tree = (TreeView) getControl("reporttreeap");
        List<String> selectedNodeIds = tree.getTreeState().getSelectedNodeId();
        tree.treeNodeClick("", selectedNodeIds.get(0));
    }

    /**
     * Removes any earlier cached selection first, so a stale id list cannot be deleted by a later
     * confirm. Rows with an empty id are skipped; if none remain, a tip is shown.
     */
    protected void confirmDelete(ReportList reportList, int[] rowKeys) {
        this.getPageCache().remove("ManualJournalSelectRow");
        if (rowKeys == null || rowKeys.length < 1) {
            return;
        }
        List<Long> listIds = new ArrayList<>(rowKeys.length);
        for (int rowKey : rowKeys) {
            DynamicObject row = reportList.getReportModel().getRowData(rowKey);
            if (row != null && !CasHelper.isEmpty(row.get("id"))) {
                listIds.add(row.getLong("id"));
            }
        }
        if (listIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "JournalBaseFormRpt_11", "fi-cas-formplugin"));
            return;
        }
        if (!listIds.isEmpty()) {
            this.getPageCache().put("ManualJournalSelectRow", SerializationUtils.toJsonString(listIds));
        }
        //判断所选批次号的数据是否都已选中
        if (checkBatchNo(listIds)) {
            this.getView().showConfirm(ResManager.loadKDString("确定要删除吗？",
                    "JournalBaseFormRpt_12",
                    "fi-cas-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_del", this));
        } else {
            FormShowParameter showPara = new FormShowParameter();
            showPara.setFormId("cas_manualjouranl_del");
            showPara.setCustomParam("sum", this.getPageCache().get("sum"));
            showPara.getOpenStyle().setShowType(ShowType.Modal);
            showPara.setCloseCallBack(new CloseCallBack(this, "cas_manualjouranl_del"));
            this.getView().showForm(showPara);
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The delete dialog's return value picks the delete mode; closing the batch list started
        // by deleteToList refreshes the report, since rows may have been deleted there.
        String actionId = event.getActionId();
        if ("cas_manualjouranl_del".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String ret = String.valueOf(returnData);
                deleteByReturn(ret);
            }
        } else if ("del_batchNo".equals(actionId)) {
            refreshReport();
        }
    }

    public void deleteByReturn(String selectType) {
        if (CasHelper.isEmpty(selectType)) {
            return;
        }
        // "1" deletes only the selected rows, "2" deletes every row in their batches, and "3"
        // opens a list of those batch rows for the user; any other value does nothing.
        switch (selectType) {
            case "1":
                deleteSelectRows();
                break;
            case "2":
                deleteByBatchNo();
                break;
            case "3":
                deleteToList();
                break;
            default:
                break;
        }
    }

    public void deleteToList() {
        // Reads the batch numbers that checkBatchNo cached; an empty cache means there is nothing
        // to show.
        String cacheStr = this.getPageCache().get("batchNo");
        if (CasHelper.isEmpty(cacheStr)) {
            return;
        }
        Set<String> batchNos = (Set<String>) SerializationUtils.fromJsonString(cacheStr, Set.class);
        if (batchNos != null && batchNos.size() > 0) {
            // Opens the journal list in a new tab, limited to the cached batch numbers, with a
            // delete flag and the toolbar-hiding param, and a close callback that refreshes this
            // report.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(journalEntity);
            showParameter.setCustomParam("batchNos", "batchNos");
            List<QFilter> filters = new ArrayList<>(1);
            QFilter filter = new QFilter("batchno", "in", batchNos);
            filters.add(filter);
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCustomParam("delete", true);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "del_batchNo"));
            this.getView().showForm(showParameter);
        }
    }

    public void deleteByBatchNo() {
        String cacheStr = this.getPageCache().get("batchNo");
        if (CasHelper.isEmpty(cacheStr)) {
            return;
        }
        Set<String> batchNos = (Set<String>) SerializationUtils.fromJsonString(cacheStr, Set.class);
        if (batchNos != null && batchNos.size() > 0) {
            // Loads the ids of every journal in the cached batches, including rows the user did
            // not select, and deletes them all. Result handling matches the confirm path.
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, "id", new QFilter[]{
                    new QFilter("batchno", "in", batchNos)
            });
            if (journals != null && journals.length > 0) {
                List<Long> idList = CasHelper.getIdList(journals);
                OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", journalEntity, idList.toArray(new Long[0]), OperateOption.create());
                if (del.isSuccess()) {
                    refreshReport();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin"));
                } else {
                    List<Object> successPkIds = del.getSuccessPkIds();
                    if (successPkIds != null && successPkIds.size() > 0) {
                        refreshReport();
                    }
                    CasHelper.showOperationResultMulti(del, "cas_bankjournal".equals(journalEntity) ?
                            ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin") :
                            ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin"), getView());
                }
            }
        }
    }

    public void deleteSelectRows() {
        // Deletes only the selected ids cached by confirmDelete, leaving the other rows of their
        // batches in place.
        String cacheStr = this.getPageCache().get("ManualJournalSelectRow");
        if (CasHelper.isEmpty(cacheStr)) {
            return;
        }
        List<Long> listIds = (List<Long>) SerializationUtils.fromJsonString(cacheStr, List.class);
        if (listIds != null && listIds.size() > 0) {
            OperationResult del = OperateServiceHelper.execOperateWithoutThrow("delete", journalEntity, listIds.toArray(new Long[0]), OperateOption.create());
            if (del.isSuccess()) {
                refreshReport();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "JournalBaseFormRpt_20", "fi-cas-formplugin"));
            } else {
                List<Object> successPkIds = del.getSuccessPkIds();
                if (successPkIds != null && successPkIds.size() > 0) {
                    refreshReport();
                }
                CasHelper.showOperationResultMulti(del, "cas_bankjournal".equals(journalEntity) ?
                        ResManager.loadKDString("银行日记账", "JournalBaseFormRpt_21", "fi-cas-formplugin") :
                        ResManager.loadKDString("现金日记账", "JournalBaseFormRpt_22", "fi-cas-formplugin"), getView());
            }
        }
    }

    /**
     * 判断选中的批次号是否都在选中的需要删除的数据中
     *
     * @param listIds 需要删除的日记账id
     * @return
     */
    public boolean checkBatchNo(List<Long> listIds) {
        // Both cache entries are reset first, so the dialog never sees values from a previous
        // delete attempt, even when this method throws.
        this.getPageCache().put("sum", "0");
        this.getPageCache().put("batchNo", "");
        if (listIds == null || listIds.size() == 0) {
            return true;
        }
        Set<String> batchNos = new HashSet<>(listIds.size());
        Boolean check = true;
        if (listIds != null && listIds.size() > 0) {
            DynamicObject[] dbRows = BusinessDataServiceHelper.load(
                    journalEntity, "id,batchno,source", new QFilter[]{
                            new QFilter("id", "in", listIds)
                    });
            if (dbRows != null && dbRows.length > 0) {
                for (DynamicObject row : dbRows) {
                    // Each selected row's source is checked against the codes 1, 3 and 5 with the
                    // util helper; a row that fails aborts the whole delete with a business
                    // exception before any batch number is cached.
                    if (!kd.fi.cas.util.StringUtils.equalAllValues(row.getString("source"), new String[]{SOURCE_ONE, SOURCE_THREE, SOURCE_FIVE})) {
                        throw new KDBizException(ResManager.loadKDString(
                                "只能刪除手工录入/标准导入/交易明细生成的日记账数据。",
                                "JournalBaseFormRpt_24",
                                "fi-cas-formplugin"));
                    }
                    String batchno = row.getString("batchno");
                    batchNos.add(batchno);
                }
                // Counts every journal that shares the selected rows' batch numbers. More rows
                // than selected ids means part of some batch is unselected. For example, 2 rows
                // picked from a 5-row batch gives 5 > 2, so the result is false and "sum" is "5";
                // picking all 5 gives true.
                DynamicObjectCollection rows = QueryServiceHelper.query(journalEntity, "id,batchno", new QFilter[]{
                        new QFilter("batchno", "in", batchNos)
                });
                if (rows != null && rows.size() > listIds.size()) {
                    check = false;
                    this.getPageCache().put("sum", String.valueOf(rows.size()));
                }
            }
        }
        // The batch numbers are cached as JSON for the by-batch delete and list paths.
        this.getPageCache().put("batchNo", SerializationUtils.toJsonString(batchNos));
        return check;
    }

    private void showNewItemBy(final DynamicObjectCollection orgs) {
        // With no org collection, the manual new and delete items are hidden; otherwise the manual
        // journal mode helper decides for the selected orgs.
        if (orgs == null) {
            getView().setVisible(false, BAR_DEL_MANUAL, BAR_NEW_MANUAL);
            return;
        }
        boolean isManual = ManualJournalHelper.isManualJournalMode(orgs);

        getView().setVisible(isManual, new String[]{BAR_DEL_MANUAL, BAR_NEW_MANUAL});
    }

    private DynamicObjectCollection getOrgs() {
        // Returns null when the org field does not hold a multi-select collection.
        Object orgObjects = getModel().getValue("org");
        if (orgObjects instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) orgObjects;
        }

        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the manual journal items are shown or hidden for the orgs the form opened
        // with.
        final DynamicObjectCollection orgs = getOrgs();
        showNewItemBy(orgs);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        /**
         * 退出报表时移除缓存
         */
        JournalPrintHelper.clearLeftNoteCache(this.getView().getPageId(), "export");
        JournalPrintHelper.clearLeftNoteCache(this.getView().getPageId(), "print");
    }
}
