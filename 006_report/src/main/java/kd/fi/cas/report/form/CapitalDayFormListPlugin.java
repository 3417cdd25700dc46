/*
 * Drives the filter panel and query setup of a daily capital report. The user picks a query mode
 * in queryorgtype, either by using organization ("org", field filter_company) or by opening
 * organization ("openorg", field openorg). That choice controls which fields show, how defaults
 * are filled, which rows each F7 picker offers, how verifyQuery checks accounting periods, and
 * which column afterCreateColumn removes. registerListener attaches the picker filters.
 * beforeBindData applies visibility and defaults, and propertyChanged keeps dependent fields
 * consistent when the mode, organizations or category change. verifyQuery can stop a query;
 * beforeQuery adds currency, date and currency-unit items to the filter before the query runs.
 */
package kd.fi.cas.report.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

/**
 * Almost all state lives in the form model, so each handler reads the current queryorgtype and
 * organization fields again rather than caching them.
 */
public class CapitalDayFormListPlugin extends AbstractReportFormPlugin {

    /**
     * Columns read from bd_accountbanks when bank accounts are resolved in openorg mode.
     * acctproperty must stay in this list because queryBankDataByOrgIds joins on it, and
     * bankaccountnumber is exposed under the alias accountnumber.
     */
    private static final String ACCOUNTSIC  = "org.name,id,name,org.id,openorg,openorg.id,openorg.name,bank.finorgtype.name,bank.bank_cate.name,bank.name,acctproperty,bankaccountnumber accountnumber";


    /**
     * Maps a queryorgtype value to the field key of the report column that is dropped in that
     * mode: "org" drops openorgfield and "openorg" drops company. Any other mode value has no
     * entry, so every column is kept.
     */
    private static Map<String,String> filterInfoMap = new HashMap<>();
    static {
        //按使用组织查询时，移除【开户公司】列
        filterInfoMap.put("org", "openorgfield");
        //按开户公司查询时，移除【使用组织】列
        filterInfoMap.put("openorg", "company");

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event){
        ReportQueryParam queryParam = event.getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        String queryorgtype = filterInfo.getString("queryorgtype");
        // Only the two mapped modes remove a column; with a null or unknown mode the column list
        // is left as created.
        if(filterInfoMap.containsKey(queryorgtype)){
            String delFiledColumn = filterInfoMap.get(queryorgtype);
            List<AbstractReportColumn> columns = event.getColumns();
            // Walks from the end so that removing an element does not shift the indexes still to
            // be visited. With columns [a, company, b] in openorg mode, i=2 keeps b, i=1 removes
            // company, and i=0 still reaches a.
            for(int i = columns.size()-1;i>=0;i--){
                // Only plain ReportColumn entries carry a field key here; other
                // AbstractReportColumn kinds are never checked or removed.
                if(columns.get(i) instanceof ReportColumn){
                    ReportColumn column = (ReportColumn) columns.get(i);
                    if(delFiledColumn.equals(column.getFieldKey())){
                        columns.remove(columns.get(i));
                    }
                }
            }
        }
    }
    /**
     * Normalises an organization filter value into rows with an id. If the filter already holds a
     * DynamicObjectCollection it is returned as is. Otherwise the value is treated as a collection
     * of Long ids, which beforeQuery can store, and those ids are reloaded from bos_org.
     */
    private DynamicObjectCollection getDyobj(FilterInfo filterInfo, String field){
        Object fieldValue =filterInfo.getValue(field);
        if(fieldValue instanceof DynamicObjectCollection){
            return filterInfo.getDynamicObjectCollection(field);
        }
        // A null value passes the cast and ends up as an empty collection in queryDyCols, so
        // callers see "nothing selected" instead of null.
        Collection<Long> orgIds = (Collection<Long>)filterInfo.getValue(field);
        return queryDyCols("bos_org", orgIds);
    }

