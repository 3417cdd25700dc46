/*
 * Drives the bank balance adjustment list for form cas_balanceadjust. It fills the organization,
 * bank account and period filter combos, turns the chosen periods into bizdate ranges, limits F7
 * pickers to authorized organizations and non-virtual accounts, and exports the chosen bills to a
 * two-sheet Excel workbook. Selected organization ids pass between handlers through the page
 * cache: filterContainerInit and filterContainerSearchClick store the list under
 * selectedOrgIdList, filterColumnSetFilter stores the first id under filterFields, and getPeriod
 * and the bank account F7 read these keys back. filterContainerSearchClick reruns
 * filterContainerInit with the args saved on its first call, so the framework's init must run
 * before any search. Export starts in itemClick, which checks permissions and narrows the rows
 * before exportExcelFile reads each bill's entries.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BalanceAdjustListPlugin extends AbstractListPlugin {
    /**
     * Set after each search that has organizations: true when the new ids match the cached ones in
     * any order, false when they differ or when nothing was cached yet.
     */
    private boolean orgChange = true;
    /**
     * Organization ids from the latest search. When non-empty, filterContainerInit uses them
     * instead of the column defaults to build the bank account combo.
     */
    private List<Object> selectedOrgIdList = new ArrayList<Object>();
    // 上次未完成初始化的组织ID，规避多次弹窗
    private String cacheOrgIdNotInit = null;

    /**
     * Args from the framework's filterContainerInit call, kept so filterContainerSearchClick can
     * rebuild the combos. Null until that call.
     */
    private FilterContainerInitArgs initArgs;

    private static final Log logger = LogFactory.getLog(BalanceAdjustListPlugin.class);

    private static final int maxLength = 50;



    /**
     * Entity key used to load bills, to check the export permission and to look up authorized
     * organizations.
     */
    private static final String FORMNAME = "cas_balanceadjust";
    /**
     * 导出Excel Sheet页一
     */
    protected static final String[] exportFieldSheet1 = {"org.number",
            "org.name",
            "bizdate",
            "bankaccount.name",
            "bankaccount.bankaccountnumber",
            "bankcgsetting.name",
            "currency.name",
            "journalbalamt",
            "bankgotamt",
            "bankpayedamt",
            "adjustjournalamt",
            "statmntbalamt",
            "entprgotamt",
            "entprpayedamt",
            "adjuststatementamt",
            "diffamount"
    };

    /**
     * Column keys for detail rows from enter_entry. The first seven equal the first seven keys of
     * exportFieldSheet1 and are copied from the summary row. value_1 to value_3 are computed in
     * exportExcelFile, not read, and the rest are entry fields. Its 22 entries line up with the 22
     * titles of getExportHeadTitle2.
     */
    private static final String[] exportFieldSheet2 = {"org.number",
            "org.name",
            "bizdate",
            "bankaccount.name",
            "bankaccount.bankaccountnumber",
            "bankcgsetting.name",
            "currency.name",
            "value_1",// 未达类型
            "source",// 单据来源
            "enter_bizdate",//业务日期
            "bookdate",//记账日期
            "pddate",//付款日期
            "value_2",// 账龄
            "value_3",// 金额
            "enter_description",//摘要
            "bankvouvherno",//单据编号
            "bank_vouchernumber",//凭证号
            "enter_settletype",//结算方式
            "trans_property",//交易性质
            "enter_reason",//未达原因
            "beizhu",//备注
            "enter_settlenumber"//结算号
    };
    /**
     * Same layout as exportFieldSheet2 but for bank_entry rows, with bank-prefixed fields and
     * billsource. These rows share the second sheet and its titles, so each position must keep the
     * meaning of the same position in exportFieldSheet2.
     */
    private static final String[] exportFieldSheet3 = {"org.number",
        "org.name",
        "bizdate",
        "bankaccount.name",
        "bankaccount.bankaccountnumber",
        "bankcgsetting.name",
        "currency.name",
        "value_1",// 未达类型
        "billsource",// 单据来源
        "bank_bizdate",//业务日期
        "bank_bookdate",//记账日期
        "pddate",//付款日期
        "value_2",// 账龄
        "value_3",// 金额
        "bank_description",//摘要
        "bank_billnumber",//单据编号
        "bank_vouchernumber",//凭证号
        "bank_settletype",//结算方式
        "trans_property",//交易性质
        "bank_reason",//未达原因
        "beizhu",//备注
        "bank_settlenumber"//结算号
     };
    /**
     * Passed as the second argument of SystemStatusCtrolHelper.getSystemStatusControlSet in
     * getOrgList.
     */
    private static final int ORG_ITEM_SIZE = 21;
    /**
     * Organization combo rows built by getOrgList. Once non-null, filterContainerInit leaves the
     * organization column alone on later calls.
     */
    private List<Map<String, Object>> orgList;
    /**
     * 查询方案添加设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The event's list is changed in place, so the removals and additions below reach the
        // query.
        List<QFilter> qFilters = e.getQFilters();
        //特殊处理期间字段
        QFilter bizdateFilter = new QFilter("period", QCP.not_equals, 0);
        // Only a filter on period.id is rewritten; all other filters pass through untouched.
        for(QFilter qFilter : qFilters) {
            if(!"period.id".equals(qFilter.getProperty())) {
                continue;
            }
            Object pkValue = qFilter.getValue();
            // Multi-select sends a list of period ids. Each id's bd_period begindate..enddate
            // becomes an inclusive bizdate range, and the ranges are ORed. Two periods give period
            // != 0 AND ((bizdate in first) OR (bizdate in second)). An empty list leaves only
            // period != 0.
            if(qFilter.getValue() instanceof List){ //多期间
                List<Long> valueIds = (ArrayList)qFilter.getValue();
                QFilter arrayBizdateFilter=null;
                if(((ArrayList)qFilter.getValue()).size()>0){
                    for(Long valueId:valueIds){
                        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(valueId, "bd_period");
                        Date beginDate = adjust.getDate("begindate");
                        Date endDate = adjust.getDate("enddate");
                        if(arrayBizdateFilter==null){
                            arrayBizdateFilter= new QFilter("bizdate", QCP.large_equals, beginDate).and(new QFilter("bizdate", QCP.less_equals, endDate));
                        } else {
                            arrayBizdateFilter = arrayBizdateFilter.or(new QFilter("bizdate", QCP.large_equals, beginDate).and(new QFilter("bizdate", QCP.less_equals, endDate)));
                        }
                    }
                    if(arrayBizdateFilter!=null){
                        bizdateFilter = bizdateFilter.and(arrayBizdateFilter);
                    }
                }
            } else{ //只选了一个期间
                // A single selection is parsed as a Long id, and its one range is ANDed on.
                DynamicObject adjust = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkValue.toString()), "bd_period");
                Date beginDate = adjust.getDate("begindate");
                Date endDate = adjust.getDate("enddate");
                bizdateFilter = bizdateFilter.and(new QFilter("bizdate", QCP.large_equals, beginDate).and(new QFilter("bizdate", QCP.less_equals, endDate)));
            }
            // The period.id condition is replaced by the bizdate ranges. break stops the for-each
            // right after the removal, so the iterator is not advanced over the changed list, and
            // only the first period.id filter is rewritten.
            qFilters.remove(qFilter);
            break;
        }
        if(bizdateFilter != null) {
            qFilters.add(bizdateFilter);
        }
        //过滤掉虚拟账户以及内部账户
        qFilters.add(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(e, getView(), "bankaccount"));
    }
    /**
     * 排除账户管理系统中的虚拟账户
     */
    public static QFilter notVirtualAcctToBillQf(SetFilterEvent e){
        // Loads the ids of every bd_accountbanks row with isvirtual = 1 and excludes them by
        // bankaccount. With none found it returns id != 0, so callers always get a non-null
        // filter.
        DynamicObject[] loads = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{new QFilter("isvirtual", QCP.equals, "1")});
        if(loads.length > 0){
            List<Object> collect = Arrays.stream(loads).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            return new QFilter("bankaccount", QCP.not_in, collect);
        } else {
            return new QFilter("id", QCP.not_equals, 0);
        }
    }

    /**
     * Called once by the framework and again from filterContainerSearchClick. The organization
     * column is filled only while orgList is null. The bank account column is rebuilt every time,
     * and the period column is rebuilt from getPeriod and defaults to its first item.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Kept so filterContainerSearchClick can run this method again.
        initArgs = args;
        List<Object> defaultOrg = null;
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // 初始化联查传递的组织参数
        AccountBankHelper.initOrgForAccountManagerTransfer(listShowParameter, args.getCommonFilterColumns(), getPageCache());
        for (FilterColumn filtercolumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filtercolumn;
            // When orgList is already built the column is skipped, so defaultOrg stays null on
            // later calls unless the bank account branch takes selectedOrgIdList.
            if ("org.id".equals(commonFilterColumn.getFieldName())) {
                if(null != orgList) {//组织列表已加载，不处理
                    continue;
                }
                //获取默认的组织值，首次进入时缓存
                 defaultOrg = filtercolumn.getDefaultValues();
                // The defaultOrg page-cache flag makes the column defaults seed selectedOrgIdList
                // only once per page. Later calls keep whatever a search has cached.
                if (getPageCache().get("defaultOrg") == null) {
                    cacheSelectedOrgIdList(defaultOrg);
                }
                getPageCache().put("defaultOrg", "1");
                //赋值组织列表
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // The existing items are cleared and replaced by one item per organization from
                // getOrgList, with the name as text and the id as value.
                listcomitem.clear();
                List<ComboItem> orgItem = new ArrayList<>();// 创建组织集合
                // 获取组织列表
                orgList = getOrgList(defaultOrg);
                // 组装成ComboItem实体集合返回界面
                if (orgList.size() != 0) {
                    for (int i = 0; i < orgList.size(); i++) {
                        Map<String, Object> orginfo = orgList.get(i);
                        String name = orginfo.get("name").toString();
                        String orgid = orginfo.get("id").toString();
                        orgItem.add(new ComboItem(new LocaleString(name), orgid));
                    }
                }
                commonFilterColumn.setComboItems(orgItem);
            }
            // On the first build this branch relies on defaultOrg read by the organization branch
            // earlier in the same loop. After a search, the searched organizations take priority.
            if ("bankaccount.id".equals(commonFilterColumn.getFieldName())) {
                //获取账户银行下拉
                if(selectedOrgIdList.size()>0){
                    defaultOrg = selectedOrgIdList;
                }
                List<Map<String, Object>> acctbank = getAccountBank(defaultOrg);
                List<ComboItem> accountItem = new ArrayList<ComboItem>(acctbank.size());//账户银行集合
                for (int i = 0; i < acctbank.size(); i++) {
                    Map<String, Object> acctbankinfo = acctbank.get(i);
                    // A missing name or id becomes an empty string instead of failing.
                    String banknumber = null == acctbankinfo.get("name") ? "" : acctbankinfo.get("name").toString();
                    String bankaccid = null == acctbankinfo.get("id") ? "" : acctbankinfo.get("id").toString();
                    accountItem.add(new ComboItem(new LocaleString(banknumber), bankaccid));
                }
                List<ComboItem> acctcomitem = commonFilterColumn.getComboItems();
                acctcomitem.clear();
                commonFilterColumn.setComboItems(accountItem);
            }
            // Periods depend on the organization stored under filterFields, so before any filter
            // is applied the combo is empty.
            if ("period.name".equals(commonFilterColumn.getFieldName())) {
                //获取期间
                List<ComboItem> period = getPeriod();
                List<ComboItem> acctcomitem = commonFilterColumn.getComboItems();
                acctcomitem.clear();
                commonFilterColumn.setComboItems(period);
                // The first period returned by getPeriod becomes the default. With no periods, no
                // default is set.
                if(period.size() > 0) {
                    commonFilterColumn.setDefaultValue(period.get(0).getValue());
                }
            }
        }

        // 若是溯源打开，则查询所有数据
        if(isTrack()){
            for(FilterColumn filterColumn : args.getCommonFilterColumns()){
                if(Arrays.asList("org.id", "bankaccount.id", "period.name", "billstatus").contains(filterColumn.getFieldName())){
                    filterColumn.setDefaultValue("");
                }
            }
        }
        // 初始化联查传递的 组织、期间、银行账户等
        AccountBankHelper.initForAccountManagerTransfer(listShowParameter, args.getCommonFilterColumns(), getPageCache());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args){
        super.filterColumnSetFilter(args);
        initPageFilterValueCache((FilterColumnSetFilterEvent) args);
    }

    /**
     * Stores the first selected organization id as a string under filterFields, or clears it when
     * none is chosen. getPeriod reads this key, so periods follow only the first organization of a
     * multi-selection.
     */
    private void initPageFilterValueCache(FilterColumnSetFilterEvent args){
        List<Object> filterFieldValues = args.getCommonFilterValue("org.id");
        //将组织字段的组织信息缓存
        if(CollectionUtils.isEmpty(filterFieldValues)){
            getPageCache().put("filterFields", null);
        } else {
            getPageCache().put("filterFields", filterFieldValues.get(0).toString());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();// 获得被点击的按钮标识

        // Loaded before the switch. The export branch may replace it with all list rows or a
        // permission-filtered subset.
        DynamicObject[] selectedData = getSelectedData();//选中的行记录的结果集
        //判断权限是否存在
        switch (key) {
            case "exportexcel":
                String appId = this.getView().getFormShowParameter().getAppId();
                // Export needs a dedicated permission item on FORMNAME for the current user in
                // this app. Without it, an error is shown and nothing is exported.
                boolean hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),appId,
                        FORMNAME,"4FSKFL+9K26Z");
                if(!hasPermission){
                    getView().showErrorNotification(ResManager.loadKDString(
                            "无“余额调节表”的“余额及未达明细导出”权限，请联系管理员。",
                            "BalanceAdjustListPlugin_8", "fi-cas-formplugin",
                            new Object[0]));
                    break;

                }
                // No ticked rows means export everything the list holds. All rows are selected
                // just to read their ids, then the selection is cleared and the list refreshed so
                // the user sees no change.
                if (selectedData == null || selectedData.length == 0) {
                    BillList s = (BillList) getView().getControl("billlistap");// 获得被操作的单据列表体
                    s.selectAllRows();
                    selectedData = getSelectedData();//获取全选的数据行
                    s.clearSelection();// 清除选择的所有行
                    s.refresh();// 刷新列表
                    // Still empty after selecting all means the list has no rows, and only a tip
                    // is shown.
                    if (selectedData == null || selectedData.length == 0) {
                        getView().showTipNotification(
                                ResManager.loadKDString("暂无可导出数据。",
                                        "ExportExcelErrorCode_0", "fi-cas-formplugin",
                                        new Object[0]));
                        break;
                    }
                }
                // The same permission item is now checked by dimension. When the user lacks it for
                // some organizations, the rows are cut down to bills whose org is among the
                // permitted ids. Rows from orgs A and B with permission only on A keep only A's
                // bills. If none remain, exportExcelFile still runs with an empty array.
                HasPermDimObjResult hasPermDimObjs = PermissionHelper.getHasPermDimObjs(
                        RequestContext.get().getCurrUserId(), appId, FORMNAME, "4FSKFL+9K26Z");
                if(!hasPermDimObjs.hasAllDimObjPerm()) {
                    // 控制组织
                    List<Long> hasPermOrgIds = hasPermDimObjs.getHasPermDimObjs();
                    // 选中的单据id
                    List<Long> selectedIds = Arrays.stream(selectedData).map(e -> e.getLong("id"))
                            .collect(Collectors.toList());
                    // Only id and org are queried, to map each chosen bill to its organization.
                    DynamicObjectCollection selectedDatas = QueryServiceHelper.query(FORMNAME, "id,org",
                            new QFilter("id", QCP.in, selectedIds).toArray());
                    List<Long> hasPermDataIds = selectedDatas.stream()
                            .filter(e -> hasPermOrgIds.contains(e.getLong("org")))
                            .map(e -> e.getLong("id")).collect(Collectors.toList());
                    // Keeps the order from getSelectedData and drops rows whose id is not in
                    // hasPermDataIds.
                    selectedData = Arrays.stream(selectedData)
                            .filter(e -> hasPermDataIds.contains(e.getPkValue()))
                            .toArray(DynamicObject[]::new);
                }
                exportExcelFile(selectedData);// 导出excel
                break;

            default:
                break;
        }
    }


    /**
     * 获取第一个sheet页的标题
     */
    protected static String[] getExportHeadTitle1(){
        // Sixteen titles in the same order as exportFieldSheet1, so index i titles the value at
        // exportFieldSheet1[i].
        String[] exportTitle = new String[16];
        exportTitle[0] = ResManager.loadKDString("组织编码", "BalanceAdjustListPlugin_ExportExcel1_0","fi-cas-formplugin",
                new Object[0]);
        exportTitle[1] = ResManager.loadKDString("组织名称", "BalanceAdjustListPlugin_ExportExcel1_1","fi-cas-formplugin",
                new Object[0]);
        exportTitle[2] = ResManager.loadKDString("截止日期", "BalanceAdjustListPlugin_ExportExcel1_2","fi-cas-formplugin",
                new Object[0]);
        exportTitle[3] = ResManager.loadKDString("银行账户", "BalanceAdjustListPlugin_ExportExcel1_3","fi-cas-formplugin",
                new Object[0]);
        exportTitle[4] = ResManager.loadKDString("银行账号", "BalanceAdjustListPlugin_ExportExcel1_4","fi-cas-formplugin",
                new Object[0]);
        exportTitle[5] = ResManager.loadKDString("银行类别", "BalanceAdjustListPlugin_ExportExcel1_5","fi-cas-formplugin",
                new Object[0]);
        exportTitle[6] = ResManager.loadKDString("币种", "BalanceAdjustListPlugin_ExportExcel1_6","fi-cas-formplugin",
                new Object[0]);
        exportTitle[7] = ResManager.loadKDString("银行日记账余额", "BalanceAdjustListPlugin_ExportExcel1_7","fi-cas-formplugin",
                new Object[0]);
        exportTitle[8] = ResManager.loadKDString("加：银行已收企业未收", "BalanceAdjustListPlugin_ExportExcel1_8","fi-cas-formplugin",
                new Object[0]);
        exportTitle[9] = ResManager.loadKDString("减：银行已付企业未付", "BalanceAdjustListPlugin_ExportExcel1_9","fi-cas-formplugin",
                new Object[0]);
        exportTitle[10] = ResManager.loadKDString("调整后日记账余额", "BalanceAdjustListPlugin_ExportExcel1_10","fi-cas-formplugin",
                new Object[0]);
        exportTitle[11] = ResManager.loadKDString("银行对账单余额", "BalanceAdjustListPlugin_ExportExcel1_11","fi-cas-formplugin",
                new Object[0]);
        exportTitle[12] = ResManager.loadKDString("加：企业已收银行未收", "BalanceAdjustListPlugin_ExportExcel1_12","fi-cas-formplugin",
                new Object[0]);
        exportTitle[13] = ResManager.loadKDString("减：企业已付银行未付", "BalanceAdjustListPlugin_ExportExcel1_13","fi-cas-formplugin",
                new Object[0]);
        exportTitle[14] = ResManager.loadKDString("调整后对账单余额", "BalanceAdjustListPlugin_ExportExcel1_14","fi-cas-formplugin",
                new Object[0]);
        exportTitle[15] = ResManager.loadKDString("差异", "BalanceAdjustListPlugin_ExportExcel1_15","fi-cas-formplugin",
                new Object[0]);
        return exportTitle;
    }
    /**
     * 获取第二个sheet页的标题
     */
    protected static String[] getExportHeadTitle2(){
        // Twenty-two titles shared by the enter_entry and bank_entry rows of the second sheet.
        // Several titles cover both sources; index 15, for example, covers both bill number and
        // bank serial number.
        String[] exportTitle = new String[22];
        exportTitle[0] = ResManager.loadKDString("组织编码", "BalanceAdjustListPlugin_ExportExcel1_0","fi-cas-formplugin",
                new Object[0]);
        exportTitle[1] = ResManager.loadKDString("组织名称", "BalanceAdjustListPlugin_ExportExcel1_1","fi-cas-formplugin",
                new Object[0]);
        exportTitle[2] = ResManager.loadKDString("截止日期", "BalanceAdjustListPlugin_ExportExcel1_2","fi-cas-formplugin",
                new Object[0]);
        exportTitle[3] = ResManager.loadKDString("银行账户", "BalanceAdjustListPlugin_ExportExcel1_3","fi-cas-formplugin",
                new Object[0]);
        exportTitle[4] = ResManager.loadKDString("银行账号", "BalanceAdjustListPlugin_ExportExcel1_4","fi-cas-formplugin",
                new Object[0]);
        exportTitle[5] = ResManager.loadKDString("银行类别", "BalanceAdjustListPlugin_ExportExcel1_5","fi-cas-formplugin",
                new Object[0]);
        exportTitle[6] = ResManager.loadKDString("币种", "BalanceAdjustListPlugin_ExportExcel1_6","fi-cas-formplugin",
                new Object[0]);
        exportTitle[7] = ResManager.loadKDString("未达类型", "BalanceAdjustListPlugin_ExportExcel2_0","fi-cas-formplugin",
                new Object[0]);
        exportTitle[8] = ResManager.loadKDString("单据来源", "BalanceAdjustListPlugin_ExportExcel2_1","fi-cas-formplugin",
                new Object[0]);
        exportTitle[9] = ResManager.loadKDString("业务日期/交易日期", "BalanceAdjustListPlugin_ExportExcel2_2","fi-cas-formplugin",
                new Object[0]);
        exportTitle[10] = ResManager.loadKDString("记账日期", "BalanceAdjustListPlugin_ExportExcel2_3","fi-cas-formplugin",
                new Object[0]);
        exportTitle[11] = ResManager.loadKDString("付款日期", "BalanceAdjustListPlugin_ExportExcel2_4","fi-cas-formplugin",
                new Object[0]);
        exportTitle[12] = ResManager.loadKDString("账龄", "BalanceAdjustListPlugin_ExportExcel2_5","fi-cas-formplugin",
                new Object[0]);
        exportTitle[13] = ResManager.loadKDString("金额", "BalanceAdjustListPlugin_ExportExcel2_6","fi-cas-formplugin",
                new Object[0]);
        exportTitle[14] = ResManager.loadKDString("摘要", "BalanceAdjustListPlugin_ExportExcel2_7","fi-cas-formplugin",
                new Object[0]);
        exportTitle[15] = ResManager.loadKDString("单据编号/银行流水号", "BalanceAdjustListPlugin_ExportExcel2_8","fi-cas-formplugin",
                new Object[0]);
        exportTitle[16] = ResManager.loadKDString("凭证号", "BalanceAdjustListPlugin_ExportExcel2_9","fi-cas-formplugin",
                new Object[0]);
        exportTitle[17] = ResManager.loadKDString("结算方式", "BalanceAdjustListPlugin_ExportExcel2_10","fi-cas-formplugin",
                new Object[0]);
        exportTitle[18] = ResManager.loadKDString("交易性质", "BalanceAdjustListPlugin_ExportExcel2_11","fi-cas-formplugin",
                new Object[0]);
        exportTitle[19] = ResManager.loadKDString("未达原因", "BalanceAdjustListPlugin_ExportExcel2_12","fi-cas-formplugin",
                new Object[0]);
        exportTitle[20] = ResManager.loadKDString("备注", "BalanceAdjustListPlugin_ExportExcel2_13","fi-cas-formplugin",
                new Object[0]);
        exportTitle[21] = ResManager.loadKDString("结算号", "BalanceAdjustListPlugin_ExportExcel2_14","fi-cas-formplugin",
                new Object[0]);
        return exportTitle;
    }

    /**
     * 导出EXCEL
     */
    public void exportExcelFile(DynamicObject[] selectedData) {
        // A window of -1 turns off SXSSF automatic row flushing, so every row stays in memory
        // until the workbook is written.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        String[] exportTitleSheet1 = getExportHeadTitle1();
        String[] exportTitleSheet2 = getExportHeadTitle2();
        /**
         * 第一个sheet的数据
         */
        List<Map<String, Object>> exportEntitySheet1 = new ArrayList<>(selectedData.length);
        /**
         * 第二个sheet的数据
         */
        List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.length);
        // getSelectedData loads only ids, so the full bills with their entries are reloaded here.
        List<Object> idList = Arrays.stream(selectedData).map(s -> s.getPkValue()).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(FORMNAME));
        for(DynamicObject exportDetail : dynamicObjects){
            //整合数据到第一个sheet页中
            Map<String, Object> details = new LinkedHashMap<>(exportFieldSheet1.length);
            // Values are read by dotted paths such as org.number. LinkedHashMap keeps them in
            // array order, which the seven-column copy below depends on.
            for(String str : exportFieldSheet1){
                Object res = exportDetail.get(str);
                if(res == null){
                    details.put(str, null);
                }else{
                    details.put(str, res);
                }
            }
            DynamicObject currency = exportDetail.getDynamicObject("currency");
            // Stays 0 when the bill has no currency. Otherwise the currency's amtprecision is
            // added to the summary row after the 16 fields and carried into each detail row.
            int amtPrecision = 0;
            if(EmptyUtil.isNoEmpty(currency)) {
                amtPrecision = currency.getInt("amtprecision");
                details.put("amtprecision", amtPrecision);
            }
            exportEntitySheet1.add(details);
            //整合数据到第二个sheet页，前7列取表头数据
            Object res = null;
            DynamicObjectCollection enterEntries = exportDetail.getDynamicObjectCollection("enter_entry");
            // One detail row per enter_entry line. A bill with no lines adds nothing to the second
            // sheet.
            for(DynamicObject enterEntry : enterEntries){
                Map<String, Object> details1 = new LinkedHashMap<>(exportFieldSheet2.length);
                //复制表头的前7列
                int count = 0;
                for(Map.Entry<String,Object> entry : details.entrySet()){
                    // count runs 0 to 6 over the first seven keys, org.number through
                    // currency.name. The eighth key, journalbalamt, breaks the loop, so the bill's
                    // cut-off date is copied but no summary amounts are.
                    if(count ++ > 6){
                        break;
                    }
                    details1.put(entry.getKey(), entry.getValue());
                }
                String tempStr = "";//临时变量接收
                for(int i = 7 ; i<exportFieldSheet2.length; i++){
                    String str = exportFieldSheet2[i];
                    // Keys such as value_1 are not entity fields, so get raises
                    // ORMDesignException; res becomes null and the switch supplies the value. Any
                    // other field missing from the entry is exported as null and logged.
                    try {
                        res = enterEntry.get(str);
                    } catch (ORMDesignException e) {
                        res = null;
                        logger.error(e);
                    }
                    BigDecimal bigDecimal = null;
                    switch (str){
                        // The type depends only on whether enter_debitamount is zero. Zero yields
                        // the BalanceAdjustListPlugin_1 label, anything else the _2 label.
                        case "value_1"://未达类型
                            bigDecimal = enterEntry.getBigDecimal("enter_debitamount");
                            if(bigDecimal.compareTo(BigDecimal.ZERO) == 0){
                                details1.put(str , ResManager.loadKDString("银行已收企业未收", "BalanceAdjustListPlugin_1","fi-cas-formplugin",
                                        new Object[0]));
                                break;
                            }
                            details1.put(str , ResManager.loadKDString("银行已付企业未付", "BalanceAdjustListPlugin_2","fi-cas-formplugin",
                                    new Object[0]));//借方为0是银行已收企业未收，否则是银行已付企业未付
                            break;
                        case "value_2": ;//账龄=截止日期-业务日期+1
                            // Age in days is the whole days from the line's enter_bizdate up to
                            // the bill's bizdate, plus one. A line three days before the cut-off
                            // gives 3 + 1 = 4. A same-day line, a later line or a missing date
                            // gives 1.
                            int longOfTwoDate = longOfTwoDate(enterEntry.getDate("enter_bizdate"), exportDetail.getDate("bizdate"))+1;
                            tempStr = longOfTwoDate + "";
                            details1.put(str, tempStr);//取第1个sheet页中的截止日期（本质值）- 其下分录记录的未达业务日期 + 1
                            break;
                        // With debit 0 and credit 150 the export is 150; with debit 200 it is 200,
                        // whatever the credit.
                        case "value_3"://金额 借方，如果为0 则是贷方的金额，否则是借方金额
                            bigDecimal = enterEntry.getBigDecimal("enter_debitamount");
                            if(bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                details1.put(str, enterEntry.getBigDecimal("enter_creditamount"));
                                break;
                            }
                            details1.put(str, bigDecimal);
                            break;
                        case "source":
                            // Known source codes are replaced by their CheckedResultSourceEnum
                            // names. An unknown or null code is exported as it is.
                            tempStr = enterEntry.getString("source");
                            if(StringUtils.equals(tempStr, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())){
                                tempStr = CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName();
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())){
                                tempStr = CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName();
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())){
                                tempStr = CheckedResultSourceEnum.INTRODUCE_BYHAND.getName();
                            } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ADD_BYHAND.getValue())){
                                tempStr = CheckedResultSourceEnum.ADD_BYHAND.getName();
                            }
                            details1.put(str, tempStr);
                            break;
                        default:
                            details1.put(str, res);
                            break;
                    }
                }
                details1.put("amtprecision",amtPrecision);
                exportEntitySheet2.add(details1);
            }
            // bank_entry lines go to the same second sheet, after all enter_entry lines of this
            // bill.
            DynamicObjectCollection bankEntries = exportDetail.getDynamicObjectCollection("bank_entry");
            for(DynamicObject bankEntry : bankEntries){
                Map<String, Object> details1 = new LinkedHashMap<>(exportFieldSheet3.length);
                String tempStr = "";//临时变量接收
                //复制表头的前7列
                int count = 0;
                for(Map.Entry<String,Object> entry : details.entrySet()){
                    if(count ++ > 6){
                        break;
                    }
                    details1.put(entry.getKey(), entry.getValue());
                }
                //字段不存在时取空值
                for(int i = 7 ; i<exportFieldSheet3.length; i++){
                    String str = exportFieldSheet3[i];
                    try {
                        // Unlike the enter_entry loop, a missing field here is set to null without
                        // logging.
                        res = bankEntry.get(str);
                    } catch (ORMDesignException e) {
                        res = null;
                    }
                    BigDecimal bigDecimal = null;
                    switch (str){
                        case "value_1"://未达类型
                            // A zero bank_debitamount gives the _3 label, a non-zero one the _4
                            // label.
                            bigDecimal = bankEntry.getBigDecimal("bank_debitamount");
                            if(bigDecimal.compareTo(BigDecimal.ZERO) == 0){//借方为0是企业已付银行未付，否则是企业已收银行未收
                                details1.put(str , ResManager.loadKDString("企业已付银行未付", "BalanceAdjustListPlugin_3","fi-cas-formplugin",
                                        new Object[0]));
                                break;
                            }
                            details1.put(str , ResManager.loadKDString("企业已收银行未收", "BalanceAdjustListPlugin_4","fi-cas-formplugin",
                                    new Object[0]));
                            break;
                        case "value_2": //账龄=截止日期-记账日期+1
                            // Here age counts from bank_bookdate, not a business date: days up to
                            // the bill's bizdate plus one, with the same null and ordering rules
                            // as longOfTwoDate.
                            int longOfTwoDate = longOfTwoDate(bankEntry.getDate("bank_bookdate"), exportDetail.getDate("bizdate"))+1;
                            tempStr = longOfTwoDate + "";
                            details1.put(str, tempStr);//截止日期（本质值）- 记账日期 + 1
                            break;
                        case "value_3"://金额 借方，如果为0 则是贷方的金额，否则是借方金额
                            bigDecimal = bankEntry.getBigDecimal("bank_debitamount");
                            if(bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                                details1.put(str, bankEntry.getBigDecimal("bank_creditamount"));
                                break;
                            }
                            details1.put(str, bigDecimal);
                            break;
                        case "billsource"://单据来源
                            // The code in bank_billtype becomes the SourceBillTypeEnum name for
                            // the eight types listed. Any other code stays unchanged.
                            tempStr = bankEntry.getString("bank_billtype");
                            if(StringUtils.equals(tempStr, SourceBillTypeEnum.PAYBILL.getValue())){
                                tempStr = SourceBillTypeEnum.PAYBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.RECBILL.getValue())){
                                tempStr = SourceBillTypeEnum.RECBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.AGENTPAYBILL.getValue())){
                                tempStr = SourceBillTypeEnum.AGENTPAYBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.VOUCHER.getValue())){
                                tempStr = SourceBillTypeEnum.VOUCHER.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.EXCHANGEBILL.getValue())){
                                tempStr = SourceBillTypeEnum.EXCHANGEBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.TRANSUPBILL.getValue())){
                                tempStr = SourceBillTypeEnum.TRANSUPBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.TRANSDOWNBILL.getValue())){
                                tempStr = SourceBillTypeEnum.TRANSDOWNBILL.getName();
                            } else if (StringUtils.equals(tempStr, SourceBillTypeEnum.DRAFTTRADEBILL.getValue())){
                                tempStr = SourceBillTypeEnum.DRAFTTRADEBILL.getName();
                            }
                            details1.put(str, tempStr);
                            break;
                        default:
                            details1.put(str, res);
                            break;
                    }
                }
                // Bank rows carry the same amount precision as the enter rows of the bill.
                details1.put("amtprecision", amtPrecision);
                exportEntitySheet2.add(details1);
            }
            }
        //创建excel表
        String fileUrl=null;
        //构建sheet1
        CreateExcelUtil.createExcelFile(wb,ResManager.loadKDString("余额调节表", "BalanceAdjustListPlugin_5","fi-cas-formplugin",
                new Object[0]), exportTitleSheet1, exportEntitySheet1);
        //构建sheet2
        CreateExcelUtil.createExcelFile(wb,ResManager.loadKDString("未达明细表", "BalanceAdjustListPlugin_6","fi-cas-formplugin",
                new Object[0]), exportTitleSheet2, exportEntitySheet2);
        // If naming or writing the file fails, the error is only logged and fileUrl stays null.
        try {
            //创建导出的名字
            String excelName = ResManager.loadKDString("余额调节表及未达明细","BalanceAdjustListPlugin_7","fi-cas-formplugin",new Object[]{});
            excelName=CreateExcelUtil.getTempFilename1(excelName);
            fileUrl=CreateExcelUtil.writeFile(wb,excelName);
        } catch (KDException e) {
            logger.error(e);
        }catch (Exception e){
            logger.error(e);
        }
        //下载excel表文件
        this.getView().download(fileUrl);
    }

    /**
     * 两个参数时间的差(计算为自然日)
     */
    private int longOfTwoDate(Date first, Date second) {
        // A missing date counts as zero days, so the age computed by callers becomes 1.
        if(first == null || second == null){
            return 0;
        }
        // Formatting and parsing with yyyy-MM-dd drops the time of day, so the count is in
        // calendar days. If parsing failed, the original times would be compared instead.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String firstDateStr = format.format(first);
        String secondDateStr = format.format(second);
        try {
            first=format.parse(firstDateStr);
            second = format.parse(secondDateStr);
        } catch (ParseException e) {
            logger.error(e);
        }
        // Steps one day at a time from first while it is before second. When first is on or after
        // second the loop never runs and 0 is returned. The work grows with the gap in days.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(first);
        int cnt = 0;
        while(calendar.getTime().compareTo(second) < 0)
        {
            calendar.add(Calendar.DAY_OF_MONTH,1);
            cnt ++;
        }
        return cnt;
    }



    /**
     * 获取被选中的行数组
     */
    private DynamicObject[] getSelectedData() {

        List<Long> idList = getSelectedIdList();// 被勾选的数据id列表
        if (idList != null && idList.size() != 0) {
            // Only ids are loaded, sorted by date, organization number, bank category and account
            // number, all descending.
            String orderBys = "bizdate desc,org.number desc,bankcgsetting.name desc,bankaccount.bankaccountnumber desc";
            return BusinessDataServiceHelper.load(FORMNAME,
                    "id",
                    new QFilter[]{new QFilter("id", QCP.in, idList)},
                    orderBys);// 获取被选中的行
        }
        // Returns null, not an empty array, when nothing is ticked; itemClick checks for both.
        return null;
    }
    /**
     * 获取勾选的单据的id集合
     */
    protected List<Long> getSelectedIdList() {
        BillList billList = (BillList) getControl("billlistap");// 获得被操作的单据列表体
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();// 获得所有选中的行
        List<Long> idList = new ArrayList<Long>(selectedRows.size());// 创建一个新的主键集合
        for (ListSelectedRow listSelectedRowValue : selectedRows) {// 遍历选中的行
            // Assumes every primary key is a Long; the cast fails otherwise.
            idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());// 获得每一行的主键值，放在集合内
        }
        return idList;
    }
    /**
     * 获取期间数据
     */
    private List<ComboItem> getPeriod() {
        List<ComboItem> accountItem = new ArrayList<>();//期间集合
        String filterCache = getPageCache().get("filterFields");
        // No organization under filterFields, or the organization that already failed
        // initialization, yields an empty list without another lookup. The tip therefore shows
        // once per failing organization.
        if(StringUtils.isEmpty(filterCache) || filterCache.equals(cacheOrgIdNotInit)) {
            return accountItem;
        }
        long orgId = Long.parseLong(filterCache);

        //获取组织的出纳系统状态
        DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        // With no cashier status record, the list is simply empty and no tip is shown.
        if(systemStatusCtrol != null) {
            try {
                List<DynamicObject> nearstPeriods = PeriodHelper.getOriginPeriods(orgId);
                for(DynamicObject period : nearstPeriods) {
                    accountItem.add(new ComboItem(new LocaleString(period.getString("name")), period.getString("id")));
                }
            }catch (Exception e){
                // Any exception from the period lookup is treated as an uninitialized
                // organization: the id is remembered and a tip is shown.
                cacheOrgIdNotInit = filterCache;
                getView().showTipNotification(ResManager.loadKDString("当前登录组织未进行出纳初始化设置。",
                        "BalanceAdjustListPlugin_10","fi-cas-formplugin",new Object[0]));
            }
        }
        return accountItem;
    }

    /**
     * 点击查询后，返回查询的值
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filtervalue = args.getSearchClickEvent().getFilterValues();
        List<Long> selectedOrgIds=args.getSearchClickEvent().getFilterModel().getSelectedMainOrgIds();
        //判断传入参数中是否包含组织,点击查询触发组织是否变更
        if (selectedOrgIds.size() > 0) {
            selectedOrgIdList = new ArrayList(selectedOrgIds.size());// 创建组织集合
            for (int i = 0; i < selectedOrgIds.size(); i++) {
                selectedOrgIdList.add(selectedOrgIds.get(i));
            }
            // This local orgList is the previously cached selection, not the orgList field.
            List<Object> orgList = getCachedOrgList();
            if (null == orgList) {
                orgChange = false;
            } else {
                // isEqualList ignores order, so reordering the same organizations does not count
                // as a change.
                orgChange = isEqualList(orgList, selectedOrgIdList);
            }
            // The new selection is cached before comparing filters, so the next search compares
            // against it.
            cacheSelectedOrgIdList(selectedOrgIdList);
            //对比新缓存的和老缓存的如果不一致，清空银行账户组件和期间组件
            if(null != orgList && !orgChange){
                List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
                List<Map<String, List<Object>>> newFilterList = new ArrayList<>();
                //先创建一个新的列表，循环老的列表，不是银行账户和期间的过滤项添加到新列表中
                for(Map<String, List<Object>> map : customfilterList){
                    if(!"bankaccount.id".equals(map.get("FieldName").get(0)) && !"period.id".equals(map.get("FieldName").get(0))){
                        newFilterList.add(map);
                    }
                }
                filtervalue.put("customfilter",newFilterList);
            }
            // Rebuilds the combos for the new selection using the args saved on the first init
            // call.
            filterContainerInit(initArgs);
        }
    }

    /**
     * 过滤基础资料字段的可选范围
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 过滤组织
        if("org.id".equals(fieldName)){
            Long userPK = RequestContext.get().getCurrUserId();//获取当前用户的主键id
            // The app id falls back to cas when the view is missing or has no app id.
            String appId = this.getView() == null ? "" : this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            // The organization picker lists only organizations returned by
            // OrgHelper.getAuthBankOrgIds for the current user, the app and FORMNAME.
            Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(userPK, appId, FORMNAME, "47150e89000000ac");

            QFilter idsFilter=new QFilter("id", QCP.in,orgIds);
            args.getQfilters().add(idsFilter);
        }
        // 过滤银行账户
        if("bankaccount.id".equals(fieldName)){
            // The bank account picker uses the use-authorized accounts of the cached organization
            // selection together with the non-virtual account filter.
            List<Long> orgIdList = getCachedOrgList().stream().map(orgId -> Long.parseLong(orgId.toString()))
                    .collect(Collectors.toList());
            QFilter idsFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList);
            idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());
            List<QFilter> qFilters = new ArrayList<QFilter>();
            qFilters.add(idsFilter);
            // Replaces the picker's existing filters instead of adding to them, unlike the
            // organization branch.
            args.setQfilters(qFilters);
        }
    }


    /**
     * Reads the organization ids stored as JSON under selectedOrgIdList and returns null when
     * nothing was cached. Values come back as parsed from JSON, so callers convert them through
     * toString.
     */
    protected List<Object>  getCachedOrgList(){
        if (getPageCache().get("selectedOrgIdList") != null) {//如果页面缓存中的组织数据不为空，
            // 则将缓存的组织id值转为list集合
            return SerializationUtils.fromJsonString(getPageCache().get("selectedOrgIdList"), List.class);
        }
        return null;
    }

    /**
     * A null list stores a null entry, and getCachedOrgList then returns null.
     */
    private void cacheSelectedOrgIdList(List<Object> selectedOrgIdList){
        if (selectedOrgIdList != null) {
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            getPageCache().put("selectedOrgIdList", (String)null);
        }
    }
    /**
     * 获取下拉框的组织列表
     */
    private List<Map<String, Object>> getOrgList(List<Object> defaultOrg) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        Set<Long> orgSet = OrgHelper.getAuthBankOrgIds(userId, appId, FORMNAME, "47150e89000000ac");
        List<Map<String, Object>> result = new ArrayList<>();
        if(!orgSet.isEmpty()) {
            // The authorized set is narrowed by getSystemStatusControlSet with ORG_ITEM_SIZE. The
            // first default organization is then added even if it is absent from that result, so a
            // preset organization still appears in the combo.
            Set<Object> isFinishInitSet = SystemStatusCtrolHelper
                    .getSystemStatusControlSet(orgSet, ORG_ITEM_SIZE);
            if(!EmptyUtil.isEmpty(defaultOrg) && EmptyUtil.isNoEmpty(defaultOrg.get(0))) {
                isFinishInitSet.add(Long.valueOf(defaultOrg.get(0).toString()));
            }
            // Ids are resolved to names in one query, and try-with-resources closes the DataSet.
            // An empty authorized set returns an empty list.
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryOrg", "bos_org",
                    "id,name", new QFilter[]{new QFilter("id", QCP.in,isFinishInitSet)}, null)) {
                Map<String , Object> temp = null;
                while (ds.hasNext()) {
                    Row row = ds.next();
                    temp = new HashMap<>(4);
                    temp.put("id", row.getLong("id"));
                    temp.put("name", row.getString("name"));
                    result.add(temp);
                }
            }
        }
        return result;
    }

    private List<Map<String, Object>> getAccountBank(List<Object> orgPks) {
        // 按组织取有使用权的银行账户
        List<Long> orgIdList = orgPks.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
        QFilter accountAuthAssignFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList);
        // Both filters apply together: accounts the organizations may use, minus virtual accounts.
        QFilter[] filters= {accountAuthAssignFilter,VisibleVirtualAcctHelper.notVirtualAcctQf()};
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks",
                "id,name", filters);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(accountBank.length);
        Map<String, Object> temp = null;
        for (DynamicObject account: accountBank) {
            temp = new HashMap<>(2);
            temp.put("id", account.getLong("id"));
            temp.put("name", account.getString("name"));
            result.add(temp);
        }
        return result;
    }

    /**
     * Compares two id lists without regard to order. Both are converted to Long first, so
     * non-numeric values throw. Sizes must match, then the sorted copies are compared position by
     * position. [3, 1] and [1, 3] are equal; [1, 1] and [1, 2] are not, since duplicates count.
     */
    private boolean isEqualList(List<Object> src, List<Object> target) {
        // 两个集合内容长度一致，再进行内容重复性的判断
        List<Long> srcList = src.stream().map(Object::toString).map(Long::parseLong).collect(Collectors.toList());
        List<Long> targeList = target.stream().map(Object::toString).map(Long::parseLong).collect(Collectors.toList());
        if (src.size() == target.size()) {
            // Two empty lists are equal.
            if (src.size() == 0) {
                return true;
            }
            sortList(srcList);
            sortList(targeList);
            int sLen = src.size();
            for (int i = 0; i < sLen; i++) {
                if (!(srcList.get(i).longValue() == targeList.get(i).longValue())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sorts ascending in place by comparing values rather than subtracting them, so large ids
     * cannot overflow the comparison.
     */
    private void sortList(List<Long> list) {
        list.sort((first, second) -> {
            return first.longValue() > second.longValue() ? 1 :
                    first.longValue() < second.longValue() ? -1 : 0;
        });
    }

    /**
     * 判断是否是溯源
     */
    public boolean isTrack(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // When present, the isTrack custom parameter must be a Boolean. An absent or empty value
        // means the list was not opened by a trace.
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return EmptyUtil.isEmpty(isTrack) ? false : (boolean)isTrack;
    }

}
