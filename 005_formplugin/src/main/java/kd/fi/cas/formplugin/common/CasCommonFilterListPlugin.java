/*
 * Drives the filter panel of a fund-account list. When the panel is built, it fills the account,
 * foreign-currency account and currency columns with choices drawn from the selected
 * organizations, and it rebuilds them after each search. State is shared through the selected org
 * and account id lists, the accounts loaded into acctsShow, and the page cache. The cache holds
 * the open flag, the chosen org id and a JSON copy of the selected org ids. A search click caches
 * the new picks and clears the account picks when the org set has changed, then reruns container
 * init with the saved args. The cached org list also limits the accounts offered in F7 lookups,
 * and subclasses name the account entity through getAcctEntity.
 */
package kd.fi.cas.formplugin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金管理弹出式多列过滤共同父类
 */
@SdkDeprecated
public abstract class CasCommonFilterListPlugin extends AbstractListPlugin {
    /**
     * Org ids whose accounts fill the combos. Entries may be String (from the search event or the
     * first-org cache) or Long (from the org combo), so readers parse them via toString.
     */
    protected List<Object> selectedOrgIdList = new ArrayList<Object>();
    /**
     * Account ids picked in the last search; when non-empty they, not acctsShow, decide the
     * currency choices.
     */
    protected List<Object> selectedAcctIdList = new ArrayList<Object>();
    /**
     * Accounts loaded for the selected orgs; initFilterItems must load it before getAcctItems and
     * getCurrencyItems read it.
     */
    protected DynamicObject[] acctsShow;
    /**
     * Kept from container init so that a search click can rerun filterContainerInit with the same
     * columns.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Once a search has set it, later container inits rebuild the combo items instead of only the
     * first init doing so.
     */
    protected boolean isSearchClick;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
    /**
     * 列表过滤条件界面初始化
     * 为多列过滤字段：账号，币别，外币账户 设置值
     * 保存当前选中的组织，账号列表显示选中组织对应的账号
     *
     * @param args 过滤区域初始化事件的参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        initArgs = args;
        //第一次打开界面，获取第一个组织传入账号列表获取对应的账号名称填值
        if (getPageCache().get("isPageOpen") == null){
            //缓存当前查询的组织，后面查询字段如果是账号，判断当前选中的组织是否改变，改变账号查询字段则不设值。
            getPageCache().put("isPageOpen","true");
            // The first org must be cached before the items are built, because initFilterItems
            // falls back to all orgs only when the selected list is still empty.
            cacheFirstSelectedOrg(args);
            initFilterItems(args);
        }else if(isSearchClick){
            initFilterItems(args);
        }
    }
    protected void initFilterItems(FilterContainerInitArgs args) {
        // An empty selection, for example when no first org was found, means every org offered in
        // the org combo is used.
        if(selectedOrgIdList.size()<1){
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }
        //根据当前组织账号列表，获取对应账号信息
        acctsShow = getAcctsShowByOrg(selectedOrgIdList);
        List<ComboItem> acctItems = getAcctItems();

        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // 清空组织字段默认值
            String fieldName = commonFilterColumn.getFieldName();
            if (isOrgFilterColumn(fieldName)) {
                commonFilterColumn.setDefaultValue("");
            }
            // 为账号字段设置值
            if (!"accountbank.acctstatus".equals(fieldName) && isBankAccountFilterColumn(commonFilterColumn.getFieldName())) {
                //重新设置账号初始化数据，不用原来的值
                if (!isSearchClick)
                    acctItems=getAllAcctItems(args);

                // On the first build the account column lists accounts of every org in the org
                // combo; after a search it lists only accounts of the selected orgs. The old items
                // are cleared and the default blanked, so no earlier account stays preselected.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue("");
            }
            // 为外币账户字段设置值
            if (fieldName.startsWith("accountcash.")) {
                // Foreign-currency account columns always get the selected-org items, even on the
                // first build.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue("");
            }
            // 为币别字段设置下拉值
            if (fieldName.startsWith("currency.")) {
                // Currencies come from the accounts picked in the search if there are any, else
                // from the selected orgs' accounts.
                List<ComboItem> currencyItems = getCurrencyItems();
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(currencyItems);
                commonFilterColumn.setDefValue("");
            }
        }
    }

    /**
     * 缓存上次选择的组织，用于后面查询时关联查询组织下账号信息，同时如果组织改变重新设置账号信息
     * @param args
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {

        String firstOrgId = null;
        //若为默认打开列表则判断当前选择组织是否与登录组织相同，相同则缓存当前组织否则默认缓存第一个组织id
        if (isDefaultOpen()) {
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                if (isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                    List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                    if (orgItems != null && orgItems.size() > 0) {
                        //获取登录组织,判断是否在选择List中存在，存在则将登陆组织设置为默认打开组织
                        String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                        for (int i = 0; i < orgItems.size(); i++) {
                            ComboItem item = orgItems.get(i);
                            if (item.getValue().equals(loginOrg)) {
                                firstOrgId = loginOrg;
                                break;
                            }
                        }
                        // Login org not offered: take the column's first default value, else the
                        // first combo value.
                        if (firstOrgId == null) {
                            List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                            if (defaultVals != null && defaultVals.size() > 0) {
                                firstOrgId = (String) defaultVals.get(0);
                            } else {
                                firstOrgId = orgItems.get(0).getValue();
                            }
                        }
                    }
                }
            }
        } else {
            //若为自定义组织打开列表则获取传入组织默认为选中组织
            firstOrgId = getView().getFormShowParameter().getCustomParam("org.id").toString();
        }
        // Stays null when no org column has items; the list then remains empty and initFilterItems
        // later takes all orgs.
        if (firstOrgId != null) {
            selectedOrgIdList.add(firstOrgId);
        }
        //缓存当前查询的组织，后面查询字段如果是账号，判断当前选中的组织是否改变，改变账号查询字段则不设值。
        cacheSelectedOrgIdList(selectedOrgIdList);
        // The JSON list cached above is what cacheCommonFilter compares against and what
        // filterContainerBeforeF7Select uses to limit account lookups.
        getPageCache().put("org.id",firstOrgId);
    }

    /**
     * 过滤条件区域针对过滤字段的查询事件(如：查询按钮)，处理用户选择的过滤字段的事件。
     *
     * @param args 查询事件的参数
     */
    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Set before the rebuild so that filterContainerInit takes its search branch.
        isSearchClick = true;
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only a search carrying common filter values triggers caching and a rebuild; other
        // searches leave the combos as they are.
        if (filterValues.containsKey("customfilter")) {
            cacheCommonFilter(getPageCache(), args.getSearchClickEvent());
            //按新的过滤条件重新初始化过滤字段
            filterContainerInit(initArgs);
        }
    }

    /**
     * 获取全部组织id
     *
     * @param args 过滤区域界面初始化事件的参数
     */
    @SuppressWarnings("unchecked")
    protected List<Long> getAllOrgIdList(FilterContainerInitArgs args) {
        //全部组织Id List
        List<Long> orgIdList = new ArrayList<>();
        //遍历多列过滤字段，获取所有组织Id
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                //获取当前多列过滤字段组织下拉列表
                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                for (int i = 0; i < orgItems.size(); i++) {
                    ComboItem item = orgItems.get(i);
                    // The blank value is the combo's empty choice; it is skipped because
                    // Long.valueOf("") would throw NumberFormatException.
                    if (!item.getValue().equals("")) {
                        orgIdList.add(Long.valueOf(item.getValue()));
                    }

                }
            }
        }
        return orgIdList;
    }

    /**
     * 判断是否为账号字段
     */
    protected boolean isBankAccountFilterColumn(String filterColumnName) {
        // Example: "accountbank.name" qualifies, "accountbank.bank.name" does not because it has
        // two dots.
        return (filterColumnName.startsWith("accountbank.") || filterColumnName.startsWith("bankaccount.")) && this.containsOnePoint(filterColumnName);
    }

    /**
     * 最多包含一个点
     */
    private boolean containsOnePoint(String filterColumnName) {
        int count = 0;
        // The loop body is empty. ++count runs only on a dot, and the condition fails once count
        // exceeds 1, so the loop stops at the second dot. Example: "a.b.c" ends with count 2, so
        // the result is false.
        for (int i = 0; i < filterColumnName.length() && (filterColumnName.charAt(i) != '.' || ++count <= 1); i++)
            ;
        return count <= 1;
    }

    /**
     * 该字段是否为组织字段
     *
     * @param filterColumnName 当前查询字段
     * @return 是否为组织字段
     */
    protected boolean isOrgFilterColumn(String filterColumnName) {
        return filterColumnName.startsWith("org.");
    }

    /**
     * 获取账号列表显示数据
     */
    protected List<ComboItem> getAcctItems() {
        List<ComboItem> acctItems = new ArrayList<>();
        if (acctsShow != null && acctsShow.length > 0) {
            for (int i = 0; i < acctsShow.length; i++) {
                DynamicObject cashAcct = acctsShow[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cashAcct.getString("name")));
                item.setValue(cashAcct.getString("id"));
                acctItems.add(item);
            }
        } else {
            // Placeholder with value 0 keeps the combo from being empty when no accounts were
            // loaded.
            ComboItem item = new ComboItem(new LocaleString(""), "0");
            acctItems.add(item);
        }
        return acctItems;

    }

    /**
     * 获取全部组织下的账号列表显示数据
     */
    protected List<ComboItem> getAllAcctItems(FilterContainerInitArgs args) {
        // 初始化可用组织ID列表
        ArrayList<Long> orgIdList = new ArrayList<Long>();
        // 遍历多列过滤字段，获取所有组织ID
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (isOrgFilterColumn(commonFilterColumn.getFieldName())) {
                // 获取当前多列过滤字段组织下拉列表
                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                // Unlike getAllOrgIdList, org columns with a null or empty combo are skipped here.
                if(orgItems==null||orgItems.size()<=0){
                    continue;
                }
                // 遍历每一个组织,添加到组织列表
                for (int i = 0; i < orgItems.size(); i++) {
                    ComboItem item = orgItems.get(i);
                    if (!"".equals(item.getValue())) {
                        orgIdList.add(Long.parseLong(item.getValue()));
                    }
                }
            }
        }

        // The account filter covers every org offered in the combo, not just the selected ones.
        // For bd_accountbanks the VisibleVirtualAcctHelper filter is appended as a further
        // condition.
        QFilter[] accountFilter = AccountBankHelper.getAccountFilter(orgIdList);
        if ("bd_accountbanks".equals(this.getAcctEntity())) {
            ArrayList<QFilter> qFilterArrayList = new ArrayList<QFilter>(2);
            Collections.addAll(qFilterArrayList, accountFilter);
            qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        }
        // Only id and name are used to build the items below.
        DynamicObject[] acctsData = BusinessDataServiceHelper.load(this.getAcctEntity(),
                "id,name,number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*", accountFilter);
        ArrayList<ComboItem> acctItems = new ArrayList<ComboItem>();
        // 给账号列表添加item
        if (acctsData != null && acctsData.length > 0) {
            for (int i = 0; i < acctsData.length; i++) {
                DynamicObject cashAcct = acctsData[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cashAcct.getString("name")));
                item.setValue(cashAcct.getString("id"));
                acctItems.add(item);
            }
        } else {
            ComboItem item = new ComboItem(new LocaleString(""), "0");
            acctItems.add(item);
        }
        return acctItems;
    }

    /**
     * 获取币别下拉列表显示数据
     */
    protected List<ComboItem> getCurrencyItems() {
        List<ComboItem> currencyItems = new ArrayList<>();
        DynamicObject[] coll = null;
        // No accounts picked in the search means all accounts of the selected orgs feed the
        // currency list.
        if (selectedAcctIdList.isEmpty()) {
            coll = acctsShow;
        } else {
            coll = getAcctsShow(selectedAcctIdList);
        }

        if (coll != null && coll.length > 0) {
            for (int i = 0; i < coll.length; i++) {
                DynamicObject cashAcct = coll[i];
                // cas_accountcash rows are loaded with isbycurrency rather than ismulcurrency, so
                // they are skipped. If every row is skipped, the list comes back empty without the
                // placeholder.
                if("cas_accountcash".equals(cashAcct.getDataEntityType().getName()))
                    continue;
                // Single-currency accounts contribute their default currency. Multi-currency
                // accounts contribute each entry of their currency collection.
                if (!cashAcct.getBoolean("ismulcurrency")) {
                    DynamicObject defaultCurrency = cashAcct.getDynamicObject("defaultcurrency");
                    if (defaultCurrency != null) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(defaultCurrency.getString("name")));
                        item.setValue(defaultCurrency.getString("id"));
                        if (!currencyItems.contains(item)) {
                            currencyItems.add(item);
                        }
                    }
                } else {
                    DynamicObjectCollection currencyList = cashAcct.getDynamicObjectCollection("currency");
                    if (currencyList.size() > 0) {
                        for (DynamicObject currency : currencyList) {
                            ComboItem item = new ComboItem();
                            // Currency entries without base data are left out.
                            if(EmptyUtil.isNoEmpty(currency.getDynamicObject("fbasedataid"))){
                                item.setCaption(new LocaleString(currency.getDynamicObject("fbasedataid").getString("name")));
                                item.setValue(currency.getDynamicObject("fbasedataid").getString("id"));
                                if (!currencyItems.contains(item)) {
                                    currencyItems.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Placeholder with value 0 when there are no accounts at all.
            ComboItem item = new ComboItem(new LocaleString(""), "0");
            currencyItems.add(item);
        }

        return currencyItems;
    }

    /**
     * 缓存过滤字段的值，用于后续设置账号过滤字段值
     *
     * @param pageCache
     * @param searchClickEvent
     */
    @SuppressWarnings("unchecked")
    private void cacheCommonFilter(IPageCache pageCache, SearchClickEvent searchClickEvent) {
        if (pageCache == null || searchClickEvent.getFilterValues() == null)
            return;
        //默认未改组织 初始化账号列表并默认为""
        selectedOrgIdList.clear();
        selectedAcctIdList.clear();
        // Removed so that only an org chosen in this search is cached under org.id below.
        pageCache.remove("org.id");
        Map<String, List<Object>> orgFilter = null;
        Map<String, List<Object>> acctFilter = null;

        List<Map<String, List<Object>>> customfilter = searchClickEvent.getFilterValues().get("customfilter");
        if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {

                // Each entry holds lists under FieldName and Value; only the first FieldName
                // element is read.
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> item = filteritem.get("Value");

                if (isOrgFilterColumn(fieldName)) {
                    orgFilter = filteritem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        String fieldValue = item.get(0).toString();
                        // The first selected org id is cached under the field name, for example
                        // org.id.
                        pageCache.put(fieldName, fieldValue);
                        // The field now refers to the event's Value list itself, holding all
                        // selected orgs.
                        selectedOrgIdList = item;
                    }
                } else if (!"accountbank.acctstatus".equals(fieldName) && isBankAccountFilterColumn(fieldName)) {

                    acctFilter = filteritem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {

                        selectedAcctIdList = item;
                    }
                }
            }
            // With no org entry in this search, an earlier org selection still clears the account
            // picks, and the cached org list is reset to null.
            if (orgFilter == null) {
                if (this.getCachedOrgList() != null) {
                    orgCommonFilterChange(acctFilter);
                }
                cacheSelectedOrgIdList(null);

            } else {
                List<Object> values = orgFilter.get("Value");

                // Both lists drop null and blank entries before the compare. Example: cached [100]
                // and new [200] differ, so the account picks are cleared; an empty cache also
                // clears them; cached [100] with new [100] keeps them. List.equals compares order
                // and element equality.
                List<Object> cacheOrg = CollectionUtils.isEmpty(this.getCachedOrgList()) ? Collections.<Object>emptyList() : this.getCachedOrgList().stream().filter(v -> null != v && !v.toString().equals("")).collect(Collectors.toList());
                List<Object> orgs = values.stream().filter(v -> null != v && !v.toString().equals("")).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(cacheOrg) && !CollectionUtils.isEmpty(orgs) && !cacheOrg.equals(orgs) || CollectionUtils.isEmpty(cacheOrg)) {
                    orgCommonFilterChange(acctFilter);
                }
                // The raw Value list is cached, blanks included.
                cacheSelectedOrgIdList(values);
            }
        }
    }

    protected void orgCommonFilterChange(Map<String, List<Object>> acctFilter) {

        // Writes a single blank into the account entry's Value, changing the event's filter map in
        // place, and drops the account ids kept here. A null entry means no account column was
        // searched, so nothing changes.
        if (acctFilter != null) {
            List<Object> acctList = new ArrayList<Object>();
            acctList.add("");
            acctFilter.put("Value", acctList);
            selectedAcctIdList.clear();
        }
    }

    protected DynamicObject[] getAcctsShowByOrg(List<Object> selectedOrgIdList) {
        DynamicObject[] acctsShow = null;
        // Each id, blanks left out, is parsed through toString, so String and Long entries both work.
        List<Long> orgPks = selectedOrgIdList.stream().filter(EmptyUtil::isNoEmpty).map(orgId -> Long.parseLong(orgId.toString()))
                .collect(Collectors.toList());
        // 外币账户
        if ("cas_accountcash".equals(this.getAcctEntity())) {
            // Cash accounts are filtered by org alone and loaded with isbycurrency.
            acctsShow = BusinessDataServiceHelper.load(this.getAcctEntity(),
                    "id,name,number,isbycurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*",
                    new QFilter[] { new QFilter("org", "in", orgPks) });
        } else {
            // 当前单据类型为 cas_bankvccheck 或 cas_bankstatement 时，需调用账户可见性接口过滤当前用户已分配的账户
            String billType =  ((AbstractListView)this.getView()).getEntityTypeId();

            QFilter[] accountFilter = null;
            // For these two bill types the accounts come from AccountBankHelper's org-based
            // assignment filter; other types use getAccountFilterForOwn.
            if (billType.equals("cas_bankvccheck")|| billType.equals("cas_bankstatement")) {
                QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(orgPks);
                accountFilter=new QFilter[] { accountAuthAssignFilter };
            } else {
                accountFilter = AccountBankHelper.getAccountFilterForOwn(orgPks);
            }
            // bd_accountbanks also gets the VisibleVirtualAcctHelper filter, as in
            // getAllAcctItems.
            if ("bd_accountbanks".equals(this.getAcctEntity())) {
                ArrayList<QFilter> qFilterArrayList = new ArrayList<QFilter>(2);
                Collections.addAll(qFilterArrayList, accountFilter);
                qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
            }
            acctsShow = BusinessDataServiceHelper.load(this.getAcctEntity(),
                    "id,name,number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*",
                    accountFilter);
        }
        return acctsShow;
    }

    /**
     * 根据账户id获取账户数据
     *
     * @return
     */
    protected DynamicObject[] getAcctsShow(Collection<Object> acctIds) {

        DynamicObject[] acctsShow = null;
        // Null or empty ids return null.
        if (acctIds != null && acctIds.size() > 0) {
            // Each id is trimmed and parsed, so " 42" becomes 42. A non-numeric or blank id throws
            // NumberFormatException.
            List<Long> acctIdsNew =
                    acctIds.stream().map(o -> Long.parseLong(String.valueOf(o).trim())).collect(Collectors.toList());

            if ("cas_accountcash".equals(this.getAcctEntity())) {
                acctsShow = BusinessDataServiceHelper.load(this.getAcctEntity(),
                        "id,name,number,isbycurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*",
                        this.getAcctFilter(acctIdsNew));
            } else {

                // Non-cash accounts also load acctname.
                acctsShow = BusinessDataServiceHelper.load(this.getAcctEntity(),
                        "id,name,acctname,number,ismulcurrency,defaultcurrency.id,defaultcurrency.name,currency.fbasedataid.*",
                        this.getAcctFilter(acctIdsNew));
            }
        }

        return acctsShow;

    }

    /**
     * Subclasses may override this to add conditions to the lookup by account id.
     */
    protected QFilter[] getAcctFilter(List<Long> acctIds) {

        return new QFilter[] {new QFilter("id", "in", acctIds)};
    }

    protected void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if (selectedOrgIdList != null) {

            // Stored as JSON text. getCachedOrgList parses it back, and the F7 check treats the
            // text [""] as no org selected.
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {

            // A null entry makes getCachedOrgList return null and sends F7 lookups to the
            // permission-based org list.
            this.getPageCache().put("selectedOrgIdList", null);
        }
    }

    @SuppressWarnings("unchecked")
    protected List<Object> getCachedOrgList() {
        if (this.getPageCache().get("selectedOrgIdList") != null) {

            // Element types follow the JSON parse, so ids are compared as they were serialized.
            return (List) SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
        }
        return null;
    }

    /**
     * 是否默认打开列表
     *
     * @return
     */
    protected boolean isDefaultOpen() {
        ListShowParameter parameters = (ListShowParameter) getView().getFormShowParameter();
        // The list counts as opened by default when no setDefaultFilters custom parameter was
        // passed; otherwise cacheFirstSelectedOrg reads the org.id custom parameter.
        return parameters.getCustomParam("setDefaultFilters") == null;
    }

    /**
     * Entity number of the accounts shown. It is compared against bd_accountbanks and
     * cas_accountcash to pick fields and filters.
     */
    protected abstract String getAcctEntity();

    /**
     * 界面F7 标识过滤的设置
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String refEntityId = args.getRefEntityId();
        // Only account lookups are limited by org; other F7 fields only get the accountbank check
        // below.
        if ("bd_accountbanks".equals(refEntityId) || "cas_accountcash".equals(refEntityId)) {
            String orgIdsStr = this.getPageCache().get("selectedOrgIdList");
            // A cached selection other than a single blank limits the lookup to those orgs; every
            // element must parse as a Long.
            if (orgIdsStr != null && !"[\"\"]".equals(orgIdsStr)) {
                @SuppressWarnings("unchecked")
                List<Object> orgIds = (List) SerializationUtils.fromJsonString(orgIdsStr, List.class);
                List<Long> orgIdList = orgIds.stream().map(orgId -> Long.parseLong(orgId.toString()))
                        .collect(Collectors.toList());
                args.getQfilters().add(new QFilter("org", "in", orgIdList));
            } else {
                ListShowParameter listParam = (ListShowParameter) getView().getFormShowParameter();
                String appId = getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    // The show parameter's app id is resolved through AppMetadataCache, with "cas"
                    // used when none is given.
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                //用户 基础设置可匹配银行账号 权限
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
                        appId, listParam.getBillFormId(), "47150e89000000ac");
                args.getQfilters().add(new QFilter("org", "in", orgIds));
            }
        }
        // 资金账户与内部账户取消查询虚拟账户
        String fieldName = args.getFieldName();
        // Any field whose name starts with accountbank also gets the VisibleVirtualAcctHelper
        // filter, whichever entity it refers to.
        if (StringUtils.startsWith(fieldName, "accountbank")) {
            args.getQfilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        args.getQFilters();
    }

}
