/*
 * Drives a dialog where the user picks drafts to settle one or more pay bills, whose ids arrive in
 * the custom parameter payBillId as a single value or a JSON array. After new data is created, the
 * pay bills' actpayamt values are summed into caspayamounttotal. registerListener installs a
 * filter on the draftbill picker, built from the first pay bill's company, payee, currency and
 * settlement type. Each change to draftbill recomputes the receivable, payable and total draft
 * sums. confirmop is gated by draftValidate; on success, the chosen draft ids and payBillId go
 * back to the parent view, which then closes.
 */
package kd.fi.cas.formplugin.pay;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 选择票据插件(表单)
 *
 */
public class PayBillSelectDraftEdit extends AbstractFormPlugin {

    /**
     * Used only by draftIsQuoteCas, which logs and swallows its query errors.
     */
    private static Log logger = LogFactory.getLog(PayBillSelectDraftEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker filter is attached here, so it is in place before the user can open the
        // draftbill selector.
        this.initDraftBillF7();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only confirmop is checked; cancelling it means afterDoOperation never sees a successful
        // confirmop, so nothing is returned to the parent.
        if ("confirmop".equals(operateKey)) {
            if (!draftValidate()) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("confirmop".equals(operateKey) && e.getOperationResult().isSuccess()) {
            DynamicObjectCollection draftBillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Returned exactly as received, so the parent gets either a scalar id or the original
            // JSON array.
            Object payBillId = formShowParameter.getCustomParam("payBillId");

            // Each draftbill row holds one selected draft; fbasedataid.id is that draft's primary
            // key, kept in row order.
            List<Object> draftBillIdList = draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("paybillid", payBillId);
            returnData.put("draftBillIdList", draftBillIdList);
            // The parent reads the keys paybillid and draftBillIdList from this map.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 校验单据是否可付款
     */
    private boolean draftValidate() {
        // Runs checks in a fixed order: the DraftHelper message, a single draft type, amount
        // equality, links to other pay bills, and the batch limit. The first failure shows its
        // message and returns false.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 从自定义参数中获取付款单Id
        Set<Long> payBillIdSet = new HashSet<>(16);
        Object payBillId = formShowParameter.getCustomParam("payBillId");
        // A batch arrives as a JSONArray whose elements are parsed through toString; a single id
        // is parsed the same way. A non-numeric value throws NumberFormatException.
        if (payBillId instanceof JSONArray) {
            JSONArray payBillIdJsonArr = (JSONArray) payBillId;
            if (null != payBillIdJsonArr) {
                for (Object ob : payBillIdJsonArr) {
                    payBillIdSet.add(Long.parseLong(ob.toString()));
                }
            }
        } else {
            payBillIdSet.add(Long.parseLong(payBillId.toString()));
        }

        // Set in afterCreateNewData to the sum of actpayamt over the pay bills.
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("caspayamounttotal");
        DynamicObjectCollection draftBillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");

        List<Object> draftBillIdList = draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
        // 查询对应的票据
        DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillIdList.toArray(), MetadataServiceHelper
                .getDataEntityType("cdm_payandrecdraft_f7"));
        // Any non-empty text returned by DraftHelper.getNeedPreRecButNotRec for the loaded drafts
        // blocks confirmation and is shown as a tip.
        String needPreRecButNotRecMsg = DraftHelper.getNeedPreRecButNotRec(draftDataArr);
        if (EmptyUtil.isNoEmpty(needPreRecButNotRecMsg)) {
            this.getView().showTipNotification(needPreRecButNotRecMsg);
            return false;
        }
        // 校验金额
        BigDecimal billAmount = BigDecimal.ZERO;
        Set<Long> draftIdSet = new HashSet<>(16);
        // Collects the distinct draft type ids and adds up availableamount. For example, two
        // drafts of the same type worth 300 and 700 give billAmount 1000 and one type id.
        for (DynamicObject draftDy : draftDataArr) {
            draftIdSet.add(draftDy.getDynamicObject("draftbilltype").getLong("id"));
            BigDecimal availableamount = draftDy.getBigDecimal("availableamount");
            billAmount = billAmount.add(availableamount);
        }

        // 校验同一张单据票据类型是否一致
        if (draftIdSet.size() > 1) {
            // Drafts of two or more types fail here; the message reuses a resource key named for
            // RecBillSelectDraftEdit.
            String msg = ResManager.loadKDString("选择的结算号票据类型不一致，请重新选择。", "RecBillSelectDraftEdit_0_4", "fi-cas-formplugin");
            this.getView().showTipNotification(msg);
            return false;
        }

        // 校验付款处理合计金额与票面合计金额是否一致
        if (payAmount.compareTo(billAmount) != 0) {
            // compareTo ignores scale, so 1000.00 equals 1000, but 1000 against 999.99 fails. With
            // no drafts selected, billAmount is zero and the check passes only when the pay total
            // is zero.
            this.getView().showErrorNotification(ResManager.loadKDString("票据“票面合计金额”必须与付款处理合计金额相等。", "PayBillSelectDraftEdit_0", "fi-cas-formplugin"
                    , new Object[0]));
            return false;
        }

        // 背书转让下选中的票据，对应的关联cas手工付款单
        Set<Long> receivebillIdSet = Arrays.stream(draftDataArr).filter(e -> "receivebill".equals(e.getString("rptype"))).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Only drafts whose rptype is receivebill are checked. The current pay bills are excluded
        // from the lookup, so reopening the dialog for the same bills does not flag their own
        // drafts.
        Set<String> hasRelatedSet = this.draftIsQuoteCas(receivebillIdSet, payBillIdSet);
        if (null != hasRelatedSet && hasRelatedSet.size() > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("所选票据“%s”已关联了付款单。", "PayBillSelectDraftEdit_0_1", "fi-cas-formplugin"
                    , new Object[0]), hasRelatedSet.toString()));
            return false;
        }

        // With several pay bills, at most one draft may be chosen. Two pay bills with two drafts
        // fail; two pay bills with one draft pass.
        int payBillCount = payBillIdSet.size();
        // 多个付款单时不支持选择多张票据
        if (payBillCount > 1 && draftBillIdList.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("付款单批量付款选票不支持多选票据。", "PayBillSelectDraftEdit_0_2", "fi-cas-formplugin"
                    , new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * @param draftIds 背书转让票据
     * @Description 判断票据是否关联了付款单
     * @param payBillIdSet
     */
    private Set<String> draftIsQuoteCas(Set<Long> draftIds, Set<Long> payBillIdSet) {
        // 关联了单据的票据号
        Set<String> draftbillnoSet = new HashSet<>();
        try {
            // An empty or null id set returns an empty set without querying, which counts as "no
            // links".
            if (null == draftIds || draftIds.size() == 0) {
                return draftbillnoSet;
            }
            // Finds cas_paybill records whose draftbill field contains any of the given drafts,
            // excluding the pay bills being processed.
            QFilter billIdFilter = new QFilter("draftbill.fbasedataid", "in", draftIds);
            QFilter payIdFilter = new QFilter("id", "not in", payBillIdSet);
            DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill",
                    "id,draftbill.fbasedataid", new QFilter[]{payIdFilter, billIdFilter});
            if (null == payObjs || payObjs.length <= 0) {
                return draftbillnoSet;
            }
            for (DynamicObject payObj : payObjs) {
                // 获取每个payBill对象的draftbill字段集合
                DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
                // A matching pay bill may also carry drafts outside draftIds, so each row is
                // rechecked against draftIds before its draftbillno is recorded.
                for (DynamicObject draftbill : draftbillColl) {
                    DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                    if (fbasedataid != null) {
                        if (draftIds.contains(fbasedataid.getLong("id"))) {
                            String draftbillno = fbasedataid.getString("draftbillno");
                            draftbillnoSet.add(draftbillno);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any exception, the draft numbers gathered so far, possibly none, are still
            // returned, and draftValidate treats an empty set as passing.
            logger.error("draftIsQuoteCas has error:", e);
        }
        return draftbillnoSet;
    }

    //根据选中的付款单的付款金额进行过滤
    private void initDraftBillF7() {
        // Read once while the listener is installed; the lambda captures this value and does not
        // reread the model when the picker opens.
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("caspayamounttotal");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 从自定义参数中获取付款单Id
        Set<Long> payBillIdSet = new HashSet<>(16);
        Object payBillId = formShowParameter.getCustomParam("payBillId");
        if (payBillId instanceof JSONArray) {
            JSONArray payBillIdJsonArr = (JSONArray) payBillId;
            if (null != payBillIdJsonArr) {
                for (Object ob : payBillIdJsonArr) {
                    payBillIdSet.add(Long.parseLong(ob.toString()));
                }
            }
        } else {
            payBillIdSet.add(Long.parseLong(payBillId.toString()));
        }
        DynamicObject[] payBillDatas = BusinessDataServiceHelper.load(payBillIdSet.toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // Only the first loaded pay bill supplies org, payee and, inside the lambda, currency and
        // settletype, even in a batch.
        DynamicObject payBillData = payBillDatas[0];

        DynamicObject org = (DynamicObject) payBillData.get("org");
        Object payeeType = payBillData.get("payeetype");
        Object payeeName = payBillData.get("payeename");

        BasedataEdit draftBillEdit = getControl("draftbill");
        // Rebuilds the whole filter each time the picker opens, so it reflects the rows currently
        // selected.
        draftBillEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject currency = (DynamicObject) payBillData.get("currency");
            //查询所有相关背书后的票据
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Looks for audited endorse trade bills in the same company whose payee type text and
            // endorsee text match the pay bill. The helper extracts the endorsed draft ids from
            // them.
            QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            billHandleFilter.and(new QFilter("payeetypetext", "=", payeeType));
            billHandleFilter.and(new QFilter("beendorsortext", "=", payeeName));
            billHandleFilter.and(new QFilter("tradetype", "=", "endorse"));
            billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_drafttradebill",
                    "billno,id,entrys,entrys.draftbill", new QFilter[]{billHandleFilter});
            //从查询出来的票据业务交易单中取出背书票据id
            Set<Long> realNeedQueryDraftIdSet = DraftHelper.getCorrectEndorseTRadeDraftId(billHandleDataArr);

            // The receivable branch requires company, rptype receivebill, matching currency,
            // audited status, endorsed status and istransfer 1. When the pay total is positive, it
            // also requires availableamount to be at most that total.
            QFilter qFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            qFilter.and(new QFilter("rptype", "=", "receivebill"));
            if (EmptyUtil.isNoEmpty(payAmount) && BigDecimal.ZERO.compareTo(payAmount) < 0) {
                qFilter.and(new QFilter("availableamount", "<=", payAmount));
            }
            qFilter.and(new QFilter("currency", "=", currency.getPkValue()));
            qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

            qFilter.and(new QFilter("draftbillstatus", "=", "endorsed"));
            qFilter.and(new QFilter("istransfer", "=", "1"));
            // 排除已经关联了付款单的票据
            Set<Long> hasCasRecIdSet = DraftHelper.getReleatedCasPayBill(qFilter, "cdm_receivablebill");
            if (EmptyUtil.isNoEmpty(hasCasRecIdSet)) {
                realNeedQueryDraftIdSet.removeAll(hasCasRecIdSet);
            }
            qFilter.and(new QFilter("id", "in", realNeedQueryDraftIdSet));

            // 结算类型
            Object settleType = payBillData.get("settletype");
            if (settleType != null) {
                DynamicObject settleTypeObj = (DynamicObject) settleType;
                // The allowed draft types are derived from the pay bill's settlement type and its
                // settlementtype code.
                List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
                qFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            }

            // 未进行资金池归集
            List<Long> ids = new ArrayList<>();
            QFilter nullFilter = QFilter.isNull("billpool");
            // Keeps drafts whose billpool is zero or null.
            qFilter.and(new QFilter("billpool", "=", 0).or(nullFilter));
            Object draftBillColl = this.getModel().getValue("draftbill");
            if (null != draftBillColl) {
                DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                for (DynamicObject coll : colls) {
                    // Each selected row must carry a non-null fbasedataid here, otherwise the cast
                    // dereference throws.
                    ids.add(((DynamicObject) coll.get("fbasedataid")).getLong("id"));
                }
            }
            if (ids.size() > 0) {
                // Already selected drafts are ORed in, so they still appear in the list even if
                // they no longer meet the other conditions.
                qFilter.or(new QFilter("id", "in", ids));
            }

            // 应付票据过滤条件
            QFilter payFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
            payFilter.and(new QFilter("source", "not in", new String[]{"cas", "ifm"}));
            payFilter.and(new QFilter("rptype", "=", "paybill"));
            payFilter.and(new QFilter("availableamount", ">", 0));
            if (EmptyUtil.isNoEmpty(payAmount) && BigDecimal.ZERO.compareTo(payAmount) < 0) {
                payFilter.and(new QFilter("availableamount", "<=", payAmount));
            }
            payFilter.and(new QFilter("currency", "=", currency.get("id")));
            payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

            // The payee type must match. A type of other is matched by receivername against the
            // payee name; any other type is matched by receiver against the pay bill's payee.
            payFilter.and(new QFilter("payeetype", "=", payeeType));
            payFilter.and((new QFilter("payeetype", "=", "other"))
                    .and(new QFilter("receivername", "=", payeeName))
                    .or((new QFilter("payeetype", "!=", "other"))
                            .and(new QFilter("receiver", "=", payBillData.get("payee")))));

            if (settleType != null) {
                DynamicObject settleTypeObj = (DynamicObject) settleType;
                List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
                payFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
                // For the promissory settlement type, both registered and payoffed drafts qualify,
                // and the list receives source=pay. Otherwise, and when there is no settlement
                // type, only registered drafts qualify.
                if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeObj.getString("settlementtype"))) {
                    showParameter.setCustomParam("source", "pay");
                    payFilter.and(new QFilter("draftbillstatus", "in", Arrays.asList("registered", "payoffed")));
                } else {
                    payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
                }
            } else {
                payFilter.and(new QFilter("draftbillstatus", "=", "registered"));
            }
            // 排除已经关联cas的票据
            Set<Long> hasNoReleatedCasPayIdSet = DraftHelper.getReleatedCasPayBill(payFilter, "cdm_payablebill");
            if (EmptyUtil.isNoEmpty(hasNoReleatedCasPayIdSet)) {
                payFilter.and(new QFilter("id", "not in", hasNoReleatedCasPayIdSet));
            }
            // The payable branch is ORed onto the accumulated receivable filter, so either kind of
            // draft can be listed.
            qFilter.or(payFilter);

            //是否多选
            boolean isSinglePay = payBillIdSet.size() == 1;
            // Multi-select is allowed only for a single pay bill, matching the batch rule in
            // draftValidate.
            showParameter.setMultiSelect(isSinglePay);
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin"));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 从自定义参数中获取付款单Id
        Set<Long> payBillIdSet = new HashSet<>(16);
        Object payBillId = formShowParameter.getCustomParam("payBillId");
        if (payBillId instanceof JSONArray) {
            JSONArray payBillIdJsonArr = (JSONArray) payBillId;
            if (null != payBillIdJsonArr) {
                for (Object ob : payBillIdJsonArr) {
                    payBillIdSet.add(Long.parseLong(ob.toString()));
                }
            }
        } else {
            payBillIdSet.add(Long.parseLong(payBillId.toString()));
        }

        // Only id and actpayamt are read for the pay bills named in the custom parameter.
        DynamicObjectCollection casRecBills = QueryServiceHelper.query("cas_paybill", "id,actpayamt",
                new QFilter[]{new QFilter("id", "in", payBillIdSet)});

        // The amounts are summed, and an empty result gives zero. For example, pay bills of 600
        // and 400 set caspayamounttotal to 1000.
        BigDecimal casTotalAmount = casRecBills.stream().map(e1 -> e1.getBigDecimal("actpayamt"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        this.getModel().setValue("caspayamounttotal", casTotalAmount);
        // These set the caption texts for the four total fields.
        this.getModel().setValue("textfield", ResManager.loadKDString("付款处理合计金额：", "PayBillSelectDraftEdit_1", "fi-cas-formplugin"));
        this.getModel().setValue("textfield1", ResManager.loadKDString("应收票据合计金额：", "PayBillSelectDraftEdit_2", "fi-cas-formplugin"));
        this.getModel().setValue("textfield11", ResManager.loadKDString("应付票据合计金额：", "PayBillSelectDraftEdit_3", "fi-cas-formplugin"));
        this.getModel().setValue("textfield111", ResManager.loadKDString("票面合计金额：", "PayBillSelectDraftEdit_4", "fi-cas-formplugin"));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        switch (key) {
            case "draftbill":
                Object draftBillColl = this.getModel().getValue("draftbill");
                if (null != draftBillColl) {
                    DynamicObjectCollection colls = (DynamicObjectCollection) draftBillColl;
                    // Rows without a selected draft are skipped, so a partly filled collection
                    // still totals correctly.
                    Set<Long> draftBillIdSet = colls.stream().filter(e1 -> null != e1.getDynamicObject("fbasedataid"))
                            .map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    DynamicObjectCollection draftColl = QueryServiceHelper.query("cdm_draftbillf7", "id,availableamount,rptype",
                            new QFilter[]{new QFilter("id", "in", draftBillIdSet)});
                    // availableamount is split by rptype. For example, a receivable of 300 and a
                    // payable of 700 give totals of 300 and 700, and totaldraftamount 1000.
                    BigDecimal recDraftAmountTotal = draftColl.stream().filter(e2 -> "receivebill".equals(e2.getString("rptype")))
                            .map(o -> o.getBigDecimal("availableamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal payDraftAmountTotal = draftColl.stream().filter(e2 -> "paybill".equals(e2.getString("rptype")))
                            .map(o -> o.getBigDecimal("availableamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    this.getModel().setValue("totalrecdraftamount", recDraftAmountTotal);
                    this.getModel().setValue("totalpaydraftamount", payDraftAmountTotal);
                    this.getModel().setValue("totaldraftamount", payDraftAmountTotal.add(recDraftAmountTotal));
                    break;
                }
                // With no draftbill value, all three totals reset to zero.
                this.getModel().setValue("totalrecdraftamount", BigDecimal.ZERO);
                this.getModel().setValue("totalpaydraftamount", BigDecimal.ZERO);
                this.getModel().setValue("totaldraftamount", BigDecimal.ZERO);
                break;
            default:
                break;
        }
    }
}
