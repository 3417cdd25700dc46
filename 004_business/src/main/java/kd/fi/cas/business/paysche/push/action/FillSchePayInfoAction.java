/*
 * Copies payment-schedule data onto the fund and draft payment bills already held in the push
 * context, as one step of the action chain. doExecute first maps each payment-bill entry id to its
 * schedule through the context's link list. It then groups the schedules by batch number, with
 * schedules that have no batch number pooled under one shared key. A batched group fills the bills
 * stored under its batch number in the context's maps, while the pooled group fills every bill in
 * the context's fund and draft lists. Finally, every bill is handed to an extension plugin that
 * fills secondary fields.
 */
package kd.fi.cas.business.paysche.push.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.paysche.IPayScheSecondaryFieldFill;

/**
 * 填充支付信息
 */
public class FillSchePayInfoAction extends AbstractActionChain{
    private static final Log logger = LogFactory.getLog(FillSchePayInfoAction.class);
    /**
     * Draft settle type value for which a draft bill takes its settlement number from the
     * schedule's arrival number and its payer bank from the draft pay account.
     */
    private static final String SETTLE_TYPE_ARRIVAL ="7";
    /**
     * Grouping key for schedules whose batch number is empty. Such schedules fill the bills in the
     * context's lists instead of the bills in its per-batch maps.
     */
    private static final String SINGLE_PAY_SCHEDULE = "Single_Pay_Schedule";

    private PushContext context;

    /**
     * Base-data lookups keyed by id, copied from executorCommonResource at the start of each
     * doExecute. A missing id yields null, and that null is set on the bill field as is.
     */
    private Map<Long, DynamicObject> currencyMap;
    private Map<Long, DynamicObject> fundUsageMap;
    private Map<Long, DynamicObject> settleTypeMap;
    private Map<Long, DynamicObject> acctBankMap;
    private Map<Long, DynamicObject> cashAcctMap;
    private Map<Long, DynamicObject> applyCurrencyMap;
    private Map<Long, DynamicObject> exratetableMap;
    private Map<Long, DynamicObject> drafttableMap;
    private Map<Long, DynamicObject> tranTypeMap;
    /**
     * Maps a payment-bill entry id to its schedule. It is rebuilt on every doExecute and read by
     * both fill methods and dealSecondaryField to find the schedule behind each entry.
     */
    private Map<Long, PaySchePayInfo> payEntryIdToScheInfoMap;
    /**
     * Must be injected through setCommonResource before execute runs, because doExecute reads
     * every lookup map and the default payment bill type from it.
     */
    private ExecutorCommonResource executorCommonResource;

    public FillSchePayInfoAction(PushContext context) {
        this.context = context;
    }

