/*
 * Builds receipt bills (cas_recbill) from payment bills (cas_paybill) whose payee is a company, or
 * a supplier or customer linked to an internal company, and also offers lookups for supplier
 * collaboration. genReceivingBill screens each pay bill with checkConditionToRec and gathers the
 * payee, supplier, customer and account ids it needs with getNeedQueryIds. It loads those records
 * in batches, then resolves the payee company and its bank account for each bill before pushBill
 * converts the bill through a BOTP rule. All the receipt bills produced are saved together at the
 * end. The supplier-collaboration methods find pur_pay bills linked to pay bills through the BOTP
 * tracker, decide which pay bills still lack one, and can unaudit and delete the linked ones
 * through a remote service.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class PaymentServiceHelper {

    /**
     * Keys of the id map built by getNeedQueryIds and read back by doGenReceivingBill.
     * KEY_ALLPAYEE first gathers company payees, then the internal companies of supplier and
     * customer payees, and is the org set whose cs047 parameter is read.
     */
    public static final String KEY_SUPPLIER = "key_Supplier";
    public static final String KEY_CUSTOMER = "key_Customer";
    public static final String KEY_PAYERACCTBANK = "key_payerAcctbank";
    public static final String KEY_PAYEEACCTBANK = "key_payeeAcctbank";
    public static final String KEY_PAYEEBANK = "key_payeeBank";
    public static final String KEY_ALLPAYEE = "key_allpayee";
    private static Log logger = LogFactory.getLog(PaymentServiceHelper.class);

    /**
     * Returns the source bill types whose pay bills never yield a receipt bill. checkConditionType
     * calls it once per bill and a new set is built on each call, so a caller may change the
     * returned set without affecting later calls.
     */
    public static Set<String> getSourceBillType() {
        Set<String> set = new HashSet<>();
        // 现金收款（CR）\银行开户转账（OT）\ 内部结算转账（IA）\交易支出(CB,FI)\代发代扣(PP,HRP)\金融协议付款(PP,CFM)
        // 利息(CFM)\财务自动生成(PP,FI)
        set.add("cas_recbill");
        set.add("fca_transupbill");
        set.add("fca_transdownbill");
        set.add("cas_betransdetail");
        set.add("bei_transdetail");
        set.add("bei_intelpay");
        set.add("cfm_repaymentbill");
        set.add("cfm_interestbill");
        set.add("cfm_preinterestbill");
        return set;
    }

    /**
     * 条件：
     * 结算方式 不为现金， 
     * 不是同步单据 和 生成的现金管理系统单据， 
     * source 不是这些 单据， 现金收款、开户转账、内部结算转账、支出单、代发代扣-交易支出、单笔协议付款申请、利息、预提利息，
     * 不是 交易支出单-》(付款结算转入)收款单的情况
     * 
     * @param payBills
     * @return
     */
    private static Map<Long, Boolean> checkConditionToRec(
            DynamicObject[] payBills) {
        // Maps each pay bill id to whether it may produce a receipt bill. A null or empty array
        // yields an empty map, and callers that read it through isTrue then treat every id as
        // false.
        if (payBills == null || payBills.length == 0) {
            return new HashMap<>();
        }
        Map<Long, Boolean> returns = new HashMap<>(payBills.length);
        Set<Long> billIds =
                Arrays.stream(payBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        String selectFields = "id,paymenttype,inneraccount";
        QFilter filter = new QFilter("id", QCP.in, billIds);
        // paymenttype and inneraccount are read from a cached load of cas_paybill by id, not from
        // the passed objects. A bill absent from that load reaches checkConditionBizType as null,
        // which returns true.
        Map<Object, DynamicObject> bills =
                BusinessDataServiceHelper.loadFromCache("cas_paybill", selectFields, filter.toArray());
        for (DynamicObject payBill : payBills) {
            Long billId = payBill.getLong("id");
            // The type check on the passed bill runs first, and only a passing bill gets the
            // business-type check on the loaded copy, so a failed type check alone gives false.
            if (checkConditionType(payBill)) {
                returns.put(billId, checkConditionBizType(bills.get(billId)));
            }else {
                returns.put(billId,false);
            }
        }
        return returns;
    }

    /**
     * Returns false only when the loaded bill has both a payment type and an inner account and
     * that payment type's biztype equals FUNDS_UP. A null bill, a missing payment type or a
     * missing inner account all give true.
     */
    private static boolean checkConditionBizType(DynamicObject pay) {
        // (4)	不是“交易支出单-》(付款结算转入)收款单”的情况（即支出单数据：付款类型的业务类型为 FUNDS_UP 且 内部账户不为空）；
        if (EmptyUtil.isNoEmpty(pay)) {
        DynamicObject payType = pay.getDynamicObject("paymenttype");
        DynamicObject innerAcc = pay.getDynamicObject("inneraccount");
        if (EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc)) {
            if (payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
                return false;
            }
        }
        }
        return true;
    }

    /**
     * Rejects, in this order, the sync and cash bill types, a settlement type that BaseDataHelper
     * classes as cash, and any source bill type listed by getSourceBillType. A null bill type
     * skips only the first check.
     */
    private static boolean checkConditionType(DynamicObject payBill) {
        // 现金\同步来的\生成的现金系统的不生成
        DynamicObject billtype = payBill.getDynamicObject("billtype");
        if (billtype != null && (BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())
                || BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))) {
            return false;
        }
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            return false;
        }

        // 现金收款（CR）\银行开户转账（OT）\ 内部结算转账（IA）\交易支出(CB,FI)\代发代扣(PP,HRP)\金融协议付款(PP,CFM)
        // 利息(CFM)\财务自动生成(PP,FI) 不生成
        if (getSourceBillType().contains(payBill.getString("sourcebilltype"))) {
            return false;
        }
        return true;
    }

    /**
     * 现金管理付款单=>付款+代发【集团性质对应公司/供应商/客户】-》新增一张收款单，生成状态是暂存；
     * 
     * @param payBills
     */
    private static void doGenReceivingBill(DynamicObject[] payBills) {
        // Does nothing for a null or empty array. Otherwise the reference data is loaded once for
        // the whole batch before the per-bill loop, so the loop's own reads are limited to the
        // current period, the cs127 parameter and the work inside pushBill.
        if (payBills == null || payBills.length == 0) {
            return;
        }

        Map<Long, Boolean> checkConds = checkConditionToRec(payBills);

        // Passing fromConvert as false makes getNeedQueryIds and queryMultiFilterBanks honour
        // checkConds, so bills that failed the checks add no ids.
        Map<String, Set<Long>> needQueryIds = getNeedQueryIds(payBills, checkConds, false);
        // 原单:根据供应商or客户,取到收款方所属组织
        Map<Object, DynamicObject> suppliers = queryDatas(AsstActTypeEnum.SUPPLIER.getValue(),
                "id,internal_company", "id", needQueryIds.get(KEY_SUPPLIER));

        Map<Object, DynamicObject> customers = queryDatas(AsstActTypeEnum.CUSTOMER.getValue(),
                "id,internal_company", "id", needQueryIds.get(KEY_CUSTOMER));
        // 表体收款方账号
        Map<Object, DynamicObject> payeeacctbanks =
                queryDatas("bd_accountbanks", "id,company,bank", "id", needQueryIds.get(KEY_PAYEEACCTBANK));

        // Internal companies of supplier and customer payees join the company payees under
        // KEY_ALLPAYEE, so the single cs047 lookup below covers every payee company the loop can
        // reach.
        addIds(needQueryIds,
                suppliers.values().stream()
                        .filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company")))
                        .map(o -> o.getDynamicObject("internal_company").getLong("id"))
                        .collect(Collectors.toSet()),
                KEY_ALLPAYEE);
        addIds(needQueryIds,
                customers.values().stream()
                        .filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company")))
                        .map(o -> o.getDynamicObject("internal_company").getLong("id"))
                        .collect(Collectors.toSet()),
                KEY_ALLPAYEE);
        // Fallback accounts are keyed by company id, "!" and bank account number; for example,
        // company 1001 with number 6222 gives "1001!6222". The same key is rebuilt from companyId
        // and payeebanknum when a bill's payeeacctbank id finds no account.
        Map<String, DynamicObject> multiFilterbanks =
                queryMultiFilterBanks(payBills, payeeacctbanks, checkConds, false);
        Map<String, Boolean> isReceivingRecbills = getSystemParamBooleans(needQueryIds.get(KEY_ALLPAYEE), "cs047");
        List<DynamicObject> recBills = new ArrayList<>(payBills.length);

        // Caches the current period per company for the duration of this call, so bills of the
        // same company share one lookup. A null period is stored too but reads back as null, so
        // that company is looked up again on its next bill.
        Map<Long, DynamicObject> orgId_curPeriod = new HashMap<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            long payee = payBill.getLong("payee");
            // 收款方为 集团性质的对公
            if (isTrue(checkConds.get(payBill.getLong("id"))) && !CasHelper.isEmpty(payee)) {
                Object companyId = null;// 收款方公司ID
                String payeetype = payBill.getString("payeetype");
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
                    DynamicObject supplierDO = suppliers.get(payee);
                    DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");

                    if (CasHelper.isEmpty(internal_company)) {
                        continue;
                    }
                    companyId = internal_company.getPkValue();
                } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                    DynamicObject customerDO = customers.get(payee);
                    DynamicObject internal_company = customerDO.getDynamicObject("internal_company");

                    if (CasHelper.isEmpty(internal_company)) {
                        continue;
                    }
                    companyId = internal_company.getPkValue();
                } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                    // 公司
                    companyId = payee;
                } else {
                    continue;
                }

                // The (Long) casts require companyId to be a Long; for company payees it is the
                // autoboxed payee id. When the bill date falls before the begin date of that
                // company's current period, the bill is skipped only if cs127 is set and false for
                // the company. A missing parameter, date or period lets the bill through.
                if(EmptyUtil.isNoEmpty(companyId)) {
                    Date bizDate = payBill.getDate("bizdate");
                    DynamicObject currentPeriod = orgId_curPeriod.get((Long) companyId);
                    if (currentPeriod == null) {
                        currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) companyId);
                        orgId_curPeriod.put((Long) companyId, currentPeriod);
                    }
                    logger.info("==companyId:{} ->bizdate:{} ->currentPeriod:{}", companyId, bizDate,
                            currentPeriod);
                    // cs127 单据日期不小于当前会计期间
                    if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod)
                            && bizDate.before(currentPeriod.getDate("begindate"))) {
                        Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs127");
                        if(EmptyUtil.isNoEmpty(allowObj)) {
                            boolean allow = (boolean) allowObj;
                            if (allow == false) {
                                continue;
                            }
                        }
                    }
                }
                // 查找收款方银行账户：先按收款账户ID，再按公司+银行账号
                DynamicObject payeeAccount = null;
                
                // The account is taken from the preloaded payeeacctbank map first. A zero or
                // missing id, or an id not in that map, falls back to the company-plus-number key.
                Long payeeacctbank = payBill.getLong("payeeacctbank");
                if (payeeacctbank != null && payeeacctbank != 0) {
                    payeeAccount = payeeacctbanks.get(payeeacctbank);
                }
                if (payeeAccount == null) {
                    payeeAccount = multiFilterbanks
                            .get(companyId + "!" + payBill.getString("payeebanknum"));
                }
                // A bill whose account cannot be found by either route produces no receipt bill.
                if (payeeAccount != null) {
                    Long payeeAccountOrgPk = (Long) companyId;
                    // When the paying org is the payee company itself, the bill is skipped, so a
                    // payment between an org and itself raises no receipt.
                    Long payerOrgId = payBill.getDynamicObject("org").getLong("id");

                    // 支出单-》收款单的自己情况；
                    if (payerOrgId.equals(payeeAccountOrgPk)) {
                        continue;
                    }
                    // 根据收款方账户所属公司计算系统参数值，如果参数值 = true，则生成接收收款回单，否则不生成
                    Boolean isReceivingRecbill = isTrue(isReceivingRecbills.get(payeeAccountOrgPk.toString()));
                    logger.info("==对方公司参数为接收收款回单的:isReceivingRecbill:{},payeeAccountOrgPk:{}",
                            isReceivingRecbill, payeeAccountOrgPk);
                    // A company absent from the cs047 map counts as false through isTrue. pushBill
                    // may still return null when the rule is missing or its condition fails, and
                    // such bills are dropped.
                    if (isReceivingRecbill) {
                        DynamicObject targetBill =
                                pushBill(payBill, payeeAccountOrgPk, payeeAccount);
                        if (EmptyUtil.isNoEmpty(targetBill)) {
                            recBills.add(targetBill);
                        }
                    }
                }
            }
        }
        logger.info("recBills.size():{}", recBills == null ? 0 : recBills.size());
        // All receipt bills are saved in one save operation after the loop. An exception thrown by
        // pushBill for any bill ends the call before this point, so none of the batch is saved.
        if (recBills.size() > 0) {
            OperateServiceHelper.execOperate("save", "cas_recbill",
                    recBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * Converts one pay bill into one unsaved receipt bill through the pay-to-receipt coordination
     * rule, then fills in org, bank, rate table, rate date and exchange rate. A missing rule or a
     * bill outside the rule's default condition returns null, while a push that yields zero bills
     * or more than one bill throws.
     */
    private static DynamicObject pushBill(DynamicObject payBill, Long payeeAccountOrgPk,
            DynamicObject payeeAccount) {
        ConvertRuleElement rule = CasBotpHelper.getRuleBydId("cas_paybill", "cas_recbill",
                ConvertRuleIdEnum.RULE_PAY_TO_REC_COORDINATION.getRuleId());
        if (rule == null) {
            logger.info("[收付协同生成收款单]没有找到指定规则");
            return null;
        }
        boolean matchRule = CasBotpHelper.matchDefaultRuleCondition(rule, "cas_paybill", payBill);
        if (!matchRule) {
            logger.info("[收付协同生成收款单]不符合btop规则启用条件/数据范围");
            return null;
        }
        String ruleId = rule.getId();
        DynamicObject[] recBills = CasBotpHelper.push(payBill, "cas_recbill", ruleId);
        if (recBills == null || recBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("收付协同未生成收款单。", "PaymentServiceHelper_0", "fi-cas-business", new Object[]{}));
        }
        if (recBills.length > 1) {
            throw new KDBizException(ResManager.loadKDString("收付协同生成的收款单数量大于1，请检查BOTP配置。", "PaymentServiceHelper_1", "fi-cas-business", new Object[]{}));
        }
        DynamicObject recBill = recBills[0];

        // 下推收款时 设置组织账期等信息
        DynamicObjectHelper.setValueIfAbsent(recBill, "org", payeeAccountOrgPk);
        // An org set by the rule is kept, and the payee company only fills an empty org, so the
        // later steps use whichever org the bill ends up with. That org must be initialised, or
        // the push throws with the org's name.
        Long orgId = DynamicObjectHelper.getPk(recBill, "org");
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            DynamicObject org =
                    BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
            throw new KDBizException(
                    SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
        }

        // The account's bank fills payeebank only when the rule left it empty; the last step may
        // still replace it.
        DynamicObjectHelper.setValueIfAbsent(recBill, "payeebank", payeeAccount.get("bank"));

        // Rate table and rate date come from the pay bill when present, otherwise from the org's
        // default table and today's date. Both must be set before the rate lookup below, which
        // reads them back from the receipt bill.
        recBill.set("exratetable",
                payBill.getDynamicObject("exratetable") != null ? payBill.getDynamicObject("exratetable")
                        : SystemStatusCtrolHelper.getExrateTable(orgId));
        recBill.set("exratedate",
                payBill.getDate("exratedate") != null ? payBill.getDate("exratedate")
                        : DateUtils.getCurrentDate());

        // 汇率为空或为1时，币别与本位币不同则按汇率表重新取汇率
        DynamicObject currency = recBill.getDynamicObject("currency");
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        // The rate is recomputed only when it is empty or exactly 1 and the bill currency differs
        // from the org's base currency. For example, rate 1 with currency id 7 against base id 1
        // takes its rate from the table; without a rate table the old value stays. The value is
        // written back in every case that enters this branch.
        if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
            if (currency != null && baseCurrency != null) {
                long srcCurrencyId = currency.getLong("id");
                long destCurrencyId = baseCurrency.getLong("id");
                boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
                if(isCurrencyDifferent){
                    Date exrateDate = recBill.getDate("exratedate");
                    DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
                    if (CasHelper.isNotEmpty(exrateTable)) {
                        exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId,
                                destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                    }
                }
            }
            recBill.set("exchangerate", exchangeRate);
        }
        // When the pay bill has a payeebank, the receipt bill's payeebank is replaced by the
        // bd_finorginfo record whose bebank id matches it. This overrides the value taken from the
        // account's bank above.
        DynamicObject payerbank = payBill.getDynamicObject("payeebank");
        if (payerbank != null) {
            DynamicObject finorginfo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                    "id", new QFilter[] {new QFilter("bebank.id", QCP.equals, payerbank.getPkValue())});
            recBill.set("payeebank", finorginfo);
        }
        return recBill;
    }

    /**
     * Reads cs047 for every org in one call and converts each value with
     * SystemParameterHelper.getBoolean. Keys are org ids as strings, so callers look them up with
     * toString. A null or empty set returns an empty map without a call.
     */
    private static Map<String, Boolean> getSystemParamBooleans(Set<Long> orgIds,
            String Key) {
        if (orgIds == null || orgIds.size() == 0) {
            return new HashMap<>();
        }
        Map<String, Boolean> returns = new HashMap<>(orgIds.size());
        List<Long> orgs = new ArrayList<>(orgIds);
        Map<String, Object> sysParams = SystemParameterHelper.getSystemParamsByOrgIds(orgs, "cs047");
        for (Map.Entry<String, Object> sysParam : sysParams.entrySet()) {
            returns.put(sysParam.getKey(), SystemParameterHelper.getBoolean(sysParam.getValue()));
        }

        return returns;
    }

    /**
     * Loads records of formId whose filtField is in values, keyed as loadFromCache returns them. A
     * null or empty set returns an empty map without a query, so callers can pass a key that
     * getNeedQueryIds never filled.
     */
    public static Map<Object, DynamicObject> queryDatas(String formId, String selectFields,
            String filtField, Set<Long> values) {
        if (values == null || values.size() == 0) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter(filtField, QCP.in, values);
        return BusinessDataServiceHelper.loadFromCache(formId, selectFields, filter.toArray());
    }

    /**
     * 获取查询ID
     * 
     * @param payBills
     * @param checkConds
     * @param fromConvert
     * @return
     */
    public static Map<String, Set<Long>> getNeedQueryIds(DynamicObject[] payBills,
            Map<Long, Boolean> checkConds, boolean fromConvert) {
        // With fromConvert every bill counts; otherwise only bills mapped to true in checkConds
        // count, and checkConds must then hold an entry for each bill id. A bill with a zero payee
        // or an unknown payee type adds nothing, not even its bank ids.
        Map<String, Set<Long>> returns = new HashMap<>(16);
        if (payBills == null || payBills.length == 0) {
            return returns;
        }
        for (DynamicObject payBill : payBills) {
            if (fromConvert || checkConds.get(payBill.getLong("id"))) {
                long payee = payBill.getLong("payee");
                // 收款方为 集团性质的对公
                if (!CasHelper.isEmpty(payee)) {
                    String payeetype = payBill.getString("payeetype");
                    if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
                        addIds(returns, payee, KEY_SUPPLIER);
                    } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                        addIds(returns, payee, KEY_CUSTOMER);
                    } else if(AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                        addIds(returns, payee, KEY_ALLPAYEE);
                    }else {
                        continue;
                    }
                    // Bank ids are added only for bills whose payee id was recorded. addIds drops
                    // null and zero ids, so an unset reference adds nothing.
                    addIds(returns, payBill.getLong("payeebank.id"), KEY_PAYEEBANK);
                    addIds(returns, payBill.getLong("payeracctbank.id"), KEY_PAYERACCTBANK);
                    addIds(returns, payBill.getLong("payeeacctbank"), KEY_PAYEEACCTBANK);
                }
            }
        }
        return returns;
    }

    /**
     * Adds one id under key and creates the set on first use. Null and zero ids are ignored, so a
     * zero reference never becomes a query filter value.
     */
    private static void addIds(Map<String, Set<Long>> key_queryIds, Long id, String key) {
        if (id == null || id.longValue() == 0L) {
            return;
        }
        Set<Long> id_all = key_queryIds.computeIfAbsent(key, k -> new HashSet<>(16));
        id_all.add(id);
    }

    /**
     * Set form of addIds: a null or empty set leaves the map unchanged, and no empty set is
     * created for the key.
     */
    public static void addIds(Map<String, Set<Long>> key_queryIds, Set<Long> ids, String key) {
        if (ids == null || ids.size() <= 0) {
            return;
        }
        Set<Long> id_all = key_queryIds.computeIfAbsent(key, k -> new HashSet<>(16));
        id_all.addAll(ids);
    }
    /**
     * Treats a missing map entry, read as null, as false.
     */
    private static boolean isTrue(Boolean boolValue) {
        return boolValue != null && boolValue;
    }

    /**
     * Looks up accounts by bank number only for bills with no usable payeeacctbank id. With
     * fromConvert, it filters on the bill's org; otherwise on the payee company, or the internal
     * company of a supplier or customer payee, through the org-based account filter.
     */
    public static Map<String, DynamicObject> queryMultiFilterBanks(DynamicObject[] payBills,
            Map<Object, DynamicObject> payeeacctbanks, Map<Long, Boolean> checkConds,
            boolean fromConvert) {
        if (payBills == null || payBills.length == 0) {
            return new HashMap<>();
        }
        Set<String> filter_payeebanknum = new HashSet<>(payBills.length);
        Set<Long> orgIds = new HashSet<>(payBills.length);
        Set<Long> supplierIds = new HashSet<>();
        Set<Long> customerIds = new HashSet<>();
        for (DynamicObject payBill : payBills) {
            if (fromConvert || isTrue(checkConds.get(payBill.getLong("id")))) {
                Long payee = payBill.getLong("payee");
                if (!CasHelper.isEmpty(payee)) {
                    Long payeeacctbank = payBill.getLong("payeeacctbank");
                    // A bill needs the fallback when its payeeacctbank is zero or missing, or is
                    // not found among the preloaded accounts. Its payeebanknum is then added to
                    // the number filter without further checks.
                    if ((payeeacctbank != null && payeeacctbank != 0
                            && payeeacctbanks.get(payeeacctbank) == null)
                            || (payeeacctbank == null || payeeacctbank == 0)) {
                        filter_payeebanknum.add(payBill.getString("payeebanknum"));
                        // Supplier and customer payees are resolved to their internal company below.
                        String payeetype = payBill.getString("payeetype");
                        if (!fromConvert && AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
                            supplierIds.add(payee);
                        } else if (!fromConvert && AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                            customerIds.add(payee);
                        } else {
                            // With fromConvert, the bill's own org is used whatever the payee
                            // type. Otherwise this branch covers company payees and any other
                            // type, whose payee id is taken as an org id.
                            orgIds.add(fromConvert ? (Long) payBill.getDynamicObject("org").getPkValue() : payee);
                        }
                    }
                }
            }
        }
        // When no bank number was collected, there is no query and the result is empty.
        Map<Object, DynamicObject> datas = new HashMap<>(filter_payeebanknum.size());
        if (filter_payeebanknum.size() > 0) {
            // 按银行账号 且 状态是正常的 且是这些组织的
            QFilter banknumFilter =
                    new QFilter("bankaccountnumber", QCP.in, filter_payeebanknum);
            QFilter acctstatusFilter = new QFilter("acctstatus", QCP.equals, "normal");
            // Supplier and customer payees are turned into org ids here, inside the query branch,
            // so their data is loaded only when some bill needs the fallback. Payees with no
            // internal company add no org.
            Stream.concat(
                    queryDatas(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", "id", supplierIds)
                            .values().stream(),
                    queryDatas(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", "id", customerIds)
                            .values().stream())
                    .map(d -> d.getDynamicObject("internal_company"))
                    .filter(c -> !CasHelper.isEmpty(c))
                    .forEach(c -> orgIds.add(c.getLong("id")));
            // The convert path filters accounts by company alone, while the other path uses
            // AccountBankHelper's org-based filter. Either one is combined with the number filter
            // and the normal-status filter.
            QFilter companyFilter = fromConvert ? new QFilter("company", QCP.in, orgIds)
                    : AccountBankHelper.getAccountBankFilterByOrg(orgIds);
            datas = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                    "company,id,openorg,bankaccountnumber,bank", new QFilter[] {banknumFilter,
                            acctstatusFilter, companyFilter});
        }
        // Keys are company id, "!" and account number, the same form doGenReceivingBill builds.
        // Two loaded accounts with the same company and number make Collectors.toMap throw
        // IllegalStateException.
        return datas.values().stream()
                .collect(Collectors.toMap(
                        o -> o.getLong("company.id") + "!" + o.getString("bankaccountnumber"), o -> o));
    }

    /**
     * 现金管理付款单=>付款+代发【集团性质对应公司/供应商/客户】-》新增一张收款单，生成状态是暂存；
     * 
     * @param payBills
     */
    public static void genReceivingBill(DynamicObject[] payBills) {
        // The whole batch goes through doGenReceivingBill, which also saves any receipt bills it
        // produces.
        doGenReceivingBill(payBills);
    }

    /**
     * Appends pay bill header, entry, draft and link field names, including dotted paths such as
     * settletype.settlementtype. The list includes the fields that genReceivingBill and pushBill
     * read from the passed bills, such as payee, payeetype, payeeacctbank, payeebanknum, org,
     * bizdate, billtype, settletype and sourcebilltype. It only appends, so the caller's list
     * keeps whatever it already held.
     */
    public static void addFieldKeys(List<String> fieldKeys) {
        fieldKeys.add("billstatus");
        fieldKeys.add("bizdate");
        fieldKeys.add("paymenttype");
        fieldKeys.add("payeetype");
        fieldKeys.add("description");
        fieldKeys.add("issingle");
        fieldKeys.add("org");
        fieldKeys.add("payeracctcash");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("payerbank");
        fieldKeys.add("payee");
        fieldKeys.add("payeeformid");
        fieldKeys.add("payeename");
        fieldKeys.add("payeeaccformid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeebank");
        fieldKeys.add("payeebankname");
        fieldKeys.add("entrustorg");
        fieldKeys.add("billno");
        fieldKeys.add("inneraccount");
        fieldKeys.add("actpayamt");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("localamt");
        fieldKeys.add("settletype");
        fieldKeys.add("settletnumber");
        fieldKeys.add("fundflowitem");
        fieldKeys.add("usage");
        fieldKeys.add("expectdate");
        fieldKeys.add("reccountry");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("recaccbankname");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("sourcetype");
        fieldKeys.add("entrance");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillnumber");
        fieldKeys.add("draftbill");
        fieldKeys.add("ispersonpay");
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_remark");
        fieldKeys.add("e_payableAmt");
        fieldKeys.add("e_lockAmt");
        fieldKeys.add("e_unlockAmt");
        fieldKeys.add("e_sourcebillid");
        fieldKeys.add("e_sourcebillentryid");
        fieldKeys.add("settleorg");

        fieldKeys.add("payeetype");
        fieldKeys.add("payee");
        fieldKeys.add("modifier");
        fieldKeys.add("paymentchannel");
        fieldKeys.add("payee");
        fieldKeys.add("payeename");
        fieldKeys.add("itempayee");
        fieldKeys.add("itempayeetype");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("dpamt");
        fieldKeys.add("dpexchangerate");
        fieldKeys.add("dplocalamt");
        fieldKeys.add("lossamt");
        fieldKeys.add("iscrosspay");
        fieldKeys.add("contractno");
        fieldKeys.add("recswiftcode");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("crosstrantype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("creator");
        fieldKeys.add("billno");
        fieldKeys.add("isheadpush");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourceentry");

        fieldKeys.add("entry");
        fieldKeys.add("e_unsettledamt");

        fieldKeys.add("feepayer");
        fieldKeys.add("feeactbank");
        fieldKeys.add("feecurrency");
        fieldKeys.add("fee");
        fieldKeys.add("totalpayamt");
        fieldKeys.add("e_unsettledlocalamt");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("e_payablelocamt");
        fieldKeys.add("e_material");
        fieldKeys.add("e_discountamt");
        fieldKeys.add("e_discountlocamt");
        fieldKeys.add("e_actamt");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_lockamt");
        fieldKeys.add("e_unlockamt");
        fieldKeys.add("e_settledamt");
        fieldKeys.add("e_unsettledamt");
        fieldKeys.add("e_expenseitem");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_corebilltype");
        fieldKeys.add("e_scheid");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("e_remark");
        fieldKeys.add("entrustorg");

        fieldKeys.add("e_settleorg");

        fieldKeys.add("payquotation");
        fieldKeys.add("exratedate");
        fieldKeys.add("exratetable");
        fieldKeys.add("exchangerate");
        fieldKeys.add("dpexratedate");
        fieldKeys.add("dpexratetable");
        fieldKeys.add("agreedrate");
        fieldKeys.add("dppayquotation");
        fieldKeys.add("agreedquotation");
        fieldKeys.add("basecurrency");

        fieldKeys.add("settletype");
        fieldKeys.add(String.join(".", "settletype", "settlementtype"));
        fieldKeys.add("settletnumber");
        fieldKeys.add("billtype");

        fieldKeys.add("singlestream");
        fieldKeys.add("paymentterm");
        fieldKeys.add("payernumber");
        fieldKeys.add("paymentidentify");
        fieldKeys.add("inforpayment");
        fieldKeys.add("recemail");
        fieldKeys.add("informrecemail");
        fieldKeys.add("paymentterm");
        fieldKeys.add("paymentfps");
        fieldKeys.add("paymentareacode");

        fieldKeys.add("settlestatus");
        fieldKeys.add("unsettleamount");
        fieldKeys.add("unsettleamountbase");
        fieldKeys.add("settleamount");
        fieldKeys.add("settleamountbase");

        fieldKeys.add("e_settledlocalamt");

        fieldKeys.add("payeenumber");
        fieldKeys.add("relateotherflow");

        fieldKeys.add("matchamountrec");
        fieldKeys.add("unmatchamountrec");
        fieldKeys.add("matchamountpay");
        fieldKeys.add("unmatchamountpay");
        fieldKeys.add("paymentidentify");
        fieldKeys.add("matchflag");
        fieldKeys.add("billstatus");

        fieldKeys.add("entry");
        fieldKeys.add("entry.e_sourcebillid");
        fieldKeys.add("entry.e_sourcebillid");
        fieldKeys.add("sourcebilltype");

        fieldKeys.add("entrance");
        fieldKeys.add("entrance");
        fieldKeys.add("entry.e_paymenttype");

        fieldKeys.add("uniformsocialcreditcode");

        fieldKeys.add("businesstype");
        fieldKeys.add("institutioncode");
        fieldKeys.add("institutionname");

        fieldKeys.add("multipaymenttype");
        fieldKeys.add("iswaitsche");
        fieldKeys.add("priority");
        fieldKeys.add("changestatus");
        fieldKeys.add("matchflagmsg");
        fieldKeys.add("istop");

        fieldKeys.add("entrybizdate");

        fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "entry", "e_scheid"));
        fieldKeys.add("entry_lk");
        fieldKeys.add("billhead_lk");
        fieldKeys.add("contractnumber");
        fieldKeys.add("paydate");
        fieldKeys.add("payeeacctcash");
        fieldKeys.add("e_corebillid");
        fieldKeys.add("isfromwriteoff");
    }

    /**
     * Single-bill form that wraps the bill in a one-element array.
     */
    public static void genReceivingBill(DynamicObject payBill) {
        genReceivingBill(new DynamicObject[] {payBill});
    }

    /**
     * 判断是否开启了供应商协同
     * @return true表示开启了供应商协同
     */
    public static Boolean isSCM_CQConfig(){
        Object result = null;
        // Any exception from the remote call is logged and treated as not enabled. The result is
        // true only when its string form parses as true, so null or any other value gives false.
        try {
            result = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig",new Object[]{});
        }catch (Exception e){
            logger.info("===未开启供应商协同");
        }
        if (CasHelper.isNotEmpty(result) && Boolean.parseBoolean(result.toString())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 反审核/删除支出单后，反审核并删除供应商协同中心的支出单
     * @param payBills
     */
    public static void delPurPay(DynamicObject[] payBills){
        // Each pay bill is traced separately through the BOTP tracker, and only its first pur_pay
        // target is taken. Bills with no target are skipped, and if no bill has one the remote
        // service is not called.
        Object[] array = Stream.of(payBills).map(DataEntityBase::getPkValue).toArray();
        List<Object> ids = new ArrayList<>();
        for (Object id : array) {
            DynamicObject purPay = getTargetBill("cas_paybill", id, "pur_pay");
            if (null != purPay) {
                ids.add(purPay.getPkValue());
            }
        }
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("ids", ids);
        map.put("entityName", "pur_pay");
        // 在独立事务中调用供应商协同服务
        try (TXHandle tx = TX.requiresNew()) {
            // The service returns a map whose success flag decides the outcome; false turns its
            // message into a KDBizException, which ends the call. The call runs in a new
            // transaction opened just for it.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm",
                    "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[] { map });
            boolean success = (boolean) result.get("success");
            if (!success) {
                throw new KDBizException((String) result.get("message"));
            }
        }
    }

    // 根据源单据，找到目标单据
    public static DynamicObject getTargetBill(String currEntity, Object currEntityId, String targetEntity) {
        // Finds the bills pushed from currEntityId and loads the first one of targetEntity in
        // full, or returns null when there is none. currEntityId must be a Long because it is cast
        // before the tracker call.
        Map<String, HashSet<Long>> botpMap =
                BFTrackerServiceHelper.findTargetBills(currEntity, new Long[] {(Long)currEntityId});
        return getBillFromBotpMap(targetEntity, botpMap);
    }

    /**
     * Batch form that returns only selectFields of every target of targetEntity. A null or empty
     * id set returns null rather than an empty collection.
     */
    private static DynamicObjectCollection getTargetBill(String currEntity, String selectFields, Set<Long> currEntityIds, String targetEntity) {
        if (currEntityIds == null || currEntityIds.size() == 0) {
            return null;
        }
        Map<String, HashSet<Long>> botpMap =
                BFTrackerServiceHelper.findTargetBills(currEntity, currEntityIds.toArray(new Long[0]));
        return getBillFromBotpMapBatch(targetEntity, selectFields, botpMap);
    }

    private static DynamicObject getBillFromBotpMap(String entityName, Map<String, HashSet<Long>> map) {
        DynamicObject sourceBill = null;
        HashSet<Long> sourceIds = map.get(entityName);
        if (!CollectionUtils.isEmpty(sourceIds)) {
            // The ids come from a HashSet, so when several targets exist, which one is loaded is
            // not fixed.
            Long id = sourceIds.iterator().next();
            sourceBill = BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        return sourceBill;
    }

    private static DynamicObjectCollection getBillFromBotpMapBatch(String entityName, String selectFields, Map<String, HashSet<Long>> map) {
        // A null map or no ids for entityName gives null, which dyColToMap later turns into an
        // empty map.
        Set<Long> sourceIds = map == null ? null : map.get(entityName);
        if (!CollectionUtils.isEmpty(sourceIds)) {
            QFilter filter = new QFilter("id", QCP.in, sourceIds);
            return QueryServiceHelper.query(entityName, selectFields, filter.toArray());
        }
        return null;
    }

    /**
     * 根据付款单据，查询需要走反审核/删除支出单单据
     * @param payBills
     * @return
     */
    public static Map<Long,Boolean> isPushPurPay(DynamicObject[] payBills){
        // A pay bill maps to true only when it has no pur_pay target yet, its payee type is
        // bd_supplier, that supplier's issuppcolla is true and its payment type's ispartpayment is
        // true. Every other bill maps to false, including a bill whose supplier checks throw.
        Map<Long, Boolean> returns = new HashMap<>(payBills.length);
        Set<Long> payBillIds =
                Arrays.stream(payBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Targets and suppliers are each fetched in one query for the batch, then indexed by id,
        // so the loop below runs no queries.
        DynamicObjectCollection purPayBills = getTargetBill("cas_paybill", "id", payBillIds, "pur_pay");
        Map<Long, DynamicObject> purPayBillsMap = dyColToMap(purPayBills);
        DynamicObjectCollection payees = queryPayees(payBills, purPayBillsMap);
        Map<Long, DynamicObject> payeesMap = dyColToMap(payees);
        for (DynamicObject payBill : payBills) {
            boolean needPut = false;
            Long payBillId = payBill.getLong("id");
            if (isNeedDo(purPayBillsMap, payBillId)) {
                String payeetype = payBill.getString("payeetype");
                if (payeetype.equals("bd_supplier")) {
                    try {
                        DynamicObject supplier = payeesMap.get(payBill.getLong("payee"));
                        // A supplier missing from the query result counts as not collaborative.
                        boolean issuppcolla = (boolean) Optional.ofNullable(supplier).map(vaule -> supplier.getBoolean("issuppcolla")).orElse(false);
                        if (issuppcolla) {
                            DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
                            boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
                            if (ispartpayment) {
                                needPut = true;
                            }
                        }
                    } catch (Exception e) {
                        needPut = false;
                    }
                }
            }
            returns.put(payBillId, needPut);
        }
        return returns;
    }

    /**
     * True when the pay bill has no pur_pay target in the map; a null map counts every bill as
     * lacking one.
     */
    private static boolean isNeedDo(Map<Long, DynamicObject> purPayBillMaps, Long payBillId) {
        return purPayBillMaps == null || purPayBillMaps.get(payBillId) == null;
    }

    /**
     * 查询收款方供应商
     *
     * @param payBills
     * @return
     */
    private static DynamicObjectCollection queryPayees(DynamicObject[] payBills, Map<Long, DynamicObject> purPayBillsMap) {
        // Collects the payees of bills that still lack a pur_pay target and queries them as
        // suppliers whatever their payee type. Returns null when no bill qualifies.
        Set<Long> payeeIds = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            if (isNeedDo(purPayBillsMap, payBill.getLong("id"))) {
                payeeIds.add(payBill.getLong("payee"));
            }
        }
        if (payeeIds.size() > 0) {
            QFilter filter = new QFilter("id", QCP.in, payeeIds);
            return QueryServiceHelper.query("bd_supplier", "id,issuppcolla", filter.toArray());
        }
        return null;
    }

    /**
     * Indexes query rows by id, and a null collection gives an empty map. Ids must be unique,
     * since Collectors.toMap throws on a repeated key.
     */
    private static Map<Long,DynamicObject> dyColToMap(DynamicObjectCollection dyCols){
        return dyCols == null ? new HashMap<>() :
                dyCols.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

    /**
     * True when the bill has an apply org and its source bill type is cas_paybill.
     */
    public static boolean isEntrustTargetPayBill(DynamicObject payBill){
        return CasHelper.isNotEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype"));
    }
}
