/*
 * Checks, for payment bills that carry draft entries, that the actual paid amount agrees with the
 * total of the selected drafts. It first gathers transfer amounts per bill and draft from the
 * cas_draftinfo entries, then bulk-loads each bill's stored draftbill entries and the source draft
 * trade bills. It then walks each bill, summing its draft amounts. When that sum differs from the
 * paid amount, the actual received amount of a linked receipt bill is subtracted from the sum
 * before comparing. That receipt bill is named by an option or found by BOTP tracking. Errors are
 * raised for entrusted or agent payment, for paying more than the drafts on submit, and for paying
 * less without a balancing receipt.
 */
package kd.fi.cas.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEndorseSaveValidator extends AbstractValidator {

    /**
     * Shared logger; only the start, the operation key and the end of validation are logged.
     */
    private static Log logger = LogFactory.getLog(PaymentBillEndorseSaveValidator.class);

    /**
     * 单据来源
     */
    private static final Set<String> SRCBILL_TYPES = Sets.newHashSet("cdm_drafttradebill", "cas_payapplybill");

    /**
     * Trade types of the source draft trade bill for which a paid amount below the draft total is
     * not reported; any other type is checked, including the empty string used when no trade bill
     * is found.
     */
    private static final Set<String> TRADE_TYPES = Sets.newHashSet("payoff", "refund", "discount");


    /**
     * 初始化，增加要校验的字段
     */
    @Override
    public Set<String> preparePropertys() {
        // Adds the fields that validate reads from the entities, so the data entities carry them
        // when validation runs.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("isbilldibs");
        preparePropertys.add("cas_draftinfo");
        preparePropertys.add("draftbillinfo");
        preparePropertys.add("transamount");
        return preparePropertys;
    }

    /**
     * 校验付款单实付金额与所选票据金额
     */
    @Override
    public void validate() {
        logger.info("PaymentBillEndorseSaveValidator validate start that");
        String isPushAndSave = getOption().getVariables().getOrDefault("ispushandsave", null);
        // When the endorseRecBill option is present, its value is used as the receipt bill id and
        // the BOTP lookup is skipped; if that value is empty, nothing is subtracted from the draft
        // total.
        boolean endorseRecBill = getOption().containsVariable("endorseRecBill");
        String recBillId = endorseRecBill ? getOption().getVariableValue("endorseRecBill") : "";

        // If batchinput is "batchpaybill", hasDraf is later forced false, so none of the three
        // error checks run for that bill.
        boolean ifBatchInput = getOption().containsVariable("batchinput");
        String sourceoperation = ifBatchInput ? getOption().getVariableValue("batchinput") : "";
        List<Long> draftIds = new ArrayList<>();

        ExtendedDataEntity[] entities = this.dataEntities;
        // Only bills whose draftbill collection has rows go further; if there are none, validation
        // returns before any query.
        List<ExtendedDataEntity> list = Arrays.stream(entities)
                .parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObjectCollection("draftbill")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(list)){
            return;
        }
        // 付款、票据额度中间表 key: cas_paybill id + "_" + fbasedataid id value:transamount
        Map<String, BigDecimal> paybillTrans = new HashMap<>();
        // Builds keys of the form paybillId_draftId mapped to transamount; for example, bill 100
        // with draft 7 transferring 300 gives "100_7" -> 300. That value later replaces the
        // draft's face amount, and a repeated key keeps the last value.
        for (ExtendedDataEntity dataEntity : list) {
            DynamicObject casPayBill = dataEntity.getDataEntity();
            long casPayId = casPayBill.getLong("id");
            DynamicObjectCollection draftinfos = casPayBill.getDynamicObjectCollection("cas_draftinfo");
            if (EmptyUtil.isNoEmpty(draftinfos)
                    && draftinfos.size() > 0) {
                for (DynamicObject draftinfo : draftinfos) {
                    DynamicObject draft = draftinfo.getDynamicObject("draftbillinfo");
                    if (EmptyUtil.isEmpty(draft)) {
                        continue;
                    }
                    long id = draft.getLong("id");
                    BigDecimal transamount = draftinfo.getBigDecimal("transamount");
                    String keyStr = casPayId + "_" + id;
                    paybillTrans.put(keyStr, transamount);
                }
            }
        }
        Set<Object> ids = list.parallelStream().map(d -> d.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // 使用数据库中已有的数据选择单据体
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load("cas_paybill",
                "id,draftbill", new QFilter[]{new QFilter("id", "in", ids)});
        // Maps each stored bill id to its stored draftbill entries, which are used to fill
        // draftIds per bill.
        Map<Long, DynamicObjectCollection> dbBillMap = Arrays.stream(dbPaybills)
                .parallel()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getDynamicObjectCollection("draftbill")));
        // 源单ID
        Set<Long> sourceIds = list.parallelStream()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getLong("sourcebillid")))
                .map(d -> d.getDataEntity().getLong("sourcebillid"))
                .collect(Collectors.toSet());
        // tradeList stays null when no bill has a source id, giving an empty tradeMap; lookups
        // then return null, so tradeType becomes "" and deposit becomes false.
        DynamicObjectCollection tradeList = null;
        if (CasHelper.isNotEmpty(sourceIds)) {
            tradeList = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype,deposit", new QFilter[]{new QFilter("id", "in", sourceIds)});
        }
        Map<Long, DynamicObject> tradeMap = null == tradeList ? new HashMap<>() :
                tradeList.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));

        for (ExtendedDataEntity dataEntity : list) {
            // The draft total restarts at zero for each bill.
            BigDecimal draftAmt = Constants.ZERO;
            // 付款单数据
            DynamicObject payBill = dataEntity.getDataEntity();
            Long id = payBill.getLong("id");
            DynamicObjectCollection draftbillColl = payBill.getDynamicObjectCollection("draftbill");
            // Collects the draft ids stored in the database for this bill; the list is cleared
            // after the entry loop so ids from different bills never mix.
            if (!draftbillColl.isEmpty() && EmptyUtil.isNoEmpty(dbBillMap)) {
                DynamicObjectCollection drafs = dbBillMap.get(id);
                if(EmptyUtil.isNoEmpty(drafs)){
                    for (DynamicObject draf : drafs) {
                        DynamicObject basedata = (DynamicObject)draf.get("fbasedataid");
                        if (basedata != null) {
                            draftIds.add(basedata.getLong("id"));
                        }
                    }
                }
            }
            String sBillType = payBill.getString("sourcebilltype");
            // 是否有票据单据体
            boolean hasDraf = false;
            // Each entry with a draft adds its transfer amount if one was recorded, otherwise the
            // draft's face amount. Example: draft A has face 1000 and a transfer of 600, draft B
            // has face 500 and no transfer, giving 600 + 500 = 1100.
            for (DynamicObject draftbill : draftbillColl) {
                DynamicObject basedata = (DynamicObject)draftbill.get("fbasedataid");
                if (basedata == null) {
                    continue;
                }
                boolean isendorsepay = basedata.getBoolean("isendorsepay");
                if (EmptyUtil.isEmpty(isPushAndSave) &&
                        !SRCBILL_TYPES.contains(sBillType) && isendorsepay) {
                    if (!draftIds.contains(((DynamicObject)draftbill.get("fbasedataid")).getLong("id"))) {
                    }
                }
                long draftId = draftbill.getDynamicObject("fbasedataid").getLong("id");
                String keyStr = id + "_" + draftId;
                BigDecimal transAmount = paybillTrans.get(keyStr);
                if (transAmount == null) {
                    draftAmt = draftAmt.add(((DynamicObject)draftbill.get("fbasedataid")).getBigDecimal("amount"));
                } else {
                    draftAmt = draftAmt.add(transAmount);
                }
                // hasDraf becomes true only when at least one entry holds a draft.
                hasDraf = true;
            }
            if (ifBatchInput && sourceoperation.equals("batchpaybill")) {
                hasDraf = false;
            }
            draftIds.clear();


            // 付款单实付
            BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
            // 实付与票面金额不一致时，扣减关联收款单的实收金额
            if (actPayAmt.compareTo(draftAmt) != 0 ) {
                // Runs only when the paid amount differs from the draft total. Example: drafts
                // total 1100, paid 1000, and the linked receipt received 100, so the total becomes
                // 1000 and neither amount check fails.
                if(endorseRecBill){
                    if (StringUtils.isNotEmpty(recBillId)) {
                        QFilter qFilter = new QFilter("id", "=", Long.valueOf(recBillId));
                        DynamicObject recBill = QueryServiceHelper.queryOne("cas_recbill",
                                "id, actrecamt", qFilter.toArray());
                        draftAmt = draftAmt.subtract(recBill.getBigDecimal("actrecamt"));
                    }
                } else {
                    // Looks up downstream bills pushed from this payment bill; only one receipt
                    // bill id from the cas_recbill set is used.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_paybill",
                           new Long[] {id});
                    if (targetBills != null
                            && targetBills.size() > 0
                            && targetBills.containsKey("cas_recbill")
                            && targetBills.get("cas_recbill") != null) {
                        // Takes the first element of the id set; when several receipt bills are
                        // linked, which one is used follows the set's iteration order.
                        QFilter qFilter = new QFilter("id", "=", targetBills.get("cas_recbill").iterator().next());
                        DynamicObject recBillSel = QueryServiceHelper.queryOne("cas_recbill",
                                "id, actrecamt", qFilter.toArray());
                        draftAmt = draftAmt.subtract(recBillSel.getBigDecimal("actrecamt"));
                    }
                }
            }
            // The checks below need draft entries that actually hold drafts and a bill that is not
            // part of a batchpaybill batch input.
            if (!draftbillColl.isEmpty() && hasDraf) {
                // 有票据单据体时，委托付款、代理付款，不允许保存
                if (payBill.getDynamicObject("entrustorg") != null) {
                    // A set entrusted organisation means entrusted or agent payment, which is
                    // reported as an error for draft settlement.
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("付款单结算方式类型为承兑汇票、支票或本票，不支持委托付款或代理付款业务。",
                            "PayEndorseSaveValidator_2", "fi-cas-opplugin"));
                }
                // The source bill id selects the draft trade bill from the map loaded earlier;
                // deposit trades skip the over-payment check.
                long sourceBillId = payBill.getLong("sourcebillid");
                DynamicObject trade = tradeMap.get(sourceBillId);
                String tradeType = EmptyUtil.isEmpty(trade) ? "" : trade.getString("tradetype");
                boolean deposit = EmptyUtil.isEmpty(trade) ? false : trade.getBoolean("deposit");
                Boolean isBillBids = payBill.getBoolean("isbilldibs");
                // The operation key decides whether the over-payment check applies; it only
                // applies on "submit".
                String operateKey = getOperateKey();
                logger.info("PaymentBillEndorseSaveValidator operateKey is that :" + operateKey);
                // 仅在提交操作时校验实付金额不得大于票面金额
                if (!deposit && actPayAmt.compareTo(draftAmt) > 0
                        && "submit".equals(operateKey)) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("本单实付金额不能大于所选票据的票面金额，请重新选择票据或修改实付金额。",
                                    "PayEndorseSaveValidator_0", "fi-cas-opplugin"));
                }
                // An underpayment is reported unless isbilldibs is set or the trade type is
                // payoff, refund or discount.
                if (!isBillBids && !TRADE_TYPES.contains(tradeType)
                        && actPayAmt.compareTo(draftAmt) < 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString(
                                    "BillEndorse:本单实付金额小于所选票据的票面金额。请先选择收款方补差额的收款单。",
                                    "PayEndorseSaveValidator_1", "fi-cas-opplugin"));
                }
            }
        }
        logger.info("PaymentBillEndorseSaveValidator validate end");
    }
}