    @Override
    public void doExecute() {
        List<PushLinkInfo> linkedList = context.getLinkInfoList();
        // Indexes schedules by schedule id so that each link resolves its schedule with a single
        // lookup instead of a scan.
        Map<Long, PaySchePayInfo> scheIdToScheInfoMap = new HashMap<>(context.getPayInfoList().size());
        payEntryIdToScheInfoMap = new HashMap<>(linkedList.size());

        for (PaySchePayInfo scheInfo : context.getPayInfoList()) {
            scheIdToScheInfoMap.put(scheInfo.getScheId(),scheInfo);
        }

        // A link whose schedule id is absent from the pay info list maps its entry id to null.
        for (PushLinkInfo linkInfo : linkedList) {
            PaySchePayInfo scheInfo = scheIdToScheInfoMap.get(linkInfo.getPayScheId());
            payEntryIdToScheInfoMap.put(linkInfo.getPayBillEntryId(),scheInfo);
        }

        currencyMap = executorCommonResource.getCurrencyMap();
        fundUsageMap = executorCommonResource.getFundUsageMap();
        settleTypeMap = executorCommonResource.getSettleTypeMap();
        acctBankMap = executorCommonResource.getAcctBankMap();
        cashAcctMap = executorCommonResource.getCashAcctMap();
        applyCurrencyMap = executorCommonResource.getApplyCurrencyMap();
        exratetableMap = executorCommonResource.getExratetableMap();
        drafttableMap = executorCommonResource.getDrafttableMap();
        tranTypeMap = executorCommonResource.getTranTypeMap();
        boolean paymentTypeBoolean = false;
        //根据批次号对分单的支付计划进行重新归组
        Map<String, List<PaySchePayInfo>> batchNoPayInfoMap = new HashMap<>(16);
        for (PaySchePayInfo paySchePayInfo : context.getPayInfoList()) {
            String batchNo = paySchePayInfo.getBatchSeqNo();
            // All empty batch numbers collapse into one group. For example, schedules with batch
            // numbers A, A, empty and empty give group A with two schedules and group
            // SINGLE_PAY_SCHEDULE with two.
            if (StringUtils.isEmpty(batchNo)) {
                batchNo =SINGLE_PAY_SCHEDULE ;
            }
            List<PaySchePayInfo> paySchePayInfos = batchNoPayInfoMap.get(batchNo);
            if (paySchePayInfos == null) {
                paySchePayInfos = new ArrayList<>(10);
                batchNoPayInfoMap.put(batchNo, paySchePayInfos);
            }
            paySchePayInfos.add(paySchePayInfo);
        }
        for (Map.Entry<String, List<PaySchePayInfo>> batchNoPayInfo : batchNoPayInfoMap.entrySet()) {
            List<PaySchePayInfo> payInfoList = batchNoPayInfo.getValue();
            String batchNo = batchNoPayInfo.getKey();
            // Distinct payment types within the group. For example, types 1, 1 and 2 give a list
            // of size 2, so the bills get the default header type and each entry later loads its
            // own type. With a single type the flag is false and paymentBillType stays null.
            List<Long> PaymentTypeList = payInfoList.stream().map(payInfo -> payInfo.getPaymentType()).distinct().collect(Collectors.toList());
            DynamicObject paymentBillType = null;
            if(null != PaymentTypeList && PaymentTypeList.size() > 1) {
                paymentTypeBoolean = true;
                paymentBillType = executorCommonResource.getDefaultPaymentBillType();
            } else {
                paymentTypeBoolean = false;
            }

            // A batched group fills only the bills stored under its own batch number, which may be
            // a fund bill, a draft bill or both. It then skips the list handling below.
            if (!SINGLE_PAY_SCHEDULE.equals(batchNo)) {
                DynamicObject fundPayBill = context.getFundPayBills().get(batchNo);
                if (fundPayBill != null) {
                    // 资金付款
                    fillFundInfo(fundPayBill, paymentTypeBoolean, paymentBillType);
                }
                DynamicObject billPayBill = context.getBillPayBills().get(batchNo);
                if (billPayBill != null) {
                    // 票据付款
                    fillBillInfo(billPayBill, paymentTypeBoolean, paymentBillType);
                }
                continue;
            }
            // The pooled group fills every bill in the context's fund and draft lists, all using
            // the mixed-type flag computed for that pooled group.
            List<DynamicObject> fundPayBillList = context.getFundPayBillList();
            if (fundPayBillList.size() > 0) {
                for (DynamicObject fundPay : fundPayBillList) {
                    // 资金付款
                    fillFundInfo(fundPay, paymentTypeBoolean, paymentBillType);
                }
            }

            List<DynamicObject> billPayBillList = context.getBillPayBillList();
            if (billPayBillList.size() > 0) {
                for (DynamicObject billPay : billPayBillList) {
                    // 票据付款
                    fillBillInfo(billPay, paymentTypeBoolean, paymentBillType);
                }
            }
        }
        //处理付款单的二开扩展字段
        Map<String, DynamicObject> billPays = context.getBillPayBills();
        // Secondary fields are applied only after all groups are filled, so the plugin sees bills
        // whose schedule data is already in place.
        Map<String, DynamicObject> fundPayBills = context.getFundPayBills();
        for (Map.Entry<String, DynamicObject> billPay : billPays.entrySet()) {
            DynamicObject payBill = billPay.getValue();
            dealSecondaryField(payBill);
        }
        for (Map.Entry<String, DynamicObject> fundPayBill : fundPayBills.entrySet()) {
            DynamicObject payBill = fundPayBill.getValue();
            dealSecondaryField(payBill);
        }
        // The list bills get the same secondary-field handling as the bills in the batch maps.
        List<DynamicObject> fundPayBillList = context.getFundPayBillList();
        for (DynamicObject fundPay : fundPayBillList) {
            dealSecondaryField(fundPay);
        }

        List<DynamicObject> billPayBillList = context.getBillPayBillList();
        for (DynamicObject billPay : billPayBillList) {
            dealSecondaryField(billPay);
        }

    }

