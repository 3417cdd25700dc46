/*
 * Runs the cash-management initialization list. Before each list query, the nested data provider
 * deletes unfinished records whose organization is missing or is not a bank organization. It then
 * creates a blank record for each authorized bank organization that has none. Toolbar handlers
 * read the selection from the billlistap control and check it (row count, permission, setup
 * complete, initialization finished, existing cashier documents) before opening the setup dialog,
 * the initialization bill, the reset-balance form or the related-bill view. The setup and
 * initialization forms register the refreshlist callback, so closing them refreshes the list, as
 * do the batch and single initialization operations.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;

public class CashMgtInitSetList extends AbstractListPlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three item keys are registered here; itemClick compares keys after
        // lower-casing them, so the registered names must be lower case to match their case
        // labels.
        this.addItemClickListeners("tblset","tblinit","navbill");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> fastFilterCols = args.getFastFilterColumns();
        // Drops the billno column from the fast filter panel; the other fast filter columns are
        // kept as supplied.
        fastFilterCols.removeIf(fCol -> {
            String fieldName = fCol.getFieldName();
            return "billno".equals(fieldName);
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // Appends a condition that billno differs from the current user id to the list query
        // filters before the base class processes the event.
        QFilter qfilter = new QFilter("billno","!=",RequestContext.get().getUserId());
        filters.add(qfilter);
        e.setQFilters(filters);
        super.setFilter(e);
    }

    @Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
        // Keys are lower-cased with a fixed English locale, so the comparison does not depend on
        // the server's default locale.
        switch (key.toLowerCase(Locale.ENGLISH)){
            case "tblset":
                // Setup may run on several rows at once; the permission check covers every
                // selected organization, while the finished and existing-data checks pass if any
                // selected record matches.
                if(!isSelectRows()){
                    getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作。","CashMgtInitSetList_0", "fi-cas-formplugin",new Object[0]));
                    return;
                }
				if (!checkFinishInitPerm()) {
					getView().showErrorNotification(
							ResManager.loadKDString("没有当前选中组织结束初始化的权限。", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
					return;
				}
                if(isFinishInit()==true){
                    getView().showErrorNotification(ResManager.loadKDString("当前组织已经结束初始化，不能重新进行初始设置。","CashMgtInitSetList_2", "fi-cas-formplugin",new Object[0]));
                    return;
                }
                else if(isInitSet()==true && isHasCasData()==true){
                    getView().showErrorNotification(ResManager.loadKDString("当前组织已发生出纳后续业务，包括调拨申请单、付款单、收款单、代发单、外币兑换单、银行日记账和现金日记账。初始设置不可修改。","CashMgtInitSetList_3", "fi-cas-formplugin",new Object[0]));
                    break;
                }
                this.showSetForm();
                break;
            case "tblinit":
                // Initialization opens one bill for one organization, so exactly one row is
                // required here, unlike the setup branch.
                if(!isSelectRows()){
                    getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作。","CashMgtInitSetList_0", "fi-cas-formplugin",new Object[0]));
                    return;
                }
                else if(!isSelectSingleRow()){
                    getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请选择单行操作。","CashMgtInitSetList_4", "fi-cas-formplugin",new Object[0]));
                    return;
                }
				if (!checkFinishInitPerm()) {
					getView().showErrorNotification(
							ResManager.loadKDString("没有当前选中组织结束初始化的权限。", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
					return;
				}
                // isInitSet succeeds only when standard currency, period type, start period and
                // exchange-rate table are all filled, so a half-finished setup also leads to the
                // error below.
                if(isInitSet()==true){
                    this.showInitForm();
                }
                else{
                    getView().showErrorNotification(ResManager.loadKDString("请先进行初始设置，之后再进行初始化操作。","CashMgtInitSetList_5", "fi-cas-formplugin",new Object[0]));
                }
                break;
            case "navbill":
                if(!isSelectRows()){
                    getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作。","CashMgtInitSetList_0", "fi-cas-formplugin",new Object[0]));
                    return;
                }
                // Related bills exist only for records that have completed setup; without that,
                // the user gets a tip instead of an empty tracking view.
                if(!isInitSet()){
                    getView().showTipNotification(ResManager.loadKDString("无关联数据。","CashMgtInitSetList_6", "fi-cas-formplugin",new Object[0]));
                    return;
                }
                this.navigateRelationBills();
                break;
            case "resetinitbalance":
            	// An empty selection returns silently in this branch, whereas the other branches
            	// show an error notification.
            	if(!isSelectRows()){
                    return;
                }
                if(!isSelectOneRow()){
                    getView().showErrorNotification(ResManager.loadKDString("请选择单条数据进行操作。", "CashMgtInitSetList_8", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if(!isFinishInit()){
                    getView().showErrorNotification(ResManager.loadKDString("请先对选中数据的组织进行初始化。", "CashMgtInitSetList_9", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            	BaseShowParameter showForm =new BaseShowParameter();
            	showForm.setFormId("cas_resetinitbalance");
            	BillList list = this.getView().getControl("billlistap");
            	ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
            	// Only the org field is loaded; both its primary key and its id are passed on, so
            	// the reset form receives the organization in two forms.
            	DynamicObject info = BusinessDataServiceHelper.loadSingle(initInfo.getPrimaryKeyValue(), "cas_cashmgtinit", "org");
            	DynamicObject org = info.getDynamicObject("org");
                showForm.setCustomParam("org", org.getPkValue());
                showForm.setCustomParam("orgId", org.getLong("id"));
                // Opens as a new main tab rather than a modal, and registers no close callback, so
                // the list is not refreshed when this form closes.
                showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showForm);
                break;
            default:
                break;
        }
	}
    /**
     * 判断是否选中行
     */
    private boolean isSelectRows(){
        // Returns false for both a null and an empty selection.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if(selectedRows!=null&& selectedRows.size()!=0)
            return true;
        return false;
    }

    private boolean isSelectOneRow(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Exactly one row passes; zero or several rows fail, which differs from isSelectSingleRow.
        if(selectedRows!=null&& selectedRows.size()==1)
            return true;
        return false;
    }
    /**
     * 判断是否是单行数据
     */
    private boolean isSelectSingleRow(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Returns true for a null selection, zero rows or one row, and false only for two or more.
        // Callers therefore check isSelectRows first.
        if(selectedRows!=null&& selectedRows.size()>1)
            return false;
        return true;
    }
    /**
     * 判断是否结束初始化
     */
    private boolean  isFinishInit(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if(selectedRows!=null){
            // Loads the full records for all selected rows in one call; one finished record is
            // enough to return true, even if the others are unfinished.
            List<Object> pkIds = selectedRows
                    .stream()
                    .map(ListSelectedRow:: getPrimaryKeyValue)
                    .collect(Collectors.toList());
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("cas_cashmgtinit");
            DynamicObject[] infoArr = BusinessDataServiceHelper.load(pkIds.toArray(), dataEntityType);
            if(infoArr!=null){
                for(DynamicObject info :infoArr){
                    if(info.getBoolean("isfinishinit"))
                        return true;
                }
                return false;
            }
        }
        return false;
    }
    /***
     * 是否设置了初始设置
     */
    private boolean isInitSet(){
        BillList list = this.getView().getControl("billlistap");
        // Unlike the other checks, this one does not test the selection for null before streaming
        // it.
        Set<Object> pkIds = list.getSelectedRows()
                .stream()
                .map(ListSelectedRow:: getPrimaryKeyValue)
                .collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id","in",pkIds);
        String selectorStr = "id,org,standardcurrency,periodtype,startperiod,exratetable";
        DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit",
                selectorStr,new QFilter[]{qfilter});
        for(DynamicObject info : infoArr){
            if(info == null)
                continue;
            // A record counts as set up only if all four reference fields are non-null; with
            // several rows selected, one complete record makes the result true.
            if(info.getDynamicObject("standardcurrency") !=null&&info.getDynamicObject("periodtype") !=null
                    &&info.getDynamicObject("startperiod") !=null&&info.getDynamicObject("exratetable") !=null ){
                return true;
            }

        }

        return false;
    }
    /**
     * 是否存在出纳单据
     */
    private boolean isHasCasData(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRow = list.getSelectedRows();
        if(selectedRow!=null){
            // Primary keys are collected into a set, so duplicate selections cause only one load.
            Set<Object> pkIds = selectedRow.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id","in",pkIds);
            DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit",
                    "id,org",new QFilter[]{idFilter});
            boolean haspaybill = false;
            for(DynamicObject info :infoArr){
                if (info == null)
                    continue;
                DynamicObject org_temp = info.getDynamicObject("org");
                if(org_temp==null)
                    continue;
                // For each organization, seven document types are checked with exists queries in
                // turn, and the first hit returns true. Example: an organization with only a cash
                // journal passes the first six queries and stops at cas_cashjournal.
                long orgid = org_temp.getLong("id");
                QFilter qfilter = new QFilter("org","=",orgid);
                haspaybill = QueryServiceHelper.exists("cas_paybill",new QFilter[]{qfilter});
                if(haspaybill)
                    return true;
                boolean hasrecbill = QueryServiceHelper.exists("cas_recbill",new QFilter[]{qfilter});
                if(hasrecbill)
                    return true;
                boolean hasagentpaybill = QueryServiceHelper.exists("cas_agentpaybill",new QFilter[]{qfilter});
                if(hasagentpaybill)
                    return true;
                // Transfer applications store the organization in applyorg rather than org, so
                // this query uses its own filter.
                boolean hasTransferPlay = QueryServiceHelper.exists("cas_transferapply",new QFilter[]{new QFilter("applyorg","=",orgid)});
                if(hasTransferPlay)
                	return true;
                boolean hasExchangeBill = QueryServiceHelper.exists("cas_exchangebill",new QFilter[]{qfilter});
                if(hasExchangeBill)
                	return true;
                boolean hasBankJournal = QueryServiceHelper.exists("cas_bankjournal",new QFilter[]{qfilter});
                if(hasBankJournal)
                	return true;
                boolean hasCashJournal = QueryServiceHelper.exists("cas_cashjournal",new QFilter[]{qfilter});
                if(hasCashJournal)
                	return true;
            }
        }
        return false;
    }
    /**
     * 列表双击行事件
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
        super.listRowDoubleClick(e);
        // The default double-click action is cancelled in both branches; the handler either shows
        // an error or opens the initialization bill itself.
        if(!this.isInitSet()){
        	this.getView().showErrorNotification(ResManager.loadKDString("请先进行初始设置，之后再进行初始化操作。","CashMgtInitSetList_5", "fi-cas-formplugin",new Object[0]));
        	e.setCancel(true);
        }
        else{
            e.setCancel(true);
            if (!checkFinishInitPerm()) {
                getView().showErrorNotification(
                        ResManager.loadKDString("没有当前选中组织结束初始化的权限。", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
                return;
            }
            this.showInitForm();
        }
    }

    /**
     * 显示出纳初始设置界面
     */
    private void showSetForm(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Only the reference values of infos[0] prefill the dialog, while the organization ids of
        // every loaded record are passed as a list, so one setup is applied across the selected
        // organizations.
        if(selectedRows.size()!=0){
            List<Object> pks = new ArrayList<>();
            for(ListSelectedRow row :selectedRows){
                pks.add(row.getPrimaryKeyValue());
            }
            QFilter[] filters = new QFilter[]{new QFilter("id","in",pks)};
            String selectorStr = "id,org,standardcurrency,periodtype,startperiod,exratetable";
            DynamicObject[] infos = BusinessDataServiceHelper.load("cas_cashmgtinit",
                    selectorStr,filters);
            List<Long> orgPks = new ArrayList<>(infos.length);
            for(DynamicObject info :infos){
                // Reads the organization id through the dotted path org.id of the loaded
                // reference.
                orgPks.add(info.getLong("org.id"));
            }

            DynamicObject info =infos[0];
            Long id =info.getLong("id");
            // Each reference is passed as its id, or as null when it is not yet set, so the dialog
            // can tell empty fields from filled ones.
            Long standardcurrency = info.getDynamicObject("standardcurrency") != null?
                    info.getDynamicObject("standardcurrency").getLong("id")
                    :null;
            Long periodtype = info.getDynamicObject("periodtype")!=null?
                    info.getDynamicObject("periodtype").getLong("id")
                    :null;
            Long startperiod = info.getDynamicObject("startperiod")!=null?
                    info.getDynamicObject("startperiod").getLong("id")
                    :null;
            Long exratetable = info.getDynamicObject("exratetable")!=null?
                    info.getDynamicObject("exratetable").getLong("id")
                    :null;
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cas_cashmgtinitset");
            parameter.setCustomParam("id",id);
            parameter.setCustomParam("org",orgPks);
            parameter.setCustomParam("standardcurrency",standardcurrency);
            parameter.setCustomParam("periodtype",periodtype);
            parameter.setCustomParam("startperiod",startperiod);
            parameter.setCustomParam("exratetable",exratetable);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The refreshlist action id routes the close back to closedCallBack, which reloads the
            // list.
            parameter.setCloseCallBack(new CloseCallBack(this,"refreshlist"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The return data is expected to be a map holding an org entry; if it is present, the
        // initialization bill opens for that organization, otherwise the list is only refreshed.
        if("opencashmgtinitform".equalsIgnoreCase(e.getActionId())){
            Map<String, Object> resultMap =(Map<String, Object>) e.getReturnData();
            if (resultMap != null) {
                DynamicObject org = (DynamicObject) resultMap.get("org");
                Long orgid = null;
                if(org!=null){
                    orgid = org.getLong("id");
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("cas_cashmgtinit");
                parameter.setCustomParam("orgid", orgid);
                // Reuses the show type of this list's own form configuration and targets the tabap
                // container, so the bill opens in the same way as the list.
                ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
                parameter.getOpenStyle().setTargetKey("tabap");
                parameter.getOpenStyle().setShowType(showType);
                parameter.setCloseCallBack(new CloseCallBack(this,"refreshlist"));
                this.getView().showForm(parameter);
            }
            else{
                this.getView().invokeOperation("refresh");
            }
        }
        else if("refreshlist".equalsIgnoreCase(e.getActionId())){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // After any batch or single finish or reverse initialization, the list is refreshed so the
        // isfinishinit status shown matches the stored data.
        if("antiinitbatch".equals(operateKey) || "finishinitbatch".equals(operateKey)
        		|| "antiinit".equals(operateKey) || "finishinit".equals(operateKey)){
            this.getView().invokeOperation("refresh");
        }
    }
    /**
     * 显示初始化界面
     */
    private void showInitForm(){
        BillList list = this.getView().getControl("billlistap");
        // Uses the current row rather than the whole selection; callers have already ensured that
        // only one row is selected.
        ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
        if(initInfo !=null){
            DynamicObject info = BusinessDataServiceHelper.loadSingle(initInfo.getPrimaryKeyValue(),
                    "cas_cashmgtinit","org.id");
            // Reads the organization id with the dotted path org.id, which is the only field
            // loaded for this record.
            long orgid =info.getLong( "org.id");

            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("cas_cashmgtinit");
            parameter.setCustomParam("orgid", orgid);
            ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap");
            parameter.getOpenStyle().setShowType(showType);
            parameter.setCloseCallBack(new CloseCallBack(this,"refreshlist"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

	private boolean checkFinishInitPerm() {
		BillList list = this.getView().getControl("billlistap");
		ListSelectedRowCollection initInfos = list.getSelectedRows();
		// Each selected row is checked against its own main organization, and the first denial
		// returns false. An empty selection returns true, so callers test the selection first.
		for (ListSelectedRow initInfo : initInfos) {
			if (initInfo != null) {
				long orgid = initInfo.getMainOrgId();
				String appId = this.getView().getFormShowParameter().getAppId();
				// The app id comes from this form's show parameter, so the check runs in the
				// context of the application that opened the list.
				boolean isOk = PermissionHelper.checkCurrentUserPermission(appId, orgid, "cas_cashmgtinit", "4730fc9f000005ae");
				if (isOk == false) {
					return false;
				}
			}
		}
		return true;
	}

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default data provider, so the pruning and record creation in doProcess run
        // before the list data is queried.
        args.setListDataProvider(new CashMgtInitSetDataProvider());
    }
    
    static class CashMgtInitSetDataProvider extends BeforeQueryListDataProvider{

        public CashMgtInitSetDataProvider() {
        }
        @Override
        public void doProcess() {
            // Pruning runs before creation, so records removed for non-bank organizations are not
            // recreated in the same pass unless the organization list below includes them.
            deleteNotBankOrg();
            // 准备生成出纳初始化数据
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
                    "cas_cashmgtinit","47150e89000000ac");
            // needInsert always returns true, so creation depends only on a non-empty list of
            // authorized bank organizations.
            if(orgIds!=null&&orgIds.size()>0&&needInsert()==true){
                QFilter qFilter = new QFilter("org","in",orgIds);
                DynamicObject[] casInit = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org", new QFilter[]{qFilter});
                // No existing records for these organizations means every authorized organization
                // gets a new record.
                if(casInit == null || casInit.length == 0){
                    initSave(orgIds);
                    return;
                }
                // Example: authorized organizations [1, 2, 3] with existing records for 2 leave
                // [1, 3] after removeIf, and only those two records are created.
                Set<Long> existOrgIds = Arrays.stream(casInit).map(i -> i.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
                if(existOrgIds.size()>0){
                    orgIds.removeIf(existOrgIds::contains);
                    initSave(orgIds);
                }
            }
        }
    }

    private static boolean needInsert(){
        return true;
    }
    
    private static void deleteNotBankOrg(){
        // 取cas_cashmgtinit
        QFilter filter = new QFilter("isfinishinit","=", "0");
        //查询出纳初始化
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit","id,org", new QFilter[]{ filter});
        if(CasHelper.isEmpty(inits)) {
            return;
        }
        Set<Long> dels = new HashSet<>();
        List<Long> initOrgIds = new ArrayList<>();
        for(DynamicObject init: inits) {
            DynamicObject org = init.getDynamicObject("org");
            // Records without an organization are collected by id, because they cannot be matched
            // through the org filter.
            if(org == null) {
                dels.add(init.getLong("id"));
            }else {
                initOrgIds.add(org.getLong("id"));
            }
            
        }
        // 查询上述的org，非银行组织
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org",new QFilter[] {
                new QFilter("id", "in", initOrgIds),
                new QFilter("fisbankroll", "=", "0") });
        if(orgs != null && orgs.size() > 0) {
            List<Long> orgids =new ArrayList<>(orgs.size());
            for(Object org: orgs.keySet()) {
                orgids.add(Long.parseLong(String.valueOf(org)));
            }
            QFilter delFilter = new QFilter("org", "in", orgids);
            if(dels.size() > 0) {
                // The id condition is OR-ed onto the org condition, so a single delete call
                // removes both groups of records.
                delFilter.or(new QFilter("id", "in",dels));
            }
            DeleteServiceHelper.delete("cas_cashmgtinit", new QFilter[] { delFilter });
        }
    }

    /**
     初始化数据
     */
    private static void initSave(List<Long> orgIds){
        // A null or empty list returns without touching metadata or saving anything.
        if(orgIds == null || orgIds.size() == 0){
            return;
        }
        MainEntityType entityType =  MetadataServiceHelper.getDataEntityType("cas_cashmgtinit");
        List<DynamicObject> unInitSetObjectList = new ArrayList<>(orgIds.size());
        for(int i=0;i<orgIds.size();i++){
            long orgid = orgIds.get(i);

            DynamicObject initInfo = new DynamicObject(entityType);
            // Each new record starts with isfinishinit 0 and billstatus A, which deleteNotBankOrg
            // and isFinishInit treat as an unfinished initialization.
            initInfo.set("org",orgid);
            initInfo.set("creator",Long.valueOf(RequestContext.get().getUserId()));
            initInfo.set("createtime",new Date());
            initInfo.set("isfinishinit","0");
            initInfo.set("billstatus","A");
            unInitSetObjectList.add(initInfo);
        }
        if(unInitSetObjectList !=null && unInitSetObjectList.size()>0){
            // All new records are saved in one batch call.
            SaveServiceHelper.save(unInitSetObjectList.toArray(new DynamicObject[]{}));
        }
    }

    private void navigateRelationBills() {
        List<Long> orgIds = selectOrgIds();
        QFilter[] filter = new QFilter[]{new QFilter("org", "in", orgIds)};
        String selectFields = "id";
        // Finds the reset-initial-balance bills of the selected organizations by their org field.
        DynamicObject[] restBalanceBills = BusinessDataServiceHelper.load("cas_resetinitbalance", selectFields, filter);

        List<Long> billIds = new ArrayList<>(restBalanceBills.length);
        List<Tuple<String, List<Long>>> tuples = new ArrayList<>(2);
        for (DynamicObject resetBill : restBalanceBills) {
            billIds.add(resetBill.getLong("id"));
        }
        // The tuple is added only if at least one bill exists; otherwise an empty list is passed
        // to the tracking helper.
        if (billIds.size() > 0) {
            tuples.add(new Tuple<>("cas_resetinitbalance", billIds));
        }

        CasBotpHelper.showTrackParameter(tuples, getView());
    }

    private List<Long> selectOrgIds() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        List<Long> orgIds = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            // Uses each selected row's main organization id directly, without loading the record.
            Long orgId = selectedRow.getMainOrgId();
            orgIds.add(orgId);
        }
        return orgIds;
    }
}
