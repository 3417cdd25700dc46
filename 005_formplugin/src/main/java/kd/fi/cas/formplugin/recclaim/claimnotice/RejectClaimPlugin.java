/*
 * Drives the reject dialog for claim bills opened from a claim notice. afterBindData turns the
 * caller's rejectData JSON into the options of the rejectclaimbill combo. Before the bthok
 * operation runs, the selected claim bill numbers are traced to claim center bills and then to the
 * receipt bills pushed from them. A matched receipt entry blocks the reject. Settled amounts or
 * settlement records route the user to the cas_claim_confirm form and cancel the operation. After
 * bthok succeeds, the selected bills and the reason go back to the parent view.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 驳回通知认领单插件
 *
 */
public class RejectClaimPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object rejectData = this.getView().getFormShowParameter().getCustomParam("rejectData");
        if (rejectData != null) {
            // Each JSON entry maps a combo caption (the key) to its stored value.
            HashMap<String, String> data = (HashMap) SerializationUtils.fromJsonString(String.valueOf(rejectData), Map.class);
            ComboEdit rejectclaimbill = this.getControl("rejectclaimbill");
            List<ComboItem> comboItems = new ArrayList<>(data.size());
            for (Map.Entry<String, String> entry : data.entrySet()) {
                ComboItem customerCI = new ComboItem();
                customerCI.setCaption(new LocaleString(entry.getKey()));
                customerCI.setValue(entry.getValue());
                comboItems.add(customerCI);
            }
            rejectclaimbill.setComboItems(comboItems);
            // With exactly one option it is preselected. The value is wrapped in commas, as in
            // ",CB1,", which is the comma-delimited form that beforeDoOperation later splits.
            if (data.size() == 1) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    final String rejectMsg = "," + entry.getValue() + ",";
                    this.getModel().setValue("rejectclaimbill", rejectMsg);
                    this.getView().updateView("rejectclaimbill");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        if ("bthok".equals(operateKey)) {
            final String rejectClaimBill = (String) this.getModel().getValue("rejectclaimbill");
            if (EmptyUtil.isNoEmpty(rejectClaimBill)) {
                // Splitting ",CB1,CB2," yields "", "CB1" and "CB2". Empty pieces are skipped and
                // the set removes duplicates.
                String[] split = rejectClaimBill.split(",");
                Set<String> rejectClaimBillSet = new HashSet<>(split.length);
                for (String item : split) {
                    if (EmptyUtil.isNoEmpty(item)) {
                        rejectClaimBillSet.add(item);
                    }
                }
                // 认领单
                final QFilter claimBillNoFilter = new QFilter("billno", "in", rejectClaimBillSet);
                // The claimno of each claim bill is the bill number of its claim center bill,
                // which the next query looks up.
                DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimbill", "id,claimno,billno", new QFilter[]{claimBillNoFilter});
                if (EmptyUtil.isNoEmpty(claimBills)) {
                    Set<String> claimNoticeBillNos = new HashSet<>(10);
                    for (DynamicObject claimBill : claimBills) {
                        claimNoticeBillNos.add(claimBill.getString("claimno"));
                    }
                    // 认领中心单据
                    final QFilter qFilter = new QFilter("billno", "in", claimNoticeBillNos);
                    DynamicObjectCollection claimNoticeBills = QueryServiceHelper.query("cas_claimcenterbill", "id,billno", new QFilter[]{qFilter});
                    Set<Long> rejectClaimBillIdSet = new HashSet<>(10);
                    if (EmptyUtil.isNoEmpty(claimNoticeBills)) {
                        for (DynamicObject id : claimNoticeBills) {
                            rejectClaimBillIdSet.add(id.getLong("id"));
                        }
                    }
                    if (EmptyUtil.isNoEmpty(rejectClaimBillIdSet) && rejectClaimBillIdSet.size() > 0) {
                        // 查找认领中心单据下推的收款单
                        Long tableIdByEntityKey = CasBotpHelper.getTableIdByEntityKey("cas_recbill");
                        // The result is keyed by source claim center bill id, so the lookup below
                        // goes through each rejected id.
                        Map<Long, List<BFRow>> botpMap = BFTrackerServiceHelper.findDirtTargetBills("cas_claimcenterbill", rejectClaimBillIdSet.toArray(new Long[0]));
                        Set<Long> targetEntityRecIds = new HashSet<>(16);
                        if (!CollectionUtils.isEmpty(botpMap)) {
                            rejectClaimBillIdSet.forEach(rejectClaimBillId -> {
                                List<BFRow> bfRows = botpMap.get(rejectClaimBillId);
                                if (EmptyUtil.isNoEmpty(bfRows)) {
                                    for (BFRow bfRow : bfRows) {
                                        BFRowId tRow = bfRow.getId();
                                        if (tRow.getMainTableId().equals(tableIdByEntityKey)) {
                                            targetEntityRecIds.add(tRow.getBillId());
                                        }
                                    }
                                }
                            });
                        }
                        if (!CollectionUtils.isEmpty(targetEntityRecIds)) {
                            //加载下游收款单
                            DynamicObject[] recBills = BusinessDataServiceHelper.load(targetEntityRecIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
                            Set<Long> unSetBillId = new HashSet<>(10);
                            List<Long> recBillIds = new ArrayList<>(recBills.length);
                            for (DynamicObject recBill : recBills) {
                                // Bills whose hotaccount is "1" or "2" are skipped entirely. They
                                // are excluded from the matched check, the settled-amount check
                                // and the settlement-record lookup.
                                if ("1".equals(recBill.getString("hotaccount")) || "2".equals(recBill.getString("hotaccount"))) {
                                    continue;
                                }
                                recBillIds.add((Long) recBill.getPkValue());
                                //业务单据是否匹配来源数据
                                final DynamicObjectCollection entryCol = recBill.getDynamicObjectCollection("entry");
                                for (DynamicObject entry : entryCol) {
                                    //收款单分录已匹配业务单据时不允许驳回
                                    Boolean matchSellTag = entry.getBoolean("e_matchselltag");
                                    // A single matched entry on any bill cancels the whole
                                    // operation at once, before any bill is marked for
                                    // confirmation.
                                    if (matchSellTag) {
                                        args.setCancel(Boolean.TRUE);
                                        getView().showTipNotification(ResManager.loadKDString("驳回失败。原收款单已匹配业务单据，请先前往合同管理/销售管理取消匹配再发起驳回。", "ClaimNoticeEditPlugin_47", "fi-cas-formplugin"));
                                        return;
                                    }
                                    //已核销金额不为零的收款单需确认
                                    BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                                    // Any entry with a nonzero settled amount marks its bill for
                                    // confirmation. For example, 0.00 passes, while 100.00 or
                                    // -5.00 marks the bill.
                                    if (BigDecimal.ZERO.compareTo(settledAmt) != 0) {
                                        unSetBillId.add((Long) recBill.getPkValue());
                                    }
                                }
                            }
                            if (recBillIds.size() > 0) {
                                // Settlement records are searched for the included bills. Any
                                // loaded bill whose id is in the returned set is also marked.
                                Set<Long> viewSettles = ArApSettleRecordCheck.getViewSettle(recBillIds, "cas_recbill", "mainbillid", "entry.billid");
                                for (DynamicObject dataEntity : recBills) {
                                    Long mainBillId = dataEntity.getLong("id");
                                    if (viewSettles != null && viewSettles.contains(mainBillId)) {
                                        unSetBillId.add(mainBillId);
                                    }
                                }
                            }
                            // 驳回界面打开认领确定单
                            if (EmptyUtil.isNoEmpty(unSetBillId) && unSetBillId.size() > 0) {
                                // The confirm form receives the marked receipt bill ids and the
                                // selected claim bill numbers as JSON lists.
                                FormShowParameter showParameter = new FormShowParameter();
                                showParameter.setFormId("cas_claim_confirm");
                                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                                showParameter.setCustomParam("unSettleBillIdList", SerializationUtils.toJsonString(new ArrayList<>(unSetBillId)));
                                showParameter.setCustomParam("unSettleBillNoList", SerializationUtils.toJsonString(new ArrayList<>(rejectClaimBillSet)));
                                this.getView().showForm(showParameter);
                                // The operation is cancelled here, so the reject does not finish
                                // in this step when any bill needs confirmation.
                                args.setCancel(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        final OperationResult opResult = args.getOperationResult();
        // Data goes back only after bthok succeeds, so a cancelled or failed operation returns
        // nothing.
        if ("bthok".equals(operateKey) && opResult.isSuccess()) {
            final DynamicObject dataEntity = this.getModel().getDataEntity();
            Map<String, Object> returnData = new HashMap<>();
            // rejectbill carries the raw combo value, still in its comma-delimited form.
            returnData.put("rejectbill", dataEntity.get("rejectclaimbill"));
            // The reason is passed as its current-locale text, not as the multilingual value.
            final String rejectreason = ((ILocaleString) dataEntity.get("rejectreason")).getLocaleValue();
            returnData.put("rejectreason", rejectreason);

            this.getView().returnDataToParent(returnData);
        }
    }
}