    /**
     * Uses the schedule of the bill's first entry as the source of the secondary-field map for the
     * whole bill. It passes that map and the bill to the IPayScheSecondaryFieldFill extension.
     * Bills with no entries, or whose schedule has an empty map, are left untouched.
     */
    private void dealSecondaryField(DynamicObject paybill) {
        // An empty bill is logged and skipped, so one bad bill does not stop the others from being
        // processed.
        if (EmptyUtil.isEmpty(paybill)) {
            logger.error(String.format("付款处理对象 paybill 为空: %s",paybill));
            return;
        }
        DynamicObjectCollection entryList = paybill.getDynamicObjectCollection("entry");
        if(EmptyUtil.isNoEmpty(entryList)){
            Long entryId = entryList.get(0).getLong("id");
            PaySchePayInfo payInfo = payEntryIdToScheInfoMap.get(entryId);
            Map<String, Object> secondaryFields = payInfo.getSecondaryFields();
            if(EmptyUtil.isNoEmpty(secondaryFields)){
                // 获取拓展二开字段
                logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.paysche.interest.IPayScheSecondaryFieldFill");
                PluginProxy<IPayScheSecondaryFieldFill> pluginProxy = PluginProxy.create(IPayScheSecondaryFieldFill.class,"kd.sdk.fi.cas.extpoint.paysche.interest.IPayScheSecondaryFieldFill");
                DynamicObject finalPaybill = paybill;
                // callReplace hands the extension instance to the lambda. The lambda's null return
                // is not used here.
                pluginProxy.callReplace(fill -> {
                    fill.fillSecondaryFields(secondaryFields,finalPaybill);
                    return null;
                });
            }
        }
    }

