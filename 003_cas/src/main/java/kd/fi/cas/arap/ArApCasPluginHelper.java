/*
 * Guards the cancel operation on payment and receipt bills and opens their settlement records.
 * Each check uses ArApSettleRecordCheck to look up settlement records that name a bill either as
 * the main bill or on an entry row. When any exist, it raises a Yes/No confirm, and the answer
 * comes back to the given form plugin under the key CONFIRM_CANCELPAY_SETTLE_CALLBACK. The view
 * methods gather settlement record ids the same two ways, merge them, and open the settlement
 * record list filtered to those ids in a new main tab, or show a tip when there are none. The Pay
 * and Rec variants differ only in the settlement record entity and bill entity keys they pass.
 */
package kd.fi.cas.arap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description : 判断是否生成结算信息，如果生成需要弹窗提示
 */
public class ArApCasPluginHelper {

    /**
     * Pairs cas_paybill with ap_settlerecord. ids and objs should describe the same bills, since
     * only bills present in objs are named in the prompt.
     */
    public static Boolean cancelCheckSettleForPay(IFormPlugin formPlugin, IFormView view, List<Long> ids, DynamicObjectCollection objs){
        return cancelCheckSettle(formPlugin,view,ids,objs,"ap_settlerecord", "cas_paybill");
    }
    /**
     * Same as the pay variant, with cas_recbill and ar_settlerecord.
     */
    public static Boolean cancelCheckSettleForRec(IFormPlugin formPlugin, IFormView view, List<Long> ids, DynamicObjectCollection objs){
        return cancelCheckSettle(formPlugin,view,ids,objs,"ar_settlerecord", "cas_recbill");
    }

