/*
 * After the "tracebankpaymentbill" operation succeeds on a payment bill list, this list plugin
 * opens the downstream bank-enterprise documents created from the selected bills. It maps the
 * list's entity type to a target entity, collects the selected Long keys, and loads targets whose
 * sourcebillid matches. One selected bill opens its newest target in view mode. Several open a
 * filtered target list. The forms it opens carry the custom parameters "isshowtoolbarap" and
 * "istmctracebillop", which initialize and filterContainerInit read to hide the toolbar, the
 * filter container and the common filter fields.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款单联查下游银企互联单据
 */
public class TracePaymentBillList extends AbstractListPlugin {

    /**
     * Form id of the downstream entity, chosen in tracePaymentBill from sourceBillType and used
     * both to load the targets and as the form to open.
     */
    private String targetBillType = null;


    /**
     * Entity type id of the list this plugin runs on, refreshed at the start of every trace.
     */
    private String sourceBillType = null;
    /**
     * Runs when the form is built, so a form opened with isshowtoolbarap "no" never shows its
     * toolbar or filter container.
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // A missing parameter gives null, so it is checked before equals and the default layout is
        // kept.
        if (null != isshowtoolbarap && isshowtoolbarap.equals("no")){
            getView().setVisible(false, "filtercontainerap"); // 隐藏面板设置、包含自定义查询、自定义显示列表格列、快捷过滤栏
            getView().setVisible(false, "toolbarap"); // 隐藏工具栏
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Permission is marked as granted on every call, whether or not the trace parameter is
        // present.
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        if (null != isshowtoolbarap && isshowtoolbarap.equals("yes")){
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            // Emptying the common filter columns removes the quick filter fields from a list
            // opened by a multi-bill trace.
            commonFilterColumns.clear();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        // The key is lowercased with Locale.ENGLISH so the match does not depend on the default
        // locale. Every other operation key falls through unhandled.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tracebankpaymentbill":
                // A null or failed result skips the trace, so a cancelled or rejected operation
                // opens nothing.
                if (result!=null && result.isSuccess()){
                    tracePaymentBill();
                }
                break;
        }
    }

    /**
     * 联查选中付款单对应的下游银企互联单据
     */
    private void tracePaymentBill() {
        // Example: "cas_paybill_dcep" maps to "bei_bankpaybill", and "cas_agentpaybill" maps to
        // "bei_bankagentpay".
        sourceBillType = ((AbstractListView)this.getView()).getEntityTypeId();
        if (sourceBillType.equalsIgnoreCase("cas_paybill")
                ||sourceBillType.equalsIgnoreCase("cas_paybill_spanmainpart")
                ||sourceBillType.equalsIgnoreCase("cas_paybill_synonym")
                ||sourceBillType.equalsIgnoreCase("cas_paybill_dcep")){
            targetBillType = "bei_bankpaybill";
        }else if (sourceBillType.equalsIgnoreCase("cas_agentpaybill")){
            targetBillType = "bei_bankagentpay";
        }
        HashSet<Long> billIds = getSelectedBillIds();
        if (billIds == null){
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在。","TracePaymentBillList_0","fi-cas-formplugin",new Object[0]));
            return;
        }
        // An empty selection has size 0, so neither branch runs and no form opens.
        if(billIds.size() == 1){
            // 查询下游单据是否存在
            DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetBillType,
                    "id", new QFilter[]{new QFilter("sourcebillid", "=", billIds.iterator().next())},"createtime desc");
            if (null == targetBills || targetBills.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("下游单据未生成。","TracePaymentBillList_1","fi-cas-formplugin",new Object[0]));
                return;
            }
            // 确定权限校验所用的应用：fs、tr 交到 bei，其余交到 cbei
            String curAppId = getView().getFormShowParameter().getAppId();
            // Example: app "fs" or "tr" gives "bei", while "cas", any other app or a null app
            // gives "cbei".
            if(curAppId != null && curAppId.equals("cas")){ //如果是在cas单据上穿透查银企互联,权控就需要交到cbei
                curAppId = "cbei";
            }else if(curAppId != null && (curAppId.equals("fs") || curAppId.equals("tr"))){ // fs、tr 应用上穿透查银企互联，权控交到bei
                curAppId = "bei";
            }else {
                curAppId = "cbei";
            }
            // The opened bill checks permissions against checkRightAppId and opens read-only in a
            // new main tab.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getCustomParams().put("checkRightAppId", curAppId);
            showParameter.setHasRight(true);
            showParameter.setPkId(targetBills[0].get("id"));
            showParameter.setFormId(targetBillType);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("isshowtoolbarap","no");
            this.getView().showForm(showParameter);

        } else if (billIds.size() > 1) {
            // 多个单据时打开下游单据列表
            // 确定权限校验所用的应用：fs、tr 交到 bei，其余交到 cbei
            String curAppId = getView().getFormShowParameter().getAppId();
            // No ordering is needed here because every match is shown in the list.
            DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetBillType, "id", new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
            if (targetBills == null || targetBills.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("下游单据未生成。","TracePaymentBillList_1","fi-cas-formplugin",new Object[0]));
                return;
            }

            if(curAppId != null && curAppId.equals("cas")){ //如果是在cas单据上穿透查银企互联,权控就需要交到cbei
                curAppId = "cbei";
            }else if(curAppId != null && (curAppId.equals("fs") || curAppId.equals("tr"))){ // fs、tr 应用上穿透查银企互联，权控交到bei
                curAppId = "bei";
            }else {
                curAppId = "cbei";
            }

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getCustomParams().put("checkRightAppId", curAppId);
            showParameter.setHasRight(true);
            // Turning off organisation isolation keeps targets from other organisations in the
            // opened list.
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(targetBillType);
            List<QFilter> qFilters = new ArrayList<>();
            // The list is limited by its own primary keys, so it shows exactly the bills loaded
            // above.
            Set<Object> pks = new HashSet<>(targetBills.length);
            for (DynamicObject targetBill : targetBills) {
                pks.add(targetBill.get("id"));
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);// 隐藏高级过滤面板
            showParameter.setShowQuickFilter(false);// 隐藏快捷过滤面板
            showParameter.setCustomParam("isshowtoolbarap","no");
            showParameter.setCustomParam("istmctracebillop","yes"); // 用来隐藏搜索框的
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 获取列表界面选择的id集合
     * @return
     */
    protected HashSet<Long> getSelectedBillIds() {
        // Selected rows whose primary key is not a Long are skipped, and the set collapses
        // duplicate keys. An empty selection returns an empty set.
        HashSet<Long> billIds = new HashSet();
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection checkRows = listView.getSelectedRows();
        Iterator rowIterator = checkRows.iterator();

        while(rowIterator.hasNext()) {
            ListSelectedRow row = (ListSelectedRow)rowIterator.next();
            if (row.getPrimaryKeyValue() instanceof Long) {
                Long billId = (Long)row.getPrimaryKeyValue();
                if (!billIds.contains(billId)) {
                    billIds.add(billId);
                }
            }
        }

        return billIds;
    }
}