    /**
     * Fills a fund payment bill. Header fields come only from the first entry's schedule, while
     * the entry fields and the draft clearing run for every entry. Each entry id is expected to
     * map to a schedule in payEntryIdToScheInfoMap.
     */
    private void fillFundInfo(DynamicObject payBill, boolean paymentTypeBoolean, DynamicObject paymentBillType) {
        //支付计划
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        // Set only when the batch mixes payment types; otherwise the bill keeps the payment type
        // it already has.
        if (paymentTypeBoolean) {
            payBill.set("paymenttype", paymentBillType);
        }
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            Long entryId = entry.getLong("id");
            PaySchePayInfo payInfo = payEntryIdToScheInfoMap.get(entryId);
            // Header values are taken from entry 0's schedule. Later entries' settle type,
            // accounts and dates do not affect the header.
            if (i == 0) {
                // 默认将分录1的币别设置为单头币别
                if(payInfo.getApplyCurrencyId().compareTo(payInfo.getCurrencyId())==0){
                    payBill.set("isdiffcur",false);
                }
                // The header currency is the apply currency, looked up in applyCurrencyMap rather
                // than currencyMap.
                payBill.set("currency", applyCurrencyMap.get(payInfo.getApplyCurrencyId()));

                payBill.set("settletype", settleTypeMap.get(payInfo.getSettleTypeId()));
                payBill.set("payeracctbank", acctBankMap.get(payInfo.getAcctBankId()));
                //支付业务类型
                if (!settleTypeMap.isEmpty()) {
                    payBill.set("businesstype", payInfo.getBusinessType());
                }
                // The business type is copied only when settleTypeMap has entries. For the
                // WALLETUP business type, the institution code and name are copied as well.
                if (!settleTypeMap.isEmpty()) {
                    payBill.set("businesstype", payInfo.getBusinessType());
                    if (PayBusinessTypeEnum.WALLETUP.getValue().equals(payInfo.getBusinessType())) {
                        payBill.set("institutioncode", payInfo.getInstitutionCode());
                        payBill.set("institutionname", payInfo.getInstitutionName());
                    }
                }
                // The payer bank is taken from the account's bank reference. It is left unchanged
                // when the account id is not in acctBankMap.
                DynamicObject bank = acctBankMap.get(payInfo.getAcctBankId());
                if (EmptyUtil.isNoEmpty(bank)) {
                    payBill.set("payerbank",  bank.getDynamicObject("bank"));
                }
                payBill.set("payeracctcash", cashAcctMap.get(payInfo.getCashAcctId()));
                //期望付款日期
                payBill.set("expectdate", payInfo.getExpectDate());
                //设置表头的日期默认为计划执行的日期
                if (payInfo.getExpectPayDate() != null) {
                    payBill.set("bizdate", payInfo.getExpectPayDate());
                }
                payBill.set("paymentchannel", payInfo.getPayChannel());
                //付款用途
                payBill.set("usage", payInfo.getTransferpost());
                //跨境交易方式
                payBill.set("crosstrantype", tranTypeMap.get(payInfo.getCrossTranTypeId()));
                //如果是多币别的情况，重新计算是否要算汇率
                if (!payInfo.getApplyCurrencyId().equals(payInfo.getCurrencyId())) {
                    // Cross-currency path. The pay currency becomes dpcurrency, the schedule's
                    // rate table goes into both table fields, and the agreed rate comes from the
                    // schedule. exratetable must be set before getDpExchangeRate reads it, and
                    // calculateAmt recomputes the amounts last.
                    payBill.set("isdiffcur", "1");
                    payBill.set("dpcurrency", currencyMap.get(payInfo.getCurrencyId()));
                    payBill.set("dpexratetable", exratetableMap.get(payInfo.getExratetableId()));
                    payBill.set("exratetable", exratetableMap.get(payInfo.getExratetableId()));
                    payBill.set("agreedrate", payInfo.getExchangerate());
                    if(EmptyUtil.isNoEmpty(payInfo.getQuotation())){
                        payBill.set("agreedquotation", payInfo.getQuotation());
                    }
                    payBill.set("dpexchangerate", getDpExchangeRate(payBill, currencyMap.get(payInfo.getCurrencyId())));
                    PaymentFillPropHelper.calculateAmt(payBill, true, true);
                }
            }
            // Entry fields are set for every entry from that entry's own schedule: the fund usage,
            // the payable amount taken from the schedule amount, and the schedule id as a
            // back-reference.
            entry.set("e_fundflowitem", fundUsageMap.get(payInfo.getFundUsageId()));
            entry.set("e_payableamt", payInfo.getScheAmt());
            //存入支付计划
            entry.set("e_scheid", payInfo.getScheId());
            // The per-entry payment type is loaded from the database once per entry, and only when
            // the group mixes payment types.
            if(paymentTypeBoolean && EmptyUtil.isNoEmpty(payInfo.getPaymentType())){
                DynamicObject paymentType = BusinessDataServiceHelper.loadSingle(payInfo.getPaymentType(), "cas_paymentbilltype");
                entry.set("e_paymenttype", paymentType);
            }
            //没有票据信息时清空结算号和票据信息
            Map<Long, BigDecimal> draftInfoMap = payInfo.getDraftInfoMap();
            // This check runs for each entry. If the entry's schedule has no draft info and the
            // bill has a settlement number, the number and all cas_draftinfo rows are cleared. Any
            // one such entry is therefore enough to clear the bill.
            if ((EmptyUtil.isEmpty(draftInfoMap)||draftInfoMap.size()==0)
                    && EmptyUtil.isNoEmpty((Object) payBill.get("settletnumber"))) {
                payBill.set("settletnumber", null);
                //单据体收票银行、收票人、票据id
                DynamicObjectCollection draftBillInfoDOC = payBill.getDynamicObjectCollection("cas_draftinfo");
                draftBillInfoDOC.clear();
            }
        }
    }

    /**
     * Fills a draft payment bill. As in fillFundInfo, header values come from the first entry's
     * schedule, but the settle type, pay account and channel use the schedule's draft-specific
     * fields. The payable amount is the draft bill amount, and draft ids from all entries are
     * gathered after the loop into the draftbill field and the settlement number.
     */
    private void fillBillInfo(DynamicObject payBill, boolean paymentTypeBoolean, DynamicObject paymentBillType) {
        //支付计划
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");

        //如果当前有多个支付类型，则设置为默认付款类型
        if (paymentTypeBoolean) {
            payBill.set("paymenttype", paymentBillType);
        }
        // Accumulates draft ids from every entry's schedule, so one bill can reference drafts from
        // several schedules.
        List<Long> draftBillIds = new ArrayList<>();
        // Holds the first entry's draft pay account. It is used after the loop to set the payer
        // bank.
        Long draftBankId = null;
        // Ensures cas_draftinfo is emptied only once per bill, so the rows added for earlier
        // entries are kept.
        boolean draftInfoCleared = false;
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            Long entryId = entry.getLong("id");
            PaySchePayInfo payInfo = payEntryIdToScheInfoMap.get(entryId);
            if (i == 0) {
                // 默认将分录1的币别设置为单头币别
                if(payInfo.getApplyCurrencyId().compareTo(payInfo.getCurrencyId())==0){
                    payBill.set("isdiffcur", false);
                }
                payBill.set("currency", applyCurrencyMap.get(payInfo.getApplyCurrencyId()));
                payBill.set("settletype", settleTypeMap.get(payInfo.getDraftSettleTypeId()));
                //设置表头的日期默认为计划执行的日期
                if (payInfo.getExpectPayDate() != null) {
                    payBill.set("bizdate", payInfo.getExpectPayDate());
                }
                //期望付款日期
                payBill.set("expectdate", payInfo.getExpectDate());
                payBill.set("paymentchannel", payInfo.getDraftpaychannel());

                payBill.set("payeracctbank", acctBankMap.get(payInfo.getDraftPayAcctId()));
                //支付业务类型
                if (!settleTypeMap.isEmpty()) {
                    payBill.set("businesstype", payInfo.getBusinessType());
                    if (PayBusinessTypeEnum.WALLETUP.getValue().equals(payInfo.getBusinessType())) {
                        payBill.set("institutioncode", payInfo.getInstitutionCode());
                        payBill.set("institutionname", payInfo.getInstitutionName());
                    }
                }
                //记录票据付款账号，用于填充付款银行
                draftBankId = payInfo.getDraftPayAcctId();
                //如果是多币别的情况，重新计算是否要算汇率
                if (!payInfo.getApplyCurrencyId().equals(payInfo.getCurrencyId())) {
                    payBill.set("isdiffcur", "1");
                    payBill.set("dpcurrency", currencyMap.get(payInfo.getCurrencyId()));
                    payBill.set("dpexratetable", exratetableMap.get(payInfo.getExratetableId()));
                    payBill.set("exratetable", exratetableMap.get(payInfo.getExratetableId()));
                    payBill.set("agreedrate", payInfo.getExchangerate());
                    if(EmptyUtil.isNoEmpty(payInfo.getQuotation())){
                        payBill.set("agreedquotation", payInfo.getQuotation());
                    }
                    payBill.set("dpexchangerate", getDpExchangeRate(payBill, currencyMap.get(payInfo.getCurrencyId())));
                    PaymentFillPropHelper.calculateAmt(payBill, true, true);
                }
            }
            // These two header fields are set inside the loop for every entry, so the last entry's
            // schedule determines their final values.
            payBill.set("isbilldibs",payInfo.getIsbilldibs());
            payBill.set("receiveid",payInfo.getReceiveId());
            //结算号
            if (SETTLE_TYPE_ARRIVAL.equals(payInfo.getDraftSettleType())) {
                payBill.set("settletnumber", payInfo.getLcarrivalNo());
                DynamicObject bank = acctBankMap.get(payInfo.getDraftPayAcctId());
                if(EmptyUtil.isNoEmpty(bank)){
                    payBill.set("payerbank", bank.getDynamicObject("bank"));
                }
            }
            //票据填充
            BigDecimal draftBillAmt = payInfo.getDraftBillAmt();
            entry.set("e_fundflowitem", fundUsageMap.get(payInfo.getFundUsageId()));
            // The entry's payable amount is the draft bill amount rather than the schedule amount
            // used for fund bills.
            entry.set("e_payableamt", draftBillAmt);
           //存入支付计划e_scheid
            entry.set("e_scheid", payInfo.getScheId());
            if(paymentTypeBoolean && EmptyUtil.isNoEmpty(payInfo.getPaymentType())){
                DynamicObject paymentType = BusinessDataServiceHelper.loadSingle(payInfo.getPaymentType(), "cas_paymentbilltype");
                entry.set("e_paymenttype", paymentType);
            }

            if (!CollectionUtils.isEmpty(payInfo.getDraftBillIds())) {
                draftBillIds.addAll(payInfo.getDraftBillIds());
            }
            //单据体收票银行、收票人、票据id
            Map<Long, BigDecimal> draftInfoMap = payInfo.getDraftInfoMap();
            Map<Long, Long> draftIdLogIdMap = payInfo.getDraftIdLogIdMap();
            if (EmptyUtil.isNoEmpty(draftInfoMap)) {
                // Cleared once, at the first plan that has draft info, so every entry's drafts
                // stay on the bill.
                DynamicObjectCollection draftBillInfoDOC = payBill.getDynamicObjectCollection("cas_draftinfo");
                if (!draftInfoCleared) {
                    draftBillInfoDOC.clear();
                    draftInfoCleared = true;
                }
                // Adds one cas_draftinfo row per draft id, carrying its transfer amount and the
                // apply currency. For example, a schedule with drafts {10: 500, 11: 300} adds two
                // rows. The log id is set only when it is present and positive.
                for (Map.Entry<Long, BigDecimal> draftInfoEntry : draftInfoMap.entrySet()) {
                    DynamicObject draftInfoDO = draftBillInfoDOC.addNew();
                    draftInfoDO.set("draftbillinfo", drafttableMap.get(draftInfoEntry.getKey()));
                    draftInfoDO.set("paybillcurrency", applyCurrencyMap.get(payInfo.getApplyCurrencyId()));
                    draftInfoDO.set("transamount", draftInfoEntry.getValue());
                    Long logId = draftIdLogIdMap.get(draftInfoEntry.getKey());
                    if (EmptyUtil.isNoEmpty(logId) && logId > 0) {
                        draftInfoDO.set("draftbilllogid", logId);
                    }
                }
            }
        }
        // After all entries, the collected ids are loaded as cdm_draftbillf7 objects and stored in
        // the multi-valued draftbill field. Their draft numbers joined with ';' become the
        // settlement number; for example, drafts D1 and D2 give D1;D2.
        if (!draftBillIds.isEmpty()) {
            DynamicObject[] draftBills = BusinessDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            payBill.set("draftbill", MultiBaseDataHelper.generateMultiPropValue(payBill, "draftbill", draftBills));
            String settlenumberStr = EmptyUtil.isEmpty(draftBills) ? "" : Arrays.stream(draftBills).map(d -> d.getString("draftbillno")).collect(Collectors.joining(";"));
            payBill.set("settletnumber", settlenumberStr);
            // The payer bank comes from the first entry's draft pay account and is set only when
            // drafts were collected.
            if (draftBankId != null) {
                DynamicObject bank = acctBankMap.get(draftBankId);
                if(EmptyUtil.isNoEmpty(bank)){
                    payBill.set("payerbank", bank.getDynamicObject("bank"));
                }
            }
        }
    }

    /**
     * Returns the rate from dpCurrency to the bill's base currency, using the bill's org,
     * exchange-rate date and rate table. It returns 1 when the bill has no base currency or no
     * rate table. The bill's org must be set, because its id is read first.
     */
    private BigDecimal getDpExchangeRate(DynamicObject targetBill, DynamicObject dpCurrency) {
        DynamicObject org = targetBill.getDynamicObject("org");
        Long orgId = org.getLong("id");
        BigDecimal dpExchangeRate = BigDecimal.ONE;
        DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
        if (CasHelper.isEmpty(baseCurrency)) {
            return dpExchangeRate;
        }
        long srcCurrencyId = dpCurrency.getLong("id");
        long destCurrencyId = baseCurrency.getLong("id");
        Date exrateDate = targetBill.getDate("exratedate");
        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
        if (CasHelper.isEmpty(exrateTable)) {
            return dpExchangeRate;
        }
        dpExchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
        return dpExchangeRate;
    }

    public void setCommonResource(ExecutorCommonResource executorCommonResource){
        this.executorCommonResource = executorCommonResource;
    }
}