    /**
     * Returns TRUE whenever any settlement record refers to one of ids, even if none of those
     * bills is in billCol and so no dialog is shown. FALSE means no record was found and nothing
     * was asked. When TRUE comes back, the decision is left to the confirm callback.
     */
    public static Boolean cancelCheckSettle(IFormPlugin formPlugin, IFormView view, List<Long> ids, DynamicObjectCollection billCol, String settleRecordEntity, String entity) {
        Boolean result = Boolean.FALSE;
        // mainBillIds come from the record header's mainbillid and asstBillIds from entry rows'
        // billid. Either list may repeat ids, which the set below collapses.
        List<Long> mainBillIds = ArApSettleRecordCheck.getBillIdsByMain(settleRecordEntity,entity,ids.toArray(),null);
        List<Long> asstBillIds = ArApSettleRecordCheck.getBillIdsByAsst(settleRecordEntity,entity,ids.toArray(),null);
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainBillIds);
        settleRecordIds.addAll(asstBillIds);
        if (settleRecordIds.size() > 0) {
            StringBuilder settleSb = new StringBuilder();
            int settleFlag = 0;
            // Only bills from billCol whose id was found are counted and listed, one line each
            // ending in \r\n. For example, with ids 101, 102 and 103 and records on 101 and 103,
            // the count is 2.
            for (DynamicObject obj : billCol) {
                if (settleRecordIds.contains(obj.getLong("id"))) {
                    settleFlag++;
                    String billno = obj.getString("billno");
                    settleSb.append(String.format(ResManager.loadKDString("单据（%s）已经完成结算"+"\r\n",
                            "CasPluginHelper_0", "fi-cas-common"), billno));
                }
            }
            // With exactly one settled bill, the last character of its line is cut and a comma is
            // added. That text is the argument for the %s at the start of a single confirm
            // message.
            if (settleFlag == 1) {
                String msg = ResManager.loadKDString("%s如果继续操作将会自动反结算对应的结算记录，是否继续？",
                        "CasPluginHelper_1", "fi-cas-common", settleSb.substring(0, settleSb.length() - 1) + "，");
                view.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", formPlugin));
            } else if (settleFlag > 1) {
                view.showConfirm(
                        String.format(ResManager.loadKDString("存在%d个已经完成结算的单据，如果继续操作将会自动反结算对应的结算记录，是否继续？",
                                "CasPluginHelper_2", "fi-cas-common"), settleFlag),
                        settleSb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", formPlugin));
            }
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * 付款单是否已结算，已结算时弹出确认提示。
     */
    public static Boolean cancelCheckSettleForPay(IFormPlugin formPlugin, IFormView view, DynamicObject bill) {
        return cancelCheckSettle(formPlugin, view, bill, "ap_settlerecord", "cas_paybill");
    }

    /**
     * 收款单是否已结算，已结算时弹出确认提示。
     */
    public static Boolean cancelCheckSettleForRec(IFormPlugin formPlugin, IFormView view, DynamicObject bill) {
        return cancelCheckSettle(formPlugin, view, bill, "ar_settlerecord", "cas_recbill");
    }

    /**
     * 是否结算
     */
    public static Boolean cancelCheckSettle(IFormPlugin formPlugin, IFormView view, DynamicObject bill, String settleRecordEntity, String entity) {
        Boolean result = Boolean.FALSE;
        // Both lookups run even when the first already found a record; either one is enough to
        // ask.
        boolean exists = ArApSettleRecordCheck.isExistsSettlesByMain(settleRecordEntity, entity,new Object[]{bill.getPkValue()},null);
        boolean existsByAsst = ArApSettleRecordCheck.isExistsSettlesByAsst(settleRecordEntity,entity,new Object[]{bill.getPkValue()},null);
        if (exists || existsByAsst) {
            StringBuilder settleSb = new StringBuilder();
            String billno = bill.getString("billno");
            settleSb.append(String.format(ResManager.loadKDString("单据（%s）已经完成结算",
                    "CasPluginHelper_6", "fi-cas-common"), billno));
            // The bill line, a comma and the continue question are joined into one message in that
            // order.
            view.showConfirm(settleSb.append("，").append(ResManager.loadKDString("如果继续操作将会自动反结算对应的结算记录，是否继续？",
                    "CasPluginHelper_7", "fi-cas-common")).toString(),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", formPlugin));
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * 查看结算记录
     */
    public static void viewSettleForPay(BillList billList, IFormView view) {
        viewSettle(billList,view,"ap_settlerecord","cas_paybill");
    }

    /**
     * 查看结算记录
     */
    public static void viewSettleForRec(BillList billList, IFormView view) {
        viewSettle(billList,view,"ar_settlerecord","cas_recbill");
    }

    /**
     * Works from the list's selected rows. The primary keys go into a set, so a bill selected on
     * several rows is queried once.
     */
    public static void viewSettle(BillList billList, IFormView view, String settleRecordEntity, String entityKey) {
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        // An empty selection stops here with a tip and no query.
        if (selectedRowPks.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CasPluginHelper_3", "fi-cas-common"));
        } else {
            Set<Object> selectedPrimaryKeys = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            //主表
            Set<Long> mainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain(settleRecordEntity, entityKey, selectedPrimaryKeys.toArray());
            //分录
            Set<Long> asstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst(settleRecordEntity,entityKey,selectedPrimaryKeys.toArray());
            // Records found by header and by entry row are merged, so a record linked both ways is
            // opened once.
            Set<Long> settleRecordIds = new HashSet<>();
            settleRecordIds.addAll(mainSettleIds);
            settleRecordIds.addAll(asstSettleIds);
            if (settleRecordIds.size() > 0) {
                // Opens the settlement record list, not a single record, restricted by an id-in
                // filter to the merged set, with the checkKey custom parameter set to TRUE.
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(settleRecordEntity);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListFilterParameter param = new ListFilterParameter();
                param.setFilter(new QFilter("id", "in", settleRecordIds));
                parameter.setListFilterParameter(param);
                parameter.setCustomParam("checkKey", Boolean.TRUE);
                view.showForm(parameter);
            } else {
                view.showTipNotification(ResManager.loadKDString("暂无结算记录。", "CasPluginHelper_8", "fi-cas-common"));
            }
        }
    }


    /**
     * Single-id form of viewSettleForPay with ap_settlerecord and cas_paybill fixed. A billId that
     * EmptyUtil reports empty gets the same no-record tip as an id with no records.
     */
    public static void viewSettlePay(Long billId, IFormView view) {
        if (EmptyUtil.isEmpty(billId)) {
            view.showTipNotification(ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin"));
            return;
        }
        //主表
        Set<Long> mainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain("ap_settlerecord","cas_paybill",new Object[]{billId});
        //分录
        Set<Long> asstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst("ap_settlerecord","cas_paybill",new Object[]{billId});
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainSettleIds);
        settleRecordIds.addAll(asstSettleIds);
        if (settleRecordIds.size() > 0){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_settlerecord");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", settleRecordIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKey", Boolean.TRUE);
            view.showForm(parameter);
        }else {
            view.showTipNotification(ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin"));
        }
    }

    /**
     * Receipt bill counterpart of viewSettlePay, fixed to ar_settlerecord and cas_recbill and
     * using its own tip resource.
     */
    public static void viewArSettleRec(Long billId, IFormView view) {
        if (EmptyUtil.isEmpty(billId)) {
            view.showTipNotification(ResManager.loadKDString("暂无结算记录。", "ReceivingBillList_2", "fi-cas-formplugin"));
            return;
        }
        //主表
        Set<Long> mainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain("ar_settlerecord","cas_recbill",new Object[]{billId});
        //分录
        Set<Long> asstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst("ar_settlerecord","cas_recbill",new Object[]{billId});
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainSettleIds);
        settleRecordIds.addAll(asstSettleIds);
        if (settleRecordIds.size() > 0){
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ar_settlerecord");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", settleRecordIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKey", Boolean.TRUE);
            view.showForm(parameter);
        }else {
            view.showTipNotification(ResManager.loadKDString("暂无结算记录。", "ReceivingBillList_2", "fi-cas-formplugin"));
        }
    }
}
