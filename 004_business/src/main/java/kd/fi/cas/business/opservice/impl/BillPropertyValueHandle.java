/*
 * Fills derived fields on a cash-management bill before it is saved, choosing a branch by the
 * bill's entity name: payment, receipt, agent payment or currency exchange. The constructor does
 * all the work on the passed DynamicObject in place. It mirrors virtual fields, normalizes bank
 * strings and fills missing exchange rates and quotation types through getRateAndSet, which looks
 * rates up via getExchangeRateByTable. When any rate was refilled, a form-specific helper
 * recalculates the amounts. Payment bills also get a payee number from getPayeeNumber.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.MatchAmountDealHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.CheckUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 设置单据信息
 */
@SdkDeprecated
public class BillPropertyValueHandle {

    /**
     * Runs the whole fill as a side effect of construction, so creating the instance is the
     * operation; the object keeps no state afterwards.
     */
    @SdkDeprecated
    public BillPropertyValueHandle(DynamicObject bill) {
        // The entity name selects the branch; a bill of any other form passes through unchanged.
        String formID = bill.getDataEntityType().getName();
        if ("cas_paybill".equals(formID)) {
            DynamicObject payerBank = bill.getDynamicObject("payerbank");
            DynamicObject payeeBank = bill.getDynamicObject("payeebank");
            //设置默认是否跨国付款
            if (bill.containsProperty("iscrosspay") && null != payerBank && payerBank.containsProperty("country") && null != payeeBank && payeeBank.containsProperty("country")) {
                DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;
                DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    long orgId = (long) org.getPkValue();
                    // 是否自动勾选国际收付。当付款银行账号或收款银行账号的地区不为中国时，自动勾选是否跨国收付字段
                    boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
                    // The flag is only ever switched on here, never cleared, and only when the org
                    // parameter is enabled and at least one bank country is present and not China.
                    // A null country does not count as foreign.
                    if (autoOpenCrossPay && ((payCountry != null && !CountryHelper.isChina(payCountry)) || (recCountry != null && !CountryHelper.isChina(recCountry)))
                    ) {
                        setValue(bill, "iscrosspay", Boolean.TRUE);
                    }
                }
            }
            //虚拟字段-管理对象类型 = 管理对象类型
            setValue(bill, "itempayeetype", bill.get("payeetype"));
            //虚拟字段-业务往来对象 = 业务往来对象
            setValue(bill, "itempayee", bill.get("payee"));
            // The same payee object is written to both the virtual field and its _id twin so both
            // stay in step with payee.
            setValue(bill, "itempayee_id", bill.get("payee"));
            // The payer number defaults to the org's number only when it is empty, so a value
            // entered by the user survives.
            setValueIfAbsent(bill, "payernumber", bill.getDynamicObject("org").getString("number"));
            // Bank number and names are normalized on every save, so any later comparison sees the
            // cleaned strings.
            setValue(bill, "payeebanknum", CheckUtils.bankNumberCheck(bill.getString("payeebanknum")));
            // 去除空格
            setValue(bill, "payeebankname", CheckUtils.removeSpaces(bill.getString("payeebankname")));
            setValue(bill, "recaccbankname", CheckUtils.removeSpaces(bill.getString("recaccbankname")));
            //实际付款币别换算
            Boolean isDiffCur = bill.getBoolean("isdiffcur");
            // With a single currency the actual-payment fields always mirror the original-currency
            // ones and the exchange loss is zero. With differing currencies only empty fields are
            // seeded, so user-entered actual-payment values are kept.
            if (!isDiffCur) {
                setValue(bill, "dpcurrency", bill.get("currency"));
                setValue(bill, "dpexchangerate", bill.get("exchangerate"));
                setValue(bill, "dpamt", bill.get("actpayamt"));
                setValue(bill, "dplocalamt", bill.get("localamt"));
                setValue(bill, "lossamt", BigDecimal.ZERO);
            } else {
                setValueIfAbsent(bill, "dpcurrency", bill.get("currency"));
                setValueIfAbsent(bill, "dpamt", bill.get("actpayamt"));
                setValueIfAbsent(bill, "dplocalamt", bill.get("localamt"));
                setValueIfAbsent(bill, "dpexchangerate", bill.get("exchangerate"));
            }

            //字符串长度超过最大长度时截取
            DynamicObjectHelper.subStringPropMaxLenth(bill, "description");
            DynamicObjectHelper.subStringPropMaxLenth(bill, "usage");

            //非由收款方承担手续费，复制付款银行账号字段上的账户银行、币别
            if (!FeePayerEnum.REC.getValue().equals(bill.getString("feepayer"))) {
                // The fee currency follows the currency actually paid: the actual-payment currency
                // when currencies differ, otherwise the bill currency.
                DynamicObject feecurrency = null;
                if (isDiffCur) {
                    feecurrency = bill.getDynamicObject("dpcurrency");
                } else {
                    feecurrency = bill.getDynamicObject("currency");
                }
                boolean iscrosspay = bill.getBoolean("iscrosspay");
                boolean singlestream = bill.getBoolean("singlestream");
                //如果启用简化付款或是跨境收付，则只有值为空才赋值
                //否则直接赋值。
                if (iscrosspay || singlestream) {
                    // Cross-border or single-stream bills keep any fee bank and currency already
                    // set; other bills are overwritten from the payer account bank each time.
                    setValueIfAbsent(bill, "feeactbank", bill.get("payeracctbank"));
                    setValueIfAbsent(bill, "feecurrency", feecurrency);
                } else {
                    setValue(bill, "feeactbank", bill.get("payeracctbank"));
                    setValue(bill, "feecurrency", feecurrency);
                }
            }

            // Single-stream totals exclude the fee; otherwise dpamt 1000 with fee 15 gives 1015.
            // This uses dpamt as it stands here, before any rate-driven recalculation below.
            if (bill.getBoolean("singlestream")) {
                setValue(bill, "totalpayamt", bill.getBigDecimal("dpamt"));
            } else {
                setValue(bill, "totalpayamt", bill.getBigDecimal("dpamt").add(bill.getBigDecimal("fee")));
            }
            Long orgId = DynamicObjectHelper.getPk(bill, "org");
            DynamicObject currency = bill.getDynamicObject("currency");
            // A missing base currency is taken from the org. If the org has none, saving is
            // refused with a business exception.
            if (CasHelper.isEmpty(bill.getDynamicObject("basecurrency"))) {
                DynamicObject baseCur = OrgHelper.getBaseCurrency(orgId);
                if (baseCur == null) {
                    throw new KDBizException(ResManager.loadKDString("组织未进行初始设置，不能保存单据。", "PaymentSaveImpl_1",
                            "fi-cas-business", new Object[0]));
                } else {
                    setValue(bill, "basecurrency", baseCur);
                }
            }
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");

            // Each rate call adds its result to this flag, so the recalculation runs when any of
            // the rate fields was refilled.
            Boolean getRate = Boolean.FALSE;
            //本币与原币换算
            getRate = getRateAndSet(bill, orgId, "exchangerate", "exratetable", "exratedate",
                    "payquotation", currency, baseCurrency);
            //本币与实付币别换算
            if (isDiffCur) {
                DynamicObject dpCurrency = bill.getDynamicObject("dpcurrency");
                // The rate call is placed left of || so it always runs. With getRate first, a TRUE
                // would short-circuit and skip filling this rate. The actual-payment rate uses its
                // own table, date and quotation fields.
                getRate = getRateAndSet(bill, orgId, "dpexchangerate", "dpexratetable", "dpexratedate",
                        "dppayquotation", dpCurrency, baseCurrency) || getRate;
                //原币与实付币别换算
                getRate = getRateAndSet(bill, orgId, "agreedrate", "exratetable", "exratedate",
                        "agreedquotation", currency, dpCurrency) || getRate;
            }
            // Amounts are recalculated only when at least one rate was refilled, so rates entered
            // by the user do not trigger a recalculation.
            if (getRate) {
                //需要重新计算本币、支付手续费
                PaymentFillPropHelper.calculateAmt(bill);
            }

            //更新付款单收款单中的往来对象编码字段
            String payeeNumber = getPayeeNumber(bill.get("payee"), bill.getString("payeetype"));
            // The payee number is recomputed on every save and becomes an empty string for
            // unsupported payee types.
            setValue(bill, "payeenumber", payeeNumber);
        } else if ("cas_recbill".equals(formID)) {
            //虚拟字段-管理对象类型 = 管理对象类型
            setValue(bill, "itempayertype", bill.get("payertype"));
            //虚拟字段-业务往来对象 = 业务往来对象
            setValue(bill, "itempayer", bill.get("payer"));
            // Mirrors the payer into the virtual field and its _id twin, as the payment branch
            // does for the payee.
            setValue(bill, "itempayer_id", bill.get("payer"));

            Long orgId = DynamicObjectHelper.getPk(bill, "org");
            DynamicObject currency = bill.getDynamicObject("currency");
            // Unlike the payment branch, a missing base currency is not filled here. With a null
            // base currency, getRateAndSet writes rate 1 and quotation "0".
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            Boolean getRate = Boolean.FALSE;
            getRate = getRateAndSet(bill, orgId, "exchangerate", "exratetable", "exratedate",
                    "quotation", currency, baseCurrency);
            // After a rate refill, the settlement status and remaining amounts depend on the new
            // rate, so fillProp runs again.
            if (getRate) {
                //需要重新计算核销状态，剩余金额，剩余预收金额
                RecFillPropHelper.fillProp(bill);
            }
        } else if ("cas_agentpaybill".equals(formID)) {
            Long orgId = DynamicObjectHelper.getPk(bill, "org");
            DynamicObject currency = bill.getDynamicObject("currency");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            Boolean getRate = Boolean.FALSE;
            getRate = getRateAndSet(bill, orgId, "exchangerate", "exratetable", "exratedate",
                    "payquotation", currency, baseCurrency);
            //本币与实付币别换算
            Boolean isDiffCur = bill.getBoolean("isdiffcur");
            if (isDiffCur) {
                DynamicObject dpCurrency = bill.getDynamicObject("dpcurrency");
                // Unlike payment bills, the agent bill's actual-payment rate shares the main
                // exratetable and exratedate fields.
                getRate = getRateAndSet(bill, orgId, "dpexchangerate", "exratetable", "exratedate",
                        "dppayquotation", dpCurrency, baseCurrency) || getRate;
                //原币与实付币别换算
                getRate = getRateAndSet(bill, orgId, "agreedrate", "exratetable", "exratedate",
                        "agreedquotation", currency, dpCurrency) || getRate;
            }
            if (getRate) {
                //汇率重新获取后需要重新计算金额
                AgentFillPropHelper.calculateAmt(bill);
            }
        } else if ("cas_exchangebill".equals(formID)) {
            Long orgId = DynamicObjectHelper.getPk(bill, "org");
            //买入币别
            DynamicObject buyingcurrency = bill.getDynamicObject("buyingcurrency");
            //卖出币别 
            DynamicObject sellingcurrency = bill.getDynamicObject("sellingcurrency");
            //手续费币别
            DynamicObject commissioncurrency = bill.getDynamicObject("commissioncurrency");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            // The three refill results are ignored, and the match amounts below are always
            // initialized from the buying, selling and commission amounts.
            getRateAndSet(bill, orgId, "buyingexchangerate", "exratetable", "exratedate",
                    "quotation", buyingcurrency, baseCurrency);
            getRateAndSet(bill, orgId, "sellingexchangerate", "exratetable", "exratedate",
                    "salequotation", sellingcurrency, baseCurrency);
            getRateAndSet(bill, orgId, "commissionexchangerate", "exratetable", "exratedate",
                    "otherquotation", commissioncurrency, baseCurrency);

            //实收金额为核销匹配额
            BigDecimal actualRecAmt = bill.getBigDecimal("actualrecamount");
            // The actual received amount seeds the buy side's match amount, unmatched amount, flag
            // and message fields.
            AutoMatchHelper.initMatchAmount(bill, actualRecAmt, "buymatchamount", "buyunmatchamount", "buymatchflag", "buymatchflagmsg");
            //卖出金额为核销匹配额
            AutoMatchHelper.initMatchAmount(bill, bill.getBigDecimal("sellamount"), "sellmatchamount", "sellunmatchamount", "sellmatchflag", "sellmatchflagmsg");
            //手续费为核销匹配额
            AutoMatchHelper.initMatchAmount(bill, bill.getBigDecimal("commissionamount"), "feematchamount", "feeunmatchamount", "feematchflag", "feematchflagmsg");
            //剩余金额处理
            MatchAmountDealHelper.updataExchangeBill(bill);
        }
    }

    private void setValue(DynamicObject obj, String prop, Object value) {
        // Writes straight to the bill; every field change in this class goes through here or
        // setValueIfAbsent.
        obj.set(prop, value);
    }

    private void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        // Whatever CasHelper.isEmpty treats as empty counts as absent, so an existing non-empty
        // value is never replaced.
        if (CasHelper.isEmpty(obj.get(prop))) {
            setValue(obj, prop, value);
        }
    }

    /**
     * Refills a rate and its quotation type only when either is empty and returns TRUE exactly
     * when it did so. Otherwise the bill is left untouched and FALSE is returned.
     */
    private Boolean getRateAndSet(DynamicObject bill, Long orgId, String rateField, String rateTableField, String rateDateField, String quotationField, DynamicObject srcCurrency, DynamicObject destCurrency) {
        Boolean getRate = Boolean.FALSE;
        BigDecimal rate = bill.getBigDecimal(rateField);
        // A filled rate with an empty quotation still triggers a full refill, which overwrites the
        // rate too. The refill starts from rate 1 and quotation "0".
        if (CasHelper.isEmpty(rate) || CasHelper.isEmpty(bill.getString(quotationField))) {
            rate = BigDecimal.ONE;
            String quotation = "0";
            if (CasHelper.isNotEmpty(srcCurrency) && CasHelper.isNotEmpty(destCurrency)) {
                long srcCurrencyId = srcCurrency.getLong("id");
                long destCurrencyId = destCurrency.getLong("id");
                // Equal currencies, or a missing currency on either side, keep rate 1 and
                // quotation "0" without any lookup.
                boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                if (isCurrencyDifferent) {
                    Date exrateDate = bill.getDate(rateDateField);
                    DynamicObject exrateTable = bill.getDynamicObject(rateTableField);
                    // A missing rate table is taken from the org and written back to the bill, so
                    // later calls on the same table field reuse it.
                    if (exrateTable == null) {
                        exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
                        bill.set(rateTableField, exrateTable);
                    }
                    if (CasHelper.isNotEmpty(exrateTable)) {
                        Pair<String, BigDecimal> exchangeRateByTable = getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        rate = exchangeRateByTable.getRight();
                        quotation = exchangeRateByTable.getLeft();
                    }

                }
            }
            // TRUE is returned whenever this branch runs, even if the rate stays 1, so callers
            // recalculate amounts after any refill.
            bill.set(rateField, rate);
            bill.set(quotationField, quotation);
            getRate = Boolean.TRUE;
        }
        return getRate;
    }

    /**
     * Returns a pair of quotation type and rate. It defaults to quotation "0" and rate 1 when the
     * ids are missing or equal, or when the lookup returns no values.
     */
    private Pair<String, BigDecimal> getExchangeRateByTable(Long sourceCurrencyId, Long targetCurrencyId,
                                                            Long orgId, Date exratedate, Long exchangeRateTableId) {
        // check parameters
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quteType = "0";
        // A null or zero currency id, or the same id on both sides, needs no lookup; for example,
        // converting a currency to itself gives rate 1.
        if ((sourceCurrencyId == null) || (sourceCurrencyId == 0L) || (targetCurrencyId == null)
                || (targetCurrencyId == 0L) || (sourceCurrencyId.equals(targetCurrencyId))) {
            return Pair.of(quteType, exchangeRate);
        }
        if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return Pair.of(quteType, exchangeRate);
        }

        // get exchange rate
        if (exchangeRateTableId == 0l || CasHelper.isEmpty(exchangeRateTableId)) {
            // A table id of zero, or one that CasHelper treats as empty, is replaced by the org's
            // default rate table before the lookup.
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        }
        // The lookup returns a map read by the keys quoteType and exchangeRate; a missing key
        // leaves its default in place.
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId,
                targetCurrencyId, exchangeRateTableId, exratedate);

        Object qt = exchangeRateMap.get("quoteType");
        Object er = exchangeRateMap.get("exchangeRate");
        // A true quoteType is stored as quotation "1"; false or absent keeps "0".
        if (qt != null && (boolean) qt) {
            quteType = "1";
        }
        if (er != null) {
            exchangeRate = (BigDecimal) er;
        }
        return Pair.of(quteType, exchangeRate);
    }

    private static String getPayeeNumber(Object id, String type) {
        // Only org, supplier, customer and user payees have a number to look up; any other type,
        // including null, yields an empty string.
        Set<String> set = Stream.of("bos_org", "bd_supplier", "bd_customer", "bos_user").collect(Collectors.toSet());
        if (!set.contains(type)) {
            return "";
        }

        //管理对象为无
        if (CasHelper.isEmpty(type) || AsstActTypeEnum.OTHER.getValue().equals(type)) {
            // An empty type or the OTHER account type means no counterparty object, so no number
            // is returned.
            return "";
        }
        if (CasHelper.isEmpty(id)) {
            return "";
        }
        // Loads only the number field from the cache; if the record is not found, an empty string
        // is returned.
        DynamicObject payeeDO = BusinessDataServiceHelper.loadSingleFromCache(id, type, "number");
        if (!CasHelper.isEmpty(payeeDO)) {
            return payeeDO.getString("number");
        }
        return "";
    }
}
