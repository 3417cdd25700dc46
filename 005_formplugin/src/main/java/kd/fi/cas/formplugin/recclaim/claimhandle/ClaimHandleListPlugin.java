/*
 * Customizes a claim bill list. setFilter widens the quick-search filter so an amount after "#"
 * also matches claimamount, and limits rows to the current user's created or audited bills unless
 * the form was opened with hasright "yes". A custom data provider fills two shared amount maps for
 * each loaded page, and packageData reads them to format two columns, so it relies on getData
 * having run first for that page. The operation hooks guard change and adjust, and route change
 * through a pre-check that may open a bill or an unsettle dialog. After success they refresh the
 * list or open the announcement list, and toolbar visibility depends on tenant role.
 */
package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class ClaimHandleListPlugin extends AbstractListPlugin {

    /**
     * Both maps are keyed by cas_claimcenterbill billno and matched against each row's claimno.
     * The provider adds entries for every page and nothing clears them, so entries from earlier
     * pages stay.
     */
    private Map<String, BigDecimal> claimedMap = new HashMap<>();
    private Map<String, BigDecimal> unclaimMap = new HashMap<>();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            Object value = filter.getValue();
            // Only filters on property "1" with a non-empty value are rewritten; the split works on
            // the cleaned text, without the field marker and wildcards.
            if("1".equals(filter.getProperty()) && CasHelper.isNotEmpty(value)) {
                String replaceStr = String.valueOf(value).replace(",rejectreason", "");
                String dealStr = replaceStr.replace("%","");
                filter.__setValue(dealStr);
                // Relies on the cleaned value holding a "#"; with none, split[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] split = dealStr.split("#");
                // Only the text between the first and second "#" is used as the amount; anything
                // after a further "#" is ignored.
                String amountText = split[1];
                // Trailing zeros are trimmed only when there is a decimal point, e.g. "12.500"
                // becomes "12.5" and "12.00" becomes "12", while "100" stays "100".
                if (amountText.contains(".") && amountText.endsWith("0")) {
                    while (amountText.endsWith("0")) {
                        amountText = amountText.substring(0, amountText.length() - 1);
                    }
                    if (amountText.endsWith(".")) {
                        amountText = amountText.substring(0, amountText.length() - 1);
                    }
                }
                // Text that is not numeric, such as "abc", adds no amount condition and leaves
                // only the rewritten text filter.
                if(CasHelper.isNum(amountText)){
                    // The exact amount match is OR-ed onto this filter, so a row can match either
                    // the text or the amount.
                    filter.or(new QFilter("claimamount","=",new BigDecimal(amountText)));
                }
            }
        }


        Object hasright = this.getView().getFormShowParameter().getCustomParam("hasright");
        // A missing parameter or any value other than the exact string "yes" applies the
        // restriction.
        if (hasright == null || !"yes".equals(hasright)) {
            //仅能查看当前操作人创建或审核的单据
            QFilter qFilter = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
            qFilter.or(new QFilter("auditor", "=", Long.valueOf(RequestContext.get().getUserId())));
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The page data is returned unchanged, and loading it also fills claimedMap and unclaimMap
        // for those rows.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                DynamicObjectCollection rows = super.getData(offset, limit);
                // An empty page returns before any query, so no "in" filter is built from empty
                // sets.
                if (rows.isEmpty()) {
                    return rows;
                }
                Set<String> claimNos = new HashSet<>(rows.size());
                Set<Long> claimIds  = new HashSet<>(rows.size());
                rows.forEach(row -> claimIds.add(row.getLong("id")));
                // Row ids are first turned into claim numbers, because the center bills are
                // matched by billno, not by id.
                DataSet casClaimbillDs = QueryServiceHelper.queryDataSet("listDataQuery", "cas_claimbill", "claimno", new QFilter[]{new QFilter("id", "in", claimIds)}, "");
                while(casClaimbillDs.hasNext()){
                    claimNos.add(casClaimbillDs.next().getString("claimno"));

                }

                QFilter claimNoQ =new QFilter("billno", "in", claimNos);
                // A claim number with no center bill gets no map entry, and packageData then shows
                // zero for it.
                DataSet claimDs = QueryServiceHelper.queryDataSet("listDataQueryCenter", "cas_claimcenterbill", "billno,claimedamount,unclaimamount", new QFilter[]{claimNoQ}, "");
                while (claimDs.hasNext()) {
                    Row row = claimDs.next();
                    claimedMap.put(row.getString("billno"), row.getBigDecimal("claimedamount"));
                    unclaimMap.put(row.getString("billno"), row.getBigDecimal("unclaimamount"));
                }

                return rows;
            }
        });
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject claimBill = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String columnName = column.getFieldKey();
        // The column key is compared case-insensitively; every other column keeps its default
        // formatting.
        if ("claimedamount".equalsIgnoreCase(columnName)) {
            AmountColumnDesc amountColumnDesc = (AmountColumnDesc) (Object) column;
            // When the lookup by the row's claimno finds nothing or an empty value, zero is used,
            // so the cell shows a formatted zero rather than a blank.
            BigDecimal amount = claimedMap.get(claimBill.get("claimno"));
            if (EmptyUtil.isEmpty(amount)) {
                amount = BigDecimal.ZERO;
            }
            Object amountFmt = amountColumnDesc.formatCell(claimBill, amount);
            // The same formatted value fills both slots of the format array.
            Object[] formatValue = {amountFmt, amountFmt};
            e.setFormatValue(formatValue);
        } else if ("unclaimamount".equalsIgnoreCase(columnName)) {
            AmountColumnDesc amountColumnDesc = (AmountColumnDesc) (Object) column;
            BigDecimal amount = unclaimMap.get(claimBill.get("claimno"));
            if (EmptyUtil.isEmpty(amount)) {
                amount = BigDecimal.ZERO;
            }
            Object amountFmt = amountColumnDesc.formatCell(claimBill, amount);
            Object[] formatValue = {amountFmt, amountFmt};
            e.setFormatValue(formatValue);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] selectPks = listSelectedData.getPrimaryKeyValues();
        // Change and adjust need exactly one selected row, or they are cancelled with a tip. Other
        // operations pass with any number of rows.
        if ((StringUtils.equals(operateKey, "change") || StringUtils.equals(operateKey, "adjust")) && selectPks.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ClaimHandleListPlugin_0", "fi-cas-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            if (StringUtils.equals(operateKey, "change")) {
                // Change runs its pre-check on the single selected primary key.
                InvokeResult ret = CommonOperationHandler.beforeChangeClaimBill(selectPks[0]);
                if (! ret.isSuccess()) {
                    // If the check fails and returns recentDateId, that bill opens in a new tab
                    // with the failure message passed as showTips. Otherwise only the message is
                    // shown, and in both cases the change is cancelled.
                    if (ret.get("recentDateId") != null) {
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimbill");
                        showParameter.setPkId(ret.get("recentDateId"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setCustomParam("showTips",ret.getMsg());
                        this.getView().showForm(showParameter);
                    } else {
                        this.getView().showTipNotification(ret.getMsg());
                    }
                    args.setCancel(true);
                } else {
                    boolean flag = ret.isSettleAmtIsZero();
                    // A successful check with a non-zero settled amount opens the modal
                    // cas_unsettleconfirm. It passes the unsettled bill set and operation
                    // "change", then cancels. If the settled amount is zero, the change goes
                    // ahead.
                    if (! flag) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("cas_unsettleconfirm");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCustomParam("unSetBillSet", ret.getUnSetBillSet());
                        showParameter.setCustomParam("operation", "change");
                        this.getView().showForm(showParameter);
                        args.setCancel(true);
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success; only an explicit failure stops the follow-up steps.
        if (!EmptyUtil.isEmpty(operationResult) && !operationResult.isSuccess()) {
            return;
        }
        if (StringUtils.equals(operateKey, "mydelete")) {
            // A successful mydelete then triggers the standard delete operation.
            this.getView().invokeOperation("delete");
        }
        // 删除、撤销提交、撤销审核后刷新列表
        if (StringUtils.equals(operateKey, "mydelete") || StringUtils.equals("unsubmit", operateKey) || StringUtils.equals("unsubmitaudit", operateKey)) {
            ((ListView) this.getView()).refresh();
        }
        //打开认领通告列表
        if(StringUtils.equals(operateKey,"claimannounce")){
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id is the fixed string "claimannounceclaimannounce".
            showParameter.setPageId(operateKey+operateKey);
            showParameter.setBillFormId("cas_claimannounce");
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Every bill opened from this list receives showConer set to true.
        e.getParameter().setCustomParam("showConer", true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据租户设置按钮是否可见
        setGroupButtonVisible();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(StringUtils.equals(evt.getItemKey(), "groupnoticelist")){
            // Each group button opens one fixed pair of form ids through BillTransXnyosCommon.
            BillTransXnyosCommon.showMainListXnyos(this.getView(), "cas_claimannounce", "cas_claim");
        }
        if(StringUtils.equals(evt.getItemKey(), "grouplist")){
            BillTransXnyosCommon.showMainListXnyos(this.getView(), "cas_claimbill", "bos_list");
        }

    }

    /**
     * 设置按钮是否可见
     */
    private void setGroupButtonVisible() {
        //获取当前租户信息
        CtsyTenant login_tenant =  BillTransXnyosCommon.getLoginTenant();
        //判断当前是否为多租户模式
        boolean isMultiTenant = BillTransXnyosCommon.isMultiTenant(login_tenant);
        // Outside multi-tenant mode no visibility is changed, so all buttons keep their designed
        // state. Inside it, the two button groups are complementary: the main tenant sees the
        // operation buttons, and any other tenant sees only the group lists.
        if(isMultiTenant){
            //判断当前是否为主租户
            boolean isMainTenant = BillTransXnyosCommon.isMainTenant(login_tenant);
            //提交、删除、审核等按钮仅主租户可见
            getView().setVisible(isMainTenant, new String[]{"baritemap5", "tblsubmit","tblcheck","unsubmitaudit","baritemap1","tbldel","baritemap2","tblrefresh"});
            //集团列表按钮仅非主租户可见
            getView().setVisible(!isMainTenant, new String[]{"groupnoticelist","grouplist"});
        }
    }

}