    private DynamicObjectCollection queryDyCols(String formId, Collection<Long> pkIds) {
        // Returns an empty collection without running a query when no ids are given, which makes
        // the emptiness checks in verifyQuery fail cleanly.
        if (pkIds == null || pkIds.size() == 0) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("id", QCP.in, pkIds);
        // Only the id field is selected, so callers may read nothing but getLong("id") from these
        // rows.
        return QueryServiceHelper.query(formId, "id", filter.toArray());
    }



    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The mode is read from the form model, while the organization values come from the query
        // filter. Both must agree for the checks below to pick the right branch.
        String queryorgtype = (String)getModel().getValue("queryorgtype");
        if (filterInfo != null) {
            DynamicObjectCollection org = getDyobj(filterInfo,"filter_company");
            DynamicObjectCollection openOrg = getDyobj(filterInfo,"openorg");
            // Each mode requires its own organization field. The other field may be empty because
            // switching modes clears it in propertyChanged.
            if ((org == null || org.isEmpty()) && "org".equals(queryorgtype)) {
                getView().showTipNotification(ResManager.loadKDString("“使用组织”条件不能为空。", "CapitalDayFormListPlugin_3", "fi-cas-report"), 3000);
            	return false;
            }
            if ((openOrg == null || openOrg.isEmpty()) && "openorg".equals(queryorgtype)) {
            	getView().showTipNotification(ResManager.loadKDString("“开户公司”条件不能为空。", "CapitalDayFormListPlugin_4", "fi-cas-report"), 3000);
            	return false;
            }
            Object date = filterInfo.getValue("filter_date");
            if (date == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写日期条件。", "CapitalDayFormListPlugin_1", "fi-cas-report"), 3000);
                return false;
            }
            // Org mode: every selected using organization must have an accounting period covering
            // the date. The helper returns a map of org id to a value, and a null value for any
            // org triggers the missing-period message.
            if(org != null && "org".equals(queryorgtype)) {
                List<Long> orgIdList = org.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                Map<Long, Long> periodDateMap =
                        PeriodHelper.geBatchPeriodByDate(orgIdList, (Date)date);
                for (Map.Entry<Long,Long> entry : periodDateMap.entrySet()){
                    if(entry.getValue() == null){
                        getView().showTipNotification(ResManager.loadKDString("该日期对应的会计期间不存在。", "CapitalDayFormListPlugin_2", "fi-cas-report"), 3000);
                        return false;
                    }
                }
            }else {
                Set<Long> useOrgIds =new HashSet<>();
                List<QFilter> accountFilter = new ArrayList<>(10);
                List<Long> comListOpenOrg = new ArrayList<>();
                // Reads the same filter items as a name-to-value map so each optional account
                // condition can be looked up by property name.
                Map<String, Object> paramMap = transQueryParam(queryParam);
                DynamicObjectCollection openorgs = (DynamicObjectCollection) paramMap.get("openorg");
                if(openorgs !=null){
                    for(DynamicObject openorg : openorgs){
                        comListOpenOrg.add(openorg.getLong("id"));
                    }
                }

                QFilter openOrgIdFilter = null;
                // The opening-organization condition applies only when at least one opening org is
                // selected.
                if(!comListOpenOrg.isEmpty()) {
                    openOrgIdFilter = new QFilter("openorg.id", QCP.in, comListOpenOrg);
                }
                accountFilter.add(openOrgIdFilter);

                // 银行账户
                QFilter bankFilter = null;

                if (paramMap.get("filter_bankaccountnumber") != null) {
                    DynamicObjectCollection filterBankaccountnumber = (DynamicObjectCollection)paramMap.get("filter_bankaccountnumber");
                    if (EmptyUtil.isNoEmpty(filterBankaccountnumber)) {
                        // Restricts to the accounts picked in filter_bankaccountnumber by primary
                        // key, so for example two chosen accounts yield an id-in filter of those
                        // two keys.
                        bankFilter =
                            new QFilter("id", QCP.in, filterBankaccountnumber.stream().map(DataEntityBase::getPkValue).toArray());
                    }
                }
                accountFilter.add(bankFilter);
                // 账户性质
                QFilter acctpropertyFilter = null;

                if (paramMap.get("accountproperty") != null) {
                    DynamicObjectCollection accountproperty = (DynamicObjectCollection)paramMap.get("accountproperty");
                    if (EmptyUtil.isNoEmpty(accountproperty)) {
                        // Account property values are matched by the primary keys of the selected
                        // account purposes.
                        acctpropertyFilter =
                            new QFilter("acctproperty", QCP.in, accountproperty.stream().map(DataEntityBase::getPkValue).toArray());
                    }
                }
                accountFilter.add(acctpropertyFilter);

                // 开户行
                QFilter bankidFilter = null;

                if (paramMap.get("bank") != null) {
                    DynamicObjectCollection bank = (DynamicObjectCollection)paramMap.get("bank");
                    if (EmptyUtil.isNoEmpty(bank)) {
                        // Opening banks are matched by the primary keys of the chosen banks.
                        bankidFilter =
                            new QFilter("bank", QCP.in, bank.stream().map(DataEntityBase::getPkValue).toArray());
                    }
                }
                accountFilter.add(bankidFilter);

                // 排除虚拟账户
                accountFilter.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                // Runs the account query with all collected conditions plus the rule that excludes
                // virtual accounts.
                DataSet accountBankDataSet = queryBankDataByOrgIds(accountFilter.toArray(new QFilter[accountFilter.size()]));
                for(Row row: accountBankDataSet){
                    long acctId = row.getLong("id");
                    // Each matching account adds the organizations that may use it. The set merges
                    // organizations shared by several accounts, so each is checked only once.
                    useOrgIds.addAll(AccountBankHelper.getUserAuthorityOrgs(acctId));
                }
                // Null ids are dropped before the batch period lookup.
                List<Long> orgIdList = useOrgIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
                Map<Long, Long> periodDateMap =
                        PeriodHelper.geBatchPeriodByDate(orgIdList, (Date)date);
                for (Map.Entry<Long,Long> entry : periodDateMap.entrySet()){
                    if(entry.getValue() == null){
                        getView().showTipNotification(ResManager.loadKDString("该日期对应的会计期间不存在。", "CapitalDayFormListPlugin_2", "fi-cas-report"), 3000);
                        return false;
                    }
                }
            }
            // The exchange-rate table and report currency are checked only after the period checks
            // pass, so a missing period is reported first.
            DynamicObject exratetable = (DynamicObject) filterInfo.getValue("exratetable");
            if (exratetable == null) {
                getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "CapitalSumFormRpt_9", "fi-cas-report"), 3000);
                return false;
            }

            DynamicObject currency = (DynamicObject) filterInfo.getValue("filter_currency");
            if (currency == null) {
                getView().showTipNotification(ResManager.loadKDString("报告币不能为空。", "CapitalSumFormRpt_90", "fi-cas-report"), 3000);
                return false;
            }
        }

        // The base check runs only after all local checks pass; a null filter skips the local
        // checks entirely.
        return super.verifyQuery(queryParam);
    }

    /**
     * 按过滤条件查询银行账户并关联账户用途
     **/
    private DataSet queryBankDataByOrgIds(QFilter[] filter) {
        // Loads the accounts that match the given conditions, restricted to the fields in
        // ACCOUNTSIC.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet("AccountBank",
                "bd_accountbanks", ACCOUNTSIC,
                filter, null);
        // Loads every account purpose with no condition and renames its name field to acctpurpose
        // for the join.
        DataSet acctpurposeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_acctpurpose", "id,name as acctpurpose", null, "");
        // A left join keeps accounts whose acctproperty has no matching purpose, with acctpurpose
        // left empty. The output has all account fields plus acctpurpose.
        return accountDataSet.join(acctpurposeSet, JoinType.LEFT)
                .on("acctproperty", "id")
                .select(accountDataSet.getRowMeta().getFieldNames(), new String[] {"acctpurpose"})
                .finish();
    }

	/**
	 * Shows the organization field for the active mode and hides the other one. The cash-account
	 * field is shown only in org mode because cash accounts are filtered by using organization.
	 */
	private void queryOrgTypeChange(String queryOrgType){
        if("org".equals(queryOrgType)){
            getView().setVisible(true,"filter_company");
            getView().setVisible(false,"openorg");
            getView().setVisible(true,"filter_accountcash");
        }else{
            getView().setVisible(true,"openorg");
            getView().setVisible(false,"filter_company");
            getView().setVisible(false,"filter_accountcash");
        }
    }
    /**
     * Collects the ids from a multi-select basedata value, where each row holds the selected
     * object under fbasedataid. The id is cast to Long, so the primary key must be a Long.
     */
    private List<Long> getIdList(DynamicObjectCollection coll){
        List<Long> idList = new ArrayList<>(coll.size());
        for(int i=0;i<coll.size();i++){
            // For two selected organizations with ids 10 and 20, the result is [10, 20] in row
            // order.
            idList.add((Long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String queryorgtype = (String)getModel().getValue("queryorgtype");
        // Visibility is applied first, and then only the active mode's organization field receives
        // a default.
        queryOrgTypeChange(queryorgtype);
        if ("org".equals(queryorgtype)) {
            defaultOrg();
        }else{
            defaultOpenOrg();
        }
        // In balance-model configuration the mode selector is hidden, so the stored queryorgtype
        // stays as loaded.
        initNotBalanceModel();
    }
    
    /**
     * Fills filter_company, the exchange-rate table and the report currency when the form opens in
     * org mode with no using organization chosen. The preferred organization from
     * getFisBankRollOrg is tried first, then the first initialized authorized organization.
     */
    protected void defaultOrg() {
        DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue("filter_company");
        Long orgId;
        // 查询当前用户是否有银行组织权限
        Long fisBankRollOrg = getFisBankRollOrg();
        // Falls back to the cas application when the form was opened without an application id.
        // The same fallback is repeated in several methods below.
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", 
        		   "47150e89000000ac");
        Object[] arrObj = new Object[0];
        // Defaults apply only when nothing is selected yet and the user has at least one
        // authorized bank organization, so a value the user already holds is never overwritten.
        if (org.isEmpty() && !orgList.isEmpty()) {
            // 初始化使用组织之前，对所有的银行账户使用组织初始化状态进行校验
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
                 new QFilter[] { new QFilter("org", QCP.in, orgList), new QFilter("isfinishinit", QCP.equals, "1") }, null);
            // The whole default step depends on a preferred organization existing. If
            // getFisBankRollOrg returns null, nothing is defaulted, even when coll has initialized
            // organizations.
            if (fisBankRollOrg != null) {
                DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
                    new QFilter[] { new QFilter("org", QCP.in, new Long[] { fisBankRollOrg }), new QFilter("isfinishinit", QCP.equals, "1") }, null);
                // The preferred organization is used only if its cash-management initialization is
                // finished (isfinishinit "1").
                if (!queryFisBankRollOrg.isEmpty()) {
                    getModel().setValue("filter_company", new Object[] { fisBankRollOrg });
                    arrObj = new Object[] { fisBankRollOrg };
                    // 填充汇率表
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
                    // The exchange-rate table is copied from the organization's cash
                    // initialization record.
                    getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                }
                // 若以上不满足，则默认使用组织取初始化的使用组织且启用账簿的组织中默认取第一个组织
                else if (!coll.isEmpty()) {
                    // Falls back to the first row of the finished-initialization query over the
                    // authorized organizations.
                    orgId = coll.get(0).getLong("id");
                    getModel().setValue("filter_company", new Object[] { orgId });
                    arrObj = new Object[] { orgId };
                    // 填充汇率表
                    DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
                    getModel().setValue("exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                }
            }
        }
        // arrObj holds the organization that was defaulted. It stays empty when no default was
        // set, so the currency is left alone.
        if (!CasHelper.isEmpty(arrObj) && arrObj.length > 0) {
        	// 默认报告币
        	DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) arrObj[0]);
        	if (baseCurrency != null) {
        		getModel().setValue("filter_currency", baseCurrency.getPkValue());
        	}
        }
    }
    /**
     * Fills openorg when the form opens in openorg mode and nothing is chosen yet.
     */
    private void defaultOpenOrg(){
        DynamicObjectCollection org = (DynamicObjectCollection) getModel().getValue("openorg");
        // 查询当前用户是否有开户公司权限
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        }else{
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        Set<Long> openOrgList = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId,
                "cas_bankjournalformrpt", "47150e89000000ac");

        if (org.isEmpty() && !openOrgList.isEmpty() ) {
        	// Example: if the authorized set is {5, 8} and the current organization is 8, then 8
        	// is chosen. If the current organization is 3, the first element the set's iterator
        	// yields is chosen.
        	long currentOrgId = RequestContext.get().getOrgId();
        	Long openOrgId = (Long) openOrgList.toArray()[0];
        	if (openOrgList.contains(currentOrgId)) {
        		openOrgId = currentOrgId;
        	}
        	Object[] openOrgIds= new Object[]{openOrgId};
            getModel().setValue("openorg", openOrgIds);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Picker filters are attached once when listeners are registered, and each listener reads
        // the model at the moment the picker opens.
        initF7("cas_bankjournalformrpt");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change row is looked at, which covers the header-level filter fields
        // handled here.
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        if ("filter_company".equals(pro)) {
            // A change of using organization, or an emptied value, invalidates the chosen bank and
            // cash accounts. The category options are then rebuilt with cash allowed, and the
            // method returns early.
            if (CasHelper.isEmpty(getModel().getValue("filter_company")) || !Objects.equals(oldValue, newValue)) {
                getModel().setValue("filter_bankaccountnumber", null);
                getModel().setValue("filter_accountcash", null);
                initSelectedBox(true);
                return;
            }
        }else if(("openorg".equals(pro))){
            if (CasHelper.isEmpty(getModel().getValue("openorg")) || !Objects.equals(oldValue, newValue)) {
                getModel().setValue("filter_bankaccountnumber", null);
                getModel().setValue("filter_accountcash", null);
                // In opening-organization mode the category list is rebuilt without cash choices,
                // leaving only bank.
                initSelectedBox(false);
                return;
            }
        }else if ("queryorgtype".equals(pro)) {
            // On a mode switch the other mode's organization field is cleared and the new mode's
            // default is applied. The account selections are cleared in every case because they
            // belonged to the old organizations.
            String orgType = (String)getModel().getValue("queryorgtype");
            queryOrgTypeChange(orgType);
            if("org".equals(orgType)){
                getModel().setValue("openorg",null);
                defaultOrg();
            }else if("openorg".equals(orgType)){
                getModel().setValue("filter_company",null);
                defaultOpenOrg();
            }

            getModel().setValue("filter_bankaccountnumber",null);
            getModel().setValue("filter_accountcash",null);
        }
        // The category is handled independently of the branches above. It is reached only when
        // those branches did not return.
        if ("category".equals(pro)) {
            categoryChange(newValue);
        }
    }

    /**
     * Rebuilds the category dropdown and selects its first option. With showCash true the order is
     * cash-and-bank, bank, cash, so cash-and-bank is selected; with false only bank remains and is
     * selected.
     */
    private void initSelectedBox(boolean showCash) {
        ComboEdit seldimensionBox = (ComboEdit) this.getView().getControl("category");
        List<ComboItem> items = new ArrayList();
        if(showCash) {
            items.add(new ComboItem(new LocaleString(CategoryEnum.CASHANDBANK.getName()), CategoryEnum.CASHANDBANK.getValue().toString()));
        }
        items.add(new ComboItem(new LocaleString(CategoryEnum.BANK.getName()), CategoryEnum.BANK.getValue().toString()));
        if(showCash) {
            items.add(new ComboItem(new LocaleString(CategoryEnum.CASH.getName()), CategoryEnum.CASH.getValue().toString()));
        }
        seldimensionBox.setComboItems(items);
        getModel().setValue("category",items.get(0).getValue());
    }

    /**
     * Adjusts the account fields to the chosen category, using value "1" for cash, "2" for bank
     * and anything else for both.
     */
    private void categoryChange(Object propValue){
        String queryOrgType = (String)getModel().getValue("queryorgtype");
        boolean isOrg = "org".equals(queryOrgType);
        //cash
        if (propValue.equals("1")) {
            // Cash mode pins accountproperty to one fixed purpose id, then disables and hides it
            // so the user cannot change it. Only the cash-account picker stays visible.
            getModel().setValue("seldimension",1);
            getModel().setValue("accountproperty", new Object[]{"183705600155241472"});
            getView().setEnable(Boolean.FALSE,"accountproperty");
            getView().setVisible(Boolean.FALSE,"accountproperty");
            getView().setVisible(Boolean.FALSE,"bank");
            getView().setVisible(Boolean.TRUE, "filter_accountcash");
            getView().setVisible(Boolean.FALSE,"filter_bankaccountnumber");
            //bank
        } else if (propValue.equals("2")) {
            getView().setEnable(Boolean.TRUE,"accountproperty");
            // Bank mode clears the pinned account property and enables it again so the user can
            // filter by purpose, bank and account number.
            getModel().setValue("accountproperty",new Object[0]);
            getView().setVisible(Boolean.TRUE, "accountproperty");
            getView().setVisible(Boolean.TRUE, "bank");
            getView().setVisible(Boolean.FALSE,"filter_accountcash");
            getView().setVisible(Boolean.TRUE,"filter_bankaccountnumber");
            //cash bank
        }else{
            getView().setEnable(Boolean.TRUE,"accountproperty");
            getModel().setValue("accountproperty",new Object[0]);
            getView().setVisible(Boolean.TRUE, "accountproperty");
            getView().setVisible(Boolean.TRUE, "bank");
            // In the combined category, cash accounts are offered only in org mode, matching
            // queryOrgTypeChange.
            getView().setVisible(isOrg, "filter_accountcash");
            getView().setVisible(Boolean.TRUE,"filter_bankaccountnumber");
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam param) {
        // When filter_company exists in the filter but is empty, it is replaced with the set of
        // every bank organization the user is authorized for. getDyobj later reloads that id set
        // into rows.
        if (param.getFilter().getFilterItem("filter_company") != null
                && param.getFilter().getFilterItem("filter_company").getValue() == null) {
            RequestContext context = RequestContext.get();
            String appId = getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            Set<Long> orgs = OrgHelper.getAuthBankOrgIds(context.getCurrUserId(), appId, getModel().getDataEntityType().getName(),
                    "47150e89000000ac");
            if (orgs.size() > 0) {
                param.getFilter().getFilterItem("filter_company").setValue(orgs);
            }
        }
        DynamicObject filterCurrencyObj = (DynamicObject) getModel().getValue("filter_currency");
        Long currency = null;
        if (filterCurrencyObj != null) {
            currency = (Long) filterCurrencyObj.getPkValue();
        }
        // The selected report currency is added as a separate "currency" item, whose value is null
        // when none was chosen.
        param.getFilter().addFilterItem("currency", currency);
        DynamicObject baseCurrencySel = null;
        // With no currency chosen, the base currency of the first company in the filter is used.
        // It is written both to the query item and back to the form.
        if (currency == null && param.getFilter().getFilterItem("currency") != null
                && param.getFilter().getFilterItem("currency").getValue() == null) {
			Map<String, Object> map = transQueryParam(param);
            if (map.get("filter_company") != null && map.get("filter_company") != "") {
            	DynamicObjectCollection companys = (DynamicObjectCollection) map.get("filter_company");
            	// For example, with companies [10, 20] only organization 10 decides the fallback
            	// currency.
            	if (!companys.isEmpty()) {
    				Long orgId = companys.get(0).getLong("id");
    				baseCurrencySel = OrgHelper.getBaseCurrency(orgId);
    				if (baseCurrencySel != null) {
    					param.getFilter().getFilterItem("currency").setValue(baseCurrencySel.getPkValue());
    					// 设置基本币
    					getModel().setValue("filter_currency", baseCurrencySel.getPkValue());
    				}
                }
            }
        }
        Date date = CasHelper.isEmpty(getModel().getValue("filter_date")) ? null
                : (Date) getModel().getValue("filter_date");
        // addFilterItem is followed by setValue so the date item holds the model's date, which is
        // null when the field is empty.
        param.getFilter().addFilterItem("filter_date", date);
        param.getFilter().getFilterItem("filter_date").setValue(date);
        String currencyUnit = (String) getModel().getValue("filter_currencyunit");
        // The currency unit is passed on under the item name currencyunit, without the filter_
        // prefix.
        param.getFilter().addFilterItem("currencyunit", currencyUnit);
        super.beforeQuery(param);
    }

   
    
    /**
     * 当前组织为资金组织时取当前组织，否则取有权限的第一个银行组织，都没有时返回null
     */
    public Long getFisBankRollOrg() {
		RequestContext requestContext = RequestContext.get();
		DynamicObject currentOrg = checkCurrentBankOrg();
		// A current organization that is a capital organization wins outright, without any
		// permission lookup.
		if(currentOrg!=null && currentOrg.getBoolean("fisbankroll")) {
			return currentOrg.getLong("id");
		}            
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // The permission lookup uses this form's entity name, so the result follows the entity
        // this plugin is attached to.
        List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), appId,
                getModel().getDataEntityType().getName(), "47150e89000000ac");
		if (authorizedBankOrgId != null && !authorizedBankOrgId.isEmpty()) {
			// Falls back to the first authorized bank organization in the order the helper
			// returns.
			return authorizedBankOrgId.get(0);
		}
		return null;
    }
    
    /**
     * 当前组织为资金组织时返回当前组织，否则返回null
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        // The current organization is loaded from the cache by the id in the request context and
        // must exist, since its flag is read directly.
        DynamicObject currentOrg = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        if(currentOrg.getBoolean("fisbankroll")){
    		return currentOrg;
    	}
    	return null;
    }
    
	/**
	 * Builds the account conditions for the bank-account picker. In org mode the helper supplies
	 * the usage-authorization condition for the given organizations; in any other mode accounts
	 * must have one of them as opening organization. The virtual-account exclusion is always
	 * appended, giving two conditions.
	 */
	protected QFilter[] getAcctFilter(List<Long> orgPks) {
		String queryOrgType = (String) getModel().getValue("queryorgtype");
		QFilter[] accountFilter = null;
		if("org".equals(queryOrgType)){
			accountFilter = new QFilter[] { AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgPks) };
		}else{
			accountFilter = new QFilter[] { new QFilter("openorg", "in", orgPks)};
		}
		
		// 获取银行过滤
        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList,accountFilter);
        // 排除虚拟账户
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        return accountFilter;
    }

	/**
	 * 控制数据量
	 */

	private void initF7(String rptEntity) {
		// isTrue is fixed, so the listener below always asks for organizations whose
		// initialization is finished.
		boolean isTrue = true;
		BasedataEdit orgCtrl = (BasedataEdit) this.getControl("filter_company");
		orgCtrl.addBeforeF7SelectListener((beforeF7SelectEvent -> {
			// The permission and initialization filter is added only when the control has no
			// filter of its own.
			if (orgCtrl.getQFilter() == null) {
				DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
					new QFilter[] { new QFilter("isfinishinit", QCP.equals, (isTrue ? "1" : "0")) }, null);
	    		String appId = getView().getFormShowParameter().getAppId();
	    		if (EmptyUtil.isNotEmpty(appId)) {
					appId = AppMetadataCache.getAppInfo(appId).getId();
				}else{
					appId = AppMetadataCache.getAppInfo("cas").getId();
				}
	    		// Organizations offered in the picker are narrowed to the initialized ones
	    		// collected above.
	    		F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent, 
					appId,
	            	rptEntity , "47150e89000000ac", OrgHelper.getIdList(coll));
			}
		}));
		
    	BasedataEdit openOrgCtrl = (BasedataEdit) this.getControl("openorg");
    	openOrgCtrl.addBeforeF7SelectListener((beforeF7SelectEvent -> {
	  		if (openOrgCtrl.getQFilter() == null) {
		  		// This picker always uses the cas application id, unlike the other listeners,
		  		// which prefer the form's own application id.
		  		String appId = AppMetadataCache.getAppInfo("cas").getId();
		  		F7FilterUtil.accountingOrgF7QFilter(beforeF7SelectEvent,
					appId,
					rptEntity, "47150e89000000ac", null);
	    	}
    	}));
		
        BasedataEdit bankNum = (BasedataEdit)this.getControl("filter_bankaccountnumber");
        bankNum.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            // The organizations that limit the account picker follow the active mode:
            // filter_company in org mode, openorg otherwise.
            String queryOrgType = (String)getModel().getValue("queryorgtype");
            String orgFilter = "";
            if("org".equals(queryOrgType)){
                orgFilter = "filter_company";
            }else{
                orgFilter = "openorg";
            }
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue(orgFilter);
            //没有选择使用组织时，业务上不能选到银行账号
            if(null != orgColl && orgColl.size()==0) {
                QFilter qFilter = new QFilter("org.id", "in",new ArrayList<>());
                new LspWapper(beforeF7SelectEvent).setFilters(new QFilter[]{qFilter});
            }else {
                //过滤银行账户
                new LspWapper(beforeF7SelectEvent).setFilters(getAcctFilter(getIdList(orgColl)));
            }
        }));
		BasedataEdit accountcash = this.getControl("filter_accountcash");
		accountcash.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// The filter is written directly into the list parameters instead of going through
			// LspWapper.
			ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String queryOrgType = (String)getModel().getValue("queryorgtype");
            QFilter qFilter;
            // In openorg mode, or with no using organization, the list is restricted to id 0.
            if(CasHelper.isEmpty(getModel().getValue("filter_company")) || "openorg".equals(queryOrgType)) {
                qFilter = new QFilter("id", "=", 0);
            }else {
                DynamicObjectCollection filterCompany = (DynamicObjectCollection)getModel().getValue("filter_company");
                // The using organizations' ids are read from the multi-select rows through
                // fbasedataid_id.
                qFilter = new QFilter("org.id", "in", filterCompany.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList()));
            }
			lsp.getListFilterParameter().setFilter(qFilter);
		});


		
		BasedataEdit bankCtrl = (BasedataEdit)this.getControl("bank");
		bankCtrl.addBeforeF7SelectListener((beforeF7SelectEvent -> {
			ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter notVirtualBankQf = VisibleVirtualAcctHelper.notVirtualBankQf();
			// The non-virtual bank filter is applied only when the helper returns a non-empty
			// condition; otherwise the bank list is left unfiltered.
			if (CasHelper.isNotEmpty(notVirtualBankQf)) {
				lsp.getListFilterParameter().setFilter(notVirtualBankQf);
			}
		}));
	}
	
    /**
     * 将过滤条件转化为map
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        // Builds a name-to-value map of the filter items. If two items share a property name, the
        // later one overwrites the earlier.
        Map<String, Object> paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    private void initNotBalanceModel() {
        // Under the balance model only the default queryorgtype value applies, because the
        // selector is hidden and cannot be changed.
        if (ExtendConfigHelper.useBalanceModel()) {
            getView().setVisible(Boolean.FALSE,"queryorgtype");
        }
    }



}
