/*
 * Lets a user pick draft bills to settle one or more receipt bills whose ids arrive in the
 * recBillId show parameter, either as one value or as a JSON array. When the form is created, it
 * sums the receipt bills' actrecamt into casrecamounttotal. The draftbill picker is limited to
 * drafts that suit the first receipt bill and whose available amount is no more than that total.
 * Each change to the selection recomputes totalamount. On confirmop, draftValidate must pass;
 * after the operation succeeds, the receipt bill ids and the selected draft ids go back to the
 * parent form, which is then closed.
 */
package kd.fi.cas.formplugin.rec;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillSelectDraftEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Because the listener is registered here, the receipt bill ids and already-selected
        // drafts it captures are fixed at registration; later changes to draftbill are not seen by
        // the picker filter.
        this.initDraftBillF7();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirmop".equals(operateKey)) {
            // Only confirmop is checked; draftValidate shows its own notification before returning
            // false, so cancelling needs no further message here.
            if (!this.draftValidate()) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("confirmop".equals(operateKey)) {
            // 如果操作成功，则关闭表单
            if (e.getOperationResult().isSuccess()) {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                // The parameter goes back exactly as received, so the parent gets the single id or
                // the JSON array it sent.
                Object recBillId = customParams.get("recBillId");
                // 获取选择的票据
                DynamicObjectCollection draftBillColl = (DynamicObjectCollection) getModel().getValue("draftbill");
                // Each row of the multi-select base-data collection holds the chosen draft under
                // fbasedataid, so this yields the draft ids in row order.
                List<Object> draftBillIdList = draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("recBillId", recBillId);
                returnData.put("draftBillIdList", draftBillIdList);
                this.getView().returnDataToParent(returnData);
                // 关闭表单
                this.getView().close();
            }
        }
    }

    /**
     * Runs three checks in order: draft bill types, amount totals, then endorsement reference. It
     * stops at the first one that fails, showing that check's notification and returning false.
     */
    private boolean draftValidate() {
        BigDecimal recAmount = (BigDecimal) getModel().getValue("casrecamounttotal");

        DynamicObjectCollection draftBillColl = (DynamicObjectCollection) getModel().getValue("draftbill");
        List<Object> draftBillIdList = draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
        // Full objects are loaded because the checks need each draft's type reference, available
        // amount and endorsement flag.
        DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
        BigDecimal billAmount = BigDecimal.ZERO;
        // Despite its name, this set collects draft bill type ids, so its size counts the distinct
        // types among the selected drafts.
        Set<Long> draftIdSet = new HashSet<>(16);
        for (DynamicObject draftDy : draftDataArr) {
            draftIdSet.add(draftDy.getDynamicObject("draftbilltype").getLong("id"));
            BigDecimal availableamount = draftDy.getBigDecimal("availableamount");
            billAmount = billAmount.add(availableamount);
        }
        // For example, two drafts of different types give a size of 2 and block confirmation; an
        // empty selection gives size 0 and passes this check.
        if (draftIdSet.size() > 1) {
            // 选择的票据类型不一致，请重新选择
            String msg = ResManager.loadKDString("选择的结算号票据类型不一致，请重新选择。", "RecBillSelectDraftEdit_0_4", "fi-cas-formplugin", new Object[0]);
            getView().showTipNotification(msg);
            return false;
        }


        // 收款总金额应该等于票据总金额
        if (recAmount.compareTo(billAmount) != 0) {
            // compareTo ignores scale, so 300.00 equals 300. A receipt total of 300 with drafts of
            // 100 and 200 passes; drafts of 100 and 150 (sum 250) fail.
            getView().showErrorNotification(ResManager.loadKDString("确认收款的票面金额合计金额必须与收款处理合计金额相等。", "RecBillSelectDraftEdit_0_3", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        // 是否引用背书
        for (DynamicObject dt : draftDataArr) {
            // This runs only after the type and amount checks pass, so a referenced draft is
            // reported only when the selection is otherwise consistent.
            boolean isendorsepay = dt.getBoolean("isendorsepay");
            if (isendorsepay) {
                //票据已被引用，不能进行操作。
                getView().showErrorNotification(ResManager.loadKDString("票据已被引用，不能进行操作。", "RecBillSelectDraftEdit_1", "fi-cas-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    private void initDraftBillF7() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Long> recBillIdList = new ArrayList<>(16);
        // Each id, or each array element's string form, must parse as a long, or Long.parseLong
        // throws while listeners are being registered.
        Object recBillId = formShowParameter.getCustomParam("recBillId");
        if (recBillId != null) {
            if (recBillId instanceof JSONArray) {
                // 接收多个单据ID
                JSONArray payBillIdJsonArr = (JSONArray) recBillId;
                if (null != payBillIdJsonArr) {
                    for (Object ob : payBillIdJsonArr) {
                        recBillIdList.add(Long.parseLong(ob.toString()));
                    }
                }
            } else {
                // 接收单据详情单个单据
                recBillIdList.add(Long.parseLong(recBillId.toString()));
            }
        }

        // These are the ids of drafts already in the field at registration, handed to the helper
        // filter when the picker opens.
        List<Long> selectedDraftIds = new ArrayList<>();
        Object draftBillColl = getModel().getValue("draftbill");
        if (null != draftBillColl) {
            DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
            for (DynamicObject coll : colls) {
                selectedDraftIds.add(((DynamicObject) coll.get("fbasedataid")).getLong("id"));
            }
        }

        BasedataEdit draftBillEdit = (BasedataEdit) this.getControl("draftbill");
        draftBillEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int recBillIdCount = recBillIdList.size();
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // Only the first receipt bill id feeds the helper filter, so the list must hold at
            // least one id by the time the picker opens.
            QFilter qFilter = RecDraftHelper.getDraftFilter(recBillIdList.get(0), selectedDraftIds, null);
            BigDecimal recAmount = (BigDecimal) getModel().getValue("casrecamounttotal");
            // The upper bound on available amount applies only when the receipt total is present
            // and positive; otherwise the helper filter alone limits the list.
            if (EmptyUtil.isNoEmpty(recAmount) && BigDecimal.ZERO.compareTo(recAmount) < 0) {
                qFilter.and(new QFilter("availableamount", "<=", recAmount));
            }
            showParameter.setCustomParam("source", "rec");
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin"));
            boolean isSingleRec = recBillIdCount <= 1;
            // Multi-select is enabled only when at most one receipt bill was passed in; with
            // several receipt bills the picker allows a single draft.
            showParameter.setMultiSelect(isSingleRec);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // 基础资料
            case "draftbill":
                // 票据
                Object draftBillColl = getModel().getValue("draftbill");
                // 总金额
                if (null != draftBillColl) {
                    DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                    // Rows with no referenced draft are skipped so that reading the id does not
                    // fail on null.
                    Set<Long> draftBillIdSet = colls.stream()
                            .filter(e1 -> null != e1.getDynamicObject("fbasedataid"))
                            .map(o -> o.getDynamicObject("fbasedataid")
                                    .getLong("id")).collect(Collectors.toSet());
                    DynamicObjectCollection draftColl = QueryServiceHelper.query("cdm_draftbillf7",
                            "id,availableamount", new QFilter[]{new QFilter("id", "in", draftBillIdSet)});
                    // Reducing from ZERO makes an empty query result total 0. Amounts come from a
                    // fresh query rather than from the form rows.
                    BigDecimal draftAmountTotal = draftColl.stream()
                            .map(o -> o.getBigDecimal("availableamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    getModel().setValue("totalamount", draftAmountTotal);
                } else {
                    getModel().setValue("totalamount", BigDecimal.ZERO);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A set is used here, so duplicate ids in the JSON array count once toward the total,
        // unlike the list kept for the picker filter.
        Set<Long> recBillIdSet = new HashSet<>(16);
        Object recBillId = formShowParameter.getCustomParam("recBillId");
        if (recBillId != null) {
            if (recBillId instanceof JSONArray) {
                // 接收多个单据ID
                JSONArray payBillIdJsonArr = (JSONArray) recBillId;
                if (null != payBillIdJsonArr) {
                    for (Object ob : payBillIdJsonArr) {
                        recBillIdSet.add(Long.parseLong(ob.toString()));
                    }
                }
            } else {
                // 接收单据详情单个单据
                recBillIdSet.add(Long.parseLong(recBillId.toString()));
            }
            // For example, ids 1 and 2 with actrecamt 100 and 200 give casrecamounttotal 300;
            // orElse yields 0 when no bill matches.
            if (recBillIdSet.size() > 0){
                DynamicObjectCollection casRecBills = QueryServiceHelper.query("cas_recbill", "id,actrecamt", new QFilter[]{new QFilter("id", "in", recBillIdSet)});
                BigDecimal casTotalAmount = casRecBills.stream().map(e1 -> e1.getBigDecimal("actrecamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                getModel().setValue("casrecamounttotal", casTotalAmount);
            }


        }
        // Loads the captions for the two totals shown on the form from localized resources; they
        // are set even when no receipt bill id was passed.
        getModel().setValue("textfield1",ResManager.loadKDString("收款处理合计金额：","RecBillSelectDraftEdit_2","fi-cas-formplugin"));
        getModel().setValue("textfield11",ResManager.loadKDString("票面合计金额：","RecBillSelectDraftEdit_3","fi-cas-formplugin"));
    }
}
