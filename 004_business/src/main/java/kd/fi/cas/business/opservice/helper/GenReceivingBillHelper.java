/*
 * Turns cash-settled payment bills whose payee is an internal unit into receiving bills for that
 * unit and saves them in one batch. genReceivingBill filters the bills, resolves each payee to a
 * company id, and reads two per-company system parameters. It then calls pushBill for each bill
 * that passes, and the saved receiving bills come from those pushes. pushBill converts one payment
 * bill through BOTP and fills cash accounts, exchange-rate table, date and rate on the result.
 * getSystemParamBooleans turns the parameter lookup into a map of company id to flag, where
 * missing companies count as false.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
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

public class GenReceivingBillHelper {
    private static Log LOGGER = LogFactory.getLog(GenReceivingBillHelper.class);

    public static void genReceivingBill(DynamicObject[] payBills) {
        if (EmptyUtil.isEmpty(payBills)) {
            return;
        }
        // Only bills whose settlement type is cash go further; an empty input or no cash bills
        // ends the method without saving anything.
        List<DynamicObject> cashPayBillList = Arrays.stream(payBills).filter(pay -> BaseDataHelper.isSettleTypeCash(pay.getDynamicObject("settletype"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(cashPayBillList)) {
            return;
        }
        // Payee ids are split by payee type so that suppliers and customers are each loaded in one
        // query, fetching only id and internal_company.
        Set<Long> supplierIdSet = cashPayBillList.stream().filter(pay -> StringUtils.equals(pay.getString("payeetype"), AsstActTypeEnum.SUPPLIER.getValue())).map(pay -> pay.getLong("payee")).collect(Collectors.toSet());
        Set<Long> customerIdSet = cashPayBillList.stream().filter(pay -> StringUtils.equals(pay.getString("payeetype"), AsstActTypeEnum.CUSTOMER.getValue())).map(pay -> pay.getLong("payee")).collect(Collectors.toSet());
        Map<Object, DynamicObject> suppliers = PaymentServiceHelper.queryDatas(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", "id", supplierIdSet);
        Map<Object, DynamicObject> customers = PaymentServiceHelper.queryDatas(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", "id", customerIdSet);

        // Maps payee id to the company that will receive, filled as a side effect of the filter
        // below and read again in the loop and for parameter lookup.
        Map<Long, Long> payeeIdAndCompanyId = new HashMap<>();
        cashPayBillList = cashPayBillList.stream().filter(pay -> {
            String payeeType = pay.getString("payeetype");
            long payeeId = pay.getLong("payee");
            // A company payee is its own receiving company and is kept before the payer check, so
            // a bill paying its own org survives this filter but is skipped in the loop.
            if (StringUtils.equals(payeeType, AsstActTypeEnum.COMPANY.getValue())) {
                payeeIdAndCompanyId.put(payeeId, payeeId);
                return true;
            }
            long payerId = pay.getDynamicObject("org").getLong("id");
            if (payeeId == payerId) {
                return false;
            }
            // A supplier or customer payee is kept only when its master data links an internal
            // company, which becomes the receiving company; any other payee type is dropped.
            if (StringUtils.equals(payeeType, AsstActTypeEnum.SUPPLIER.getValue())) {
                DynamicObject supplierDO = suppliers.get(payeeId);
                boolean internal = EmptyUtil.isNoEmpty(supplierDO) && EmptyUtil.isNoEmpty(supplierDO.getDynamicObject("internal_company"));
                if (internal) {
                    payeeIdAndCompanyId.put(payeeId, supplierDO.getDynamicObject("internal_company").getLong("id"));
                }
                return internal;
            } else if (StringUtils.equals(payeeType, AsstActTypeEnum.CUSTOMER.getValue())) {
                DynamicObject customerDO = customers.get(payeeId);
                boolean internal = EmptyUtil.isNoEmpty(customerDO) && EmptyUtil.isNoEmpty(customerDO.getDynamicObject("internal_company"));
                if (internal) {
                    payeeIdAndCompanyId.put(payeeId, customerDO.getDynamicObject("internal_company").getLong("id"));
                }
                return internal;
            }
            return false;
        }).collect(Collectors.toList());

        if (EmptyUtil.isEmpty(cashPayBillList)) {
            return;
        }
        // Gathers both payer and payee cash account ids so one cached load serves every bill in
        // pushBill.
        Set<Long> acctCashIdSet = new HashSet<>(10);
        cashPayBillList.forEach(pay -> {
            Long payerAccountId = pay.getLong("payeracctcash.id");
            if (EmptyUtil.isNoEmpty(payerAccountId)) {
                acctCashIdSet.add(payerAccountId);
            }
            Long payeeAccountId = pay.getLong("payeeacctcash");
            if (EmptyUtil.isNoEmpty(payeeAccountId)) {
                acctCashIdSet.add(payeeAccountId);
            }
        });
        // Parameters are read per receiving company, not per paying org; cs047 must be true to
        // generate, and cs127 governs bills dated before the current period.
        Set<Long> orgIdSet = new HashSet<>(payeeIdAndCompanyId.values());
        Map<Long, Boolean> isReceivingRecBillMap = getSystemParamBooleans(orgIdSet, "cs047");
        Map<Long, Boolean> isAllowEndPeriodRecMap = getSystemParamBooleans(orgIdSet, "cs127");

        LOGGER.info("[CashGenReceivingBill]isReceivingRecBillMap：{}，isAllowEndPeriodRecMap：{}", isReceivingRecBillMap, isAllowEndPeriodRecMap);
        Map<Object, DynamicObject> cashAccountMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", new QFilter[]{new QFilter("id", "in", acctCashIdSet)});
        List<DynamicObject> recBills = new ArrayList<>(10);
        for (DynamicObject payBill : cashPayBillList) {
            long payeeId = payBill.getLong("payee");
            // Falls back to 0 when no company was mapped, which makes both parameter lookups
            // default to false and the bill is skipped.
            long companyId = payeeIdAndCompanyId.getOrDefault(payeeId, 0L);
            long payerId = payBill.getDynamicObject("org").getLong("id");
            if (payeeId == payerId) {
                continue;
            }
            Date bizDate = payBill.getDate("bizdate");
            DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(companyId);
            LOGGER.info("[CashGenReceivingBill]payee:{}，业务日期:{}", companyId, bizDate);
            // Because && binds tighter than ||, a bill is skipped when cs047 is off, or when its
            // business date falls before the receiving company's current period start and cs127 is
            // off. A missing date or period never triggers the date part.
            if (
                    (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod) && bizDate.before(currentPeriod.getDate("begindate"))) && !isAllowEndPeriodRecMap.getOrDefault(companyId, false)
                            || !isReceivingRecBillMap.getOrDefault(companyId, false)
            ) {
                continue;
            }
            recBills.add(pushBill(payBill, cashAccountMap));
        }
        // Everything pushed is saved in one save operation; if pushBill throws for any bill,
        // nothing from this call is saved.
        if (recBills.size() > 0) {
            OperateServiceHelper.execOperate("save", "cas_recbill",
                    recBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * Pushes one payment bill to a receiving bill and adjusts it. It expects the BOTP rule to
     * yield exactly one bill and throws otherwise. It also throws when the receiving org has not
     * finished cash initialisation.
     */
    public static DynamicObject pushBill(DynamicObject payBill, Map<Object, DynamicObject> cashAccountMap) {
        DynamicObject[] recBills = CasBotpHelper.push(payBill, "cas_recbill");
        if (recBills == null || recBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("收付协同未生成收款单。", "PaymentServiceHelper_0", "fi-cas-business", new Object[0]));
        } else if (recBills.length > 1) {
            throw new KDBizException(ResManager.loadKDString("收付协同生成的收款单数量大于1，请检查BOTP配置。", "PaymentServiceHelper_1", "fi-cas-business", new Object[0]));
        } else {
            DynamicObject recBill = recBills[0];
            Long orgId = DynamicObjectHelper.getPk(recBill, "org");
            if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
                throw new KDBizException(SystemStatusCtrolHelper
                        .getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            }
            // The payee cash account becomes the receiving account, and the payer cash account is
            // stored as the payer account, with its number or an empty string.
            recBill.set("accountcash", cashAccountMap.get(payBill.getLong("payeeacctcash")));
            DynamicObject payerAccBank = cashAccountMap.get(payBill.getLong("payeracctcash.id"));
            recBill.set("payeracctbank", payerAccBank);
            recBill.set("payeracctbanknum", EmptyUtil.isNoEmpty(payerAccBank) ? payerAccBank.getString("number") : "");
            // Clears the bank account the push may have filled, since this receipt goes to a cash
            // account.
            DynamicObjectHelper.setValue(recBill, "accountbank", null);
            // Exchange-rate table and date are copied from the payment bill when present,
            // otherwise the org's default table and today's date are used.
            recBill.set("exratetable", payBill.getDynamicObject("exratetable") != null ? payBill.getDynamicObject("exratetable") : SystemStatusCtrolHelper.getExrateTable(orgId));
            recBill.set("exratedate", payBill.getDate("exratedate") != null ? payBill.getDate("exratedate") : DateUtils.getCurrentDate());
            DynamicObject currency = recBill.getDynamicObject("currency");
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
            // A rate is recomputed only when it is empty or exactly 1 and the bill currency
            // differs from the org's base currency with a table available. For example, a rate of
            // 1 on a foreign-currency bill is replaced by the table rate for the exchange-rate
            // date. A rate of 2.5 is left as pushed.
            if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
                if (null != currency && null != baseCurrency) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        // 币别不相等时，获取汇率
                        Date exrateDate = recBill.getDate("exratedate");
                        DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                // Written back even when no lookup happened, so the rate may stay empty or 1.
                recBill.set("exchangerate", exchangeRate);
            }
            return recBill;
        }
    }

    /**
     * Asks the parameter service for one key across all given orgs. The string org ids it returns
     * are parsed to Long, so any non-numeric key would throw. Orgs the service omits are absent
     * from the result, which is why callers use getOrDefault.
     */
    public static Map<Long, Boolean> getSystemParamBooleans(Set<Long> orgIds, String key) {
        Map<Long, Boolean> returns = new HashMap<>(orgIds.size());
        Map<String, Object> sysParams = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), key);
        for (Map.Entry<String, Object> sysParam : sysParams.entrySet()) {
            returns.put(Long.parseLong(sysParam.getKey()), SystemParameterHelper.getBoolean(sysParam.getValue()));
        }
        return returns;
    }

}
