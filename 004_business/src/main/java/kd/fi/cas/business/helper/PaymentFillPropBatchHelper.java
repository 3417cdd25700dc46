/*
 * Completes a batch of payment bills with derived reference data and recalculates their amounts.
 * fillProp first fills payee bank details through supplePayeeInfo. It then gathers the distinct
 * referenced ids of every bill with getKeyValues and loads each kind of record in a single query
 * with queryValues, keyed by primary key, or by org and currency for default payer accounts. Each
 * bill is then filled in a fixed order: base currency, currency and settlement type, payer account
 * and bank, country, exchange rate, payment channel, the dp (second currency) fields, amounts, and
 * finally the fund-flow item. Most fields go through setValueIfAbsent, so values already on a bill
 * are kept.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerBatchHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.bean.CasPayeeOrPayerParam;
import kd.fi.cas.helper.bean.CasPayeeOrPayerResult;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单帮助类
 *
 */
public class PaymentFillPropBatchHelper {
    /**
     * Used only by setDefaultExratetable to record a failed exchange-rate-table lookup.
     */
    private static Log logger = LogFactory.getLog(PaymentFillPropHelper.class);


    /**
     * 计算金额
     *
     * @param paymentBills
     * @param isSave
     * @param isFromSche
     */
    public static void calculateAmt(List<DynamicObject> paymentBills, boolean isSave, boolean isFromSche) {
        // Each bill is handed to PaymentFillPropHelper.calculateAmt with the same two flags, not
        // to this class's own calculateAmt overload, and the bills do not affect one another.
        for (DynamicObject payBill : paymentBills) {
            PaymentFillPropHelper.calculateAmt(payBill, isSave, isFromSche);
        }
    }

    /**
     * 填充相关属性
     *
     * @param paymentBills
     * @param isFromSche
     */
    public static void fillProp(List<DynamicObject> paymentBills, boolean isFromSche) {
        //填充收款人信息
        supplePayeeInfo(paymentBills);

        // The ids of every bill are collected before the per-bill loop, so each kind of reference
        // data is queried once for the whole batch rather than once per bill.
        KeyValueResult keyValueResult = getKeyValues(paymentBills);

        // queryValues skips the query for any id set that is empty, so its map stays empty and the
        // lookups below return null.
        QueryValueResult queryValueResult = queryValues(keyValueResult);

        Map<Long, DynamicObject> orgCurrency = queryValueResult.getOrgCurrency();
        Map<Object, DynamicObject> orgPayCurrency = queryValueResult.getOrgPayCurrency();
        Map<Object, DynamicObject> orgDpPayCurrency = queryValueResult.getOrgDpPayCurrency();
        Map<Object, DynamicObject> orgSettleType = queryValueResult.getOrgSettleType();
        Map<Object, DynamicObject> orgPayerAccBank = queryValueResult.getOrgPayerAccBank();
        Map<String, DynamicObject> accountCurrencyBanks = queryValueResult.getAccountCurrencyBanks();
        Map<Object, DynamicObject> acctBanks = queryValueResult.getAcctBanks();
        Map<Object, DynamicObject> orgPaymentType = queryValueResult.getOrgPaymentType();
        Map<Object, DynamicObject> payerBanks = queryValueResult.getPayerBanks();

        // The lookups below read only from the maps loaded above, so the loop makes no further
        // batch query of its own.
        for (DynamicObject paymentBill : paymentBills) {
            //填充基准币
            DynamicObject org = paymentBill.getDynamicObject("org");
            // A bill with no org is skipped entirely: it gets no currency, rate, channel, amount
            // or fund-flow values.
            if (org == null) {
                continue;
            }
            long orgId = org.getLong("id");
            // orgCurrency is keyed by the org id as a Long. When no base currency is found, the
            // bill keeps its old basecurrency, but the local variable is null, so the exchange
            // rate below stays 1.
            DynamicObject baseCurrency = orgCurrency.get(orgId);
            if (baseCurrency != null) {
                paymentBill.set("basecurrency", baseCurrency);
            }


            //获取付款币别
            DynamicObject currency = paymentBill.getDynamicObject("currency");
            if (currency != null) {
                // The bill's currency is swapped for the fully loaded bd_currency record. If the
                // lookup misses, the local currency becomes null while the bill field is left
                // unchanged, and the default-account choice and the rate lookup below then act as
                // if there were no currency.
                currency = orgPayCurrency.get(currency.getPkValue());
                if (CasHelper.isNotEmpty(currency)) {
                    paymentBill.set("currency", currency);
                }
            }

            DynamicObject dpCurrency = paymentBill.getDynamicObject("dpcurrency");
            if (dpCurrency != null) {
                dpCurrency = orgDpPayCurrency.get(dpCurrency.getPkValue());
                if (CasHelper.isNotEmpty(dpCurrency)) {
                    paymentBill.set("dpcurrency", dpCurrency);
                }
            }

            //获取结算方式
            DynamicObject settletype = paymentBill.getDynamicObject("settletype");
            if (settletype != null) {
                // The reloaded settlement type carries its settlementtype field, which the
                // virtual-account and cash checks below read.
                settletype = orgSettleType.get(settletype.getPkValue());
                if (CasHelper.isNotEmpty(settletype)) {
                    paymentBill.set("settletype", settletype);
                }
            }

            // The account is reloaded from the records queried by payer account id, so its
            // isvirtual and bank-interface flags are available to the checks below.
            DynamicObject payerAcctBank = paymentBill.getDynamicObject("payeracctbank");
            if (payerAcctBank != null) {
                payerAcctBank = orgPayerAccBank.get(payerAcctBank.getPkValue());
                //如果当前结算方式为虚拟户，当前银行账号不是虚拟户，则付款银行账号置为null
                if (BaseDataHelper.isSettleTypeVirtual(settletype) && (!VisibleVirtualAcctHelper.checkVirtualAcct(payerAcctBank))) {
                    payerAcctBank = null;
                    paymentBill.set("payeracctbank", payerAcctBank);
                    paymentBill.set("payerbank", payerAcctBank);
                }
            } else {
                // 获取默认银行账号
                if (settletype == null || !SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                    DynamicObject bank = null;
                    if (CasHelper.isNotEmpty(currency)) {
                        // The key is built with the same joinKeyString call and separator that
                        // queryValues uses for accountCurrencyBanks, so an org with a default
                        // account in that currency is found.
                        String getKey = StringUtils.joinKeyString("-", new Object[]{org.getPkValue(), currency.getPkValue()});
                        bank = accountCurrencyBanks.get(getKey);
                    } else {
                        // Without a loaded currency, the org-level default is used. When several
                        // default accounts exist for the company, this is the last one loaded in
                        // queryValues.
                        bank = acctBanks.get(org.getPkValue());
                    }
                    if (bank != null) {
                        //如果当前结算方式为虚拟户，则需要当前银行账号为虚拟户
                        if (BaseDataHelper.isSettleTypeVirtual(settletype) && VisibleVirtualAcctHelper.checkVirtualAcct(bank)) {
                            payerAcctBank = bank;
                            //如果结算方式不为虚拟户，需要当前银行账号不为虚拟户并且账号支持当前结算方式
                        } else if ((!BaseDataHelper.isSettleTypeVirtual(settletype)) && (!VisibleVirtualAcctHelper.checkVirtualAcct(bank)) && AccountBankHelper.inSettleType(bank, settletype)) {
                            payerAcctBank = bank;
                        }
                    }
                }
            }
            // These steps run for an account kept from the bill as well as for a default chosen
            // above.
            if (payerAcctBank != null) {
                paymentBill.set("payeracctbank", payerAcctBank);
                // A bill from the schedule always takes its payer bank from the account. Other
                // bills keep a payer bank they already have.
                if (isFromSche) {
                    paymentBill.set("payerbank", payerAcctBank.getDynamicObject("bank"));
                } else {
                    setValueIfAbsent(paymentBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
                }
                setValueIfAbsent(paymentBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
                // Runs after openorg is set, because setSettleorg copies the header openorg into
                // the entry rows.
                setSettleorg(paymentBill);//填充结算组织
            }
            //设置付款银行国家
            setPayCountryValue(paymentBill, payerBanks);
            if (CasHelper.isEmpty(paymentBill.getDynamicObject("exratetable"))) {
                // Replaces an empty exchange-rate table with the org's default, which may be null
                // when the lookup fails.
                setDefaultExratetable(paymentBill, orgId);
            }
            //设置默认汇率日期
            setValueIfAbsent(paymentBill, "exratedate", DateUtils.getCurrentDate());

            //如果没有汇率的情况下，从汇率表中获取汇率
            BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
            // A rate equal to 1 is treated as not yet set and is looked up again. compareTo
            // ignores scale, so 1.00 counts as 1 too.
            if (CasHelper.isEmpty(exchangeRate) || (exchangeRate.compareTo(BigDecimal.ONE) == 0)) {
                exchangeRate = BigDecimal.ONE;
                // The rate stays 1 when either currency is missing, when both currencies are the
                // same, or when there is no exchange-rate table.
                if (currency != null && baseCurrency != null) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = paymentBill.getDate("exratedate");
                        DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                // The rate is written back only when the value found is not empty, so an empty
                // result leaves the bill's existing value in place.
                if (CasHelper.isNotEmpty(exchangeRate)) {
                    paymentBill.set("exchangerate", exchangeRate);
                }
            }

            //设置付款渠道的值
            if (CasHelper.isEmpty(paymentBill.getString("paymentchannel"))) {
                setPaymentChannelValue(paymentBill, payerAcctBank);
            }
            // Must run before calculateAmt, because calculateDpAmt reads the dpcurrency,
            // dpexchangerate and agreedrate values set here.
            setDiffPayInfo(paymentBill, orgId);
            // Calls this class's own calculateAmt with isSave set to true, so the unsettled and
            // unlock amounts of every row are reset.
            calculateAmt(paymentBill, true, isFromSche);

            //从付款类型中获取默认资金流向项
            DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
            if (paymentType != null) {
                // The payment type is taken from the cas_paymentbilltype records, which were
                // loaded with only their id and fundflowitem.
                paymentType = orgPaymentType.get(paymentType.getPkValue());
                fillFundflowItem(paymentBill, paymentType.getDynamicObject("fundflowitem"));
            }
        }
    }

    /**
     * 设置付款渠道的值
     *
     * @param targetBill    目标单据
     * @param payerAcctBank 付款银行信息
     */
    public static void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
        String defChannel;
        // Picks the channel by priority. An account with a bank interface gives BEI, an
        // online-bank account gives ONLINEBANK, and anything else, including no account, gives
        // COUNTER.
        if (payerAcctBank == null) {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        } else {
            if (payerAcctBank.getBoolean("issetbankinterface")) {
                defChannel = PaymentChannelEnum.BEI.getValue();
            } else if (payerAcctBank.getBoolean("isopenbank")) {
                defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
            } else {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
        }
        targetBill.set("paymentchannel", defChannel);
    }

    /**
     * 设置默认汇率表
     *
     * @param targetBill 目标单据
     * @param orgId      组织id
     */
    public static void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
        DynamicObject exchangeRateTable = null;
        // A failed lookup is only logged. The table then stays null and the bill is still updated
        // below.
        try {
            exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }
        // The table is set even when it is null, so a failed lookup clears the field.
        targetBill.set("exratetable", exchangeRateTable);
    }

    /**
     * Fills the dp fields. With a different dp currency, it looks up the dp-to-base rate and the
     * agreed payment-to-dp rate. Otherwise it makes the dp side mirror the payment currency.
     */
    public static void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
        // The dp table and date are always copied from the main ones, overwriting any dp values
        // the bill already had.
        targetBill.set("dpexratetable", targetBill.get("exratetable"));
        targetBill.set("dpexratedate", targetBill.get("exratedate"));
        DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");

        // The different-currency branch runs only when isdiffcur is true and a dp currency is
        // present. Without one, the else branch copies the payment currency into dpcurrency.
        if (targetBill.getBoolean("isdiffcur") && CasHelper.isNotEmpty(dpCurrency)) {
            BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
            // As with the main rate, a dp rate that is empty or equal to 1 is looked up again. It
            // stays 1 when there is no base currency, when both currencies match, or when there is
            // no table.
            if (CasHelper.isEmpty(dpExchangeRate) || (dpExchangeRate.compareTo(BigDecimal.ONE) == 0)) {
                dpExchangeRate = BigDecimal.ONE;
                DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
                if (CasHelper.isNotEmpty(baseCurrency)) {
                    long srcCurrencyId = dpCurrency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("dpexratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("dpexratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            // Converts the dp currency to the base currency using the dp table and
                            // date that were just copied from the main ones.
                            dpExchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                if (CasHelper.isNotEmpty(dpExchangeRate)) {
                    targetBill.set("dpexchangerate", dpExchangeRate);
                }
            }
            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            // The agreed rate converts the payment currency into the dp currency using the main
            // table and date. A rate equal to 1 is refreshed in the same way.
            if (CasHelper.isEmpty(agreedRate) || (agreedRate.compareTo(BigDecimal.ONE) == 0)) {
                agreedRate = BigDecimal.ONE;
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (CasHelper.isNotEmpty(currency)) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = dpCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("exratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            agreedRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                if (CasHelper.isNotEmpty(agreedRate)) {
                    targetBill.set("agreedrate", agreedRate);
                }
            }
        } else {
            // Without a separate dp currency, the dp side equals the payment side, and an agreed
            // rate of 1 makes dpamt in calculateDpAmt track actpayamt.
            targetBill.set("dpcurrency", targetBill.get("currency"));
            targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
            targetBill.set("agreedrate", BigDecimal.ONE);
        }
    }

    /**
     * 计算金额
     *
     * @param targetBill 目标单据
     */
    public static void calculateAmt(DynamicObject targetBill) {
        // Uses isSave=true and isFromSche=false.
        calculateAmt(targetBill, true);
    }


    /**
     * 计算金额
     *
     * @param targetBill 目标单据
     */
    public static void calculateAmt(DynamicObject targetBill, boolean isSave) {
        // Uses isFromSche=false.
        calculateAmt(targetBill, isSave, false);
    }

    /**
     * 计算金额
     *
     * @param targetBill 目标单据
     */
    public static void calculateAmt(DynamicObject targetBill, boolean isSave, boolean isFromSche) {
        // Converts each row's payable, discount, actual and unsettled amounts to local currency
        // and sums the actual amounts into actpayamt and localamt. It spreads any rounding
        // difference onto one row, then calls calculateDpAmt. With isSave false or isFromSche
        // true, every local amount is recalculated. Otherwise only empty ones are filled.
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        String quotation = targetBill.getString("payquotation");
        // When payquotation is missing, the quote type is taken from the exchange-rate settings
        // for currency to base currency.
        if (null == quotation) {
            quotation = quoteType(targetBill);

        }
        // A bill without a base currency is converted at 10 decimals. Otherwise the base
        // currency's amount precision is used.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        //最后一行交易金额针对于表头要进行重算，用差额计算法
        int lastRowForReCalculateIndex = -1;
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject rowInfo = entry.get(i);
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            //应付金额（本币）
            BigDecimal payableLocamt = rowInfo.getBigDecimal("e_payablelocamt");
            // Recomputes the local payable amount when it is empty and a payable amount exists, or
            // when this is not a save, or when the bill comes from the schedule.
            if ((payAmount != null && CasHelper.isEmpty(payableLocamt)) || !isSave || isFromSche) {
                BigDecimal payablelocamt = QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round);
                rowInfo.set("e_payablelocamt", payablelocamt);
            }

            //折扣金额
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            //折扣金额(本币)
            BigDecimal discountAmtLocam = rowInfo.getBigDecimal("e_discountlocamt");
            // Uses the same rule for the discount as the payable amount above.
            if ((discountAmt != null && CasHelper.isEmpty(discountAmtLocam)) || !isSave || isFromSche) {
                BigDecimal discountlocamt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round);
                rowInfo.set("e_discountlocamt", discountlocamt);
            }

            //本次交易金额(本币)
            BigDecimal localAmt = rowInfo.getBigDecimal("e_localamt");

            // Only rows that have both a payable and a discount amount count toward the total. For
            // example, rows (100, 10) and (50, 0) give e_actamt values of 90 and 50, and actpayamt
            // 140.
            if (payAmount != null && discountAmt != null) {
                //实际交易金额
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                //总的实付金额
                sumAmt = sumAmt.add(actAmt);
                //本次交易金额(本币)
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                rowInfo.set("e_actamt", actAmt);
                // A row whose e_localamt is kept is not counted as the last recalculated row.
                if (CasHelper.isEmpty(localAmt) || !isSave || isFromSche) {
                    rowInfo.set("e_localamt", actLocalAmt);
                    lastRowForReCalculateIndex = i;
                }
            }
            //设置应付未结算金额和锁定金额
            if (isSave) {
                rowInfo.set("e_unsettledamt", payAmount);
                rowInfo.set("e_unlockamt", payAmount);
            }
            //计算未结算金额（本币）
            BigDecimal unsettledamt = rowInfo.getBigDecimal("e_unsettledamt");
            // Always recalculated, so it follows e_unsettledamt after the reset above.
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(unsettledamt, exchangeRate, quotation, round);
            rowInfo.set("e_unsettledlocalamt", unsettledlocalamt);
        }
        // actpayamt is always overwritten with the row total, even when no row counted and the
        // total is zero.
        targetBill.set("actpayamt", sumAmt);
        //本次交易金额(本币)
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        // The header local amount comes from converting the total once, not from summing the row
        // local amounts, so the two can differ by rounding.
        if (CasHelper.isEmpty(localAmt) || !isSave || isFromSche) {
            targetBill.set("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
        }

        //根据表头本位币金额重算金额之和不为本位币金额的情况，一般在最后一行进行处理
        if (entry.size() > 1 && lastRowForReCalculateIndex != -1) {
            //在非最后一行用本位币金额求和
            int finalLastRowForReCalculateIndex = lastRowForReCalculateIndex;
            // Rows are matched by indexOf rather than by their loop position.
            BigDecimal sumNotLastRow = entry.stream().filter(dynamicObject -> entry.indexOf(dynamicObject) != finalLastRowForReCalculateIndex)
                    .map(dynamicObject -> dynamicObject.getBigDecimal("e_localamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            //最后一行本位币用表头本位币金额减非最后一行本位币金额之和得到差值
            DynamicObject last = entry.get(lastRowForReCalculateIndex);
            last.set("e_localamt", targetBill.getBigDecimal("localamt").subtract(sumNotLastRow));
        }

        // Must run after localamt and actpayamt are set, because the loss amount and dpamt are
        // derived from them.
        calculateDpAmt(targetBill, isSave, isFromSche);
    }

    /**
     * Derives dpamt from actpayamt and the agreed rate, dplocalamt from dpamt and the dp rate, and
     * lossamt as localamt minus dplocalamt.
     */
    private static void calculateDpAmt(DynamicObject targetBill, boolean isSave, boolean isFromSche) {
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        String dppayquotation = targetBill.getString("dppayquotation");
        // A missing dp quotation is filled from quoteType, which compares the payment currency to
        // the base currency, not the dp currency.
        if (null == dppayquotation) {
            dppayquotation = quoteType(targetBill);
        }
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        BigDecimal dpAmt=targetBill.getBigDecimal("dpamt");
        // Outside a save, the stored dpamt is used as it stands. On save, it is recalculated only
        // when empty or when the bill comes from the schedule.
        if (isSave) {
            if (CasHelper.isEmpty(dpAmt) || isFromSche) {
                DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
                String agreedquotation = targetBill.getString("agreedquotation");
                int dppayround = 10;
                if (dpcurrency != null) {
                    dppayround = dpcurrency.getInt("amtprecision");
                }
                // 约定汇率
                BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
                // A zero agreed rate returns at once, leaving dpamt, dplocalamt and lossamt as
                // they were.
                if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
                    return;
                }
                // 实付金额
                BigDecimal actPayAmt = targetBill.getBigDecimal("actpayamt");
                if (currency != null) {
                    // The actual amount is first rounded half-up to the payment currency's
                    // precision. For example, 100.005 at precision 2 becomes 100.01. It is then
                    // converted at the dp currency's precision.
                    actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
                }
                dpAmt = QuotationHelper.calAmtByRate(actPayAmt, agreedRate, agreedquotation, dppayround);
                targetBill.set("dpamt", dpAmt);
            }
        } else {
            dpAmt = targetBill.getBigDecimal("dpamt");
        }

        // 付款本币
        BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
        BigDecimal dplocalAmt = targetBill.getBigDecimal("dplocalamt");
        // dplocalamt is filled only when empty, so a stored value survives even when dpamt changed
        // above.
        if (CasHelper.isEmpty(dplocalAmt)) {
            dplocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
            targetBill.set("dplocalamt", dplocalAmt);
        }
        //汇率损益金额
        BigDecimal oldLossAmt = targetBill.getBigDecimal("lossamt");
        // The loss is the local amount of what is owed minus the local amount of what is paid in
        // the dp currency. For example, localamt 700 and dplocalamt 690 give 10. Only an empty
        // loss, or a bill from the schedule, is overwritten.
        if (CasHelper.isEmpty(oldLossAmt) || isFromSche) {
            targetBill.set("lossamt", localAmt.subtract(dplocalAmt));
        }
    }

    /**
     * Returns "1" only when getExchangeRateMap reports quoteType as true. It returns "0" when it
     * reports false or nothing, or when the currency, base currency, table or date is missing. The
     * result is passed straight to QuotationHelper.
     */
    private static String quoteType(DynamicObject targetBill) {
        DynamicObject currency = targetBill.getDynamicObject("currency");
        DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject exRateTable = targetBill.getDynamicObject("exratetable");
        Date exRateDate = (Date) targetBill.get("exratedate");
        String quoteType = "0";
        if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),
                    baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            if (exchangeRateByRules.get("quoteType") != null && (Boolean) exchangeRateByRules.get("quoteType")) {
                quoteType = "1";
            }
        }
        return quoteType;
    }

    /**
     * 设置付款银行对应国家值
     *
     * @param targetBill 目标单据
     */
    public static void setPayCountryValue(DynamicObject targetBill, Map<Object, DynamicObject> payerBanks) {
        DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        // Fills the country only when a payer bank is set and paycountry is still empty, using the
        // bank's bd_finorginfo record loaded in queryValues.
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
            payerBank = payerBanks.get(payerBank.getPkValue());
            if (CasHelper.isNotEmpty(payerBank)) {
                targetBill.set("paycountry", payerBank.getDynamicObject("country"));
            }
        }
    }

    /**
     * 填充收款方信息
     *
     * @param targetBills 目标单据
     */
    public static void supplePayeeInfo(List<DynamicObject> targetBills) {
        // Builds one parameter per bill, with its payee, payee type and entity name, so all payees
        // are resolved in one batch call.
        List<CasPayeeOrPayerParam> casPayeeOrPayerParams = new ArrayList<>(16);
        for (DynamicObject targetBill : targetBills) {
            Object payee = targetBill.get("payee");
            Object payeeType = targetBill.get("payeetype");
            String billName = targetBill.getDataEntityType().getName();
            CasPayeeOrPayerParam payeeOrPayerParam = new CasPayeeOrPayerParam(payee, (String) payeeType, billName);
            casPayeeOrPayerParams.add(payeeOrPayerParam);
        }
        List<CasPayeeOrPayerResult> casPayeeOrPayerResults = CasPayeeOrPayerBatchHelper.getPayeeOrPayerInfo(casPayeeOrPayerParams);
        // Results are keyed by their id, which is matched against each bill's payee below. toMap
        // throws IllegalStateException if two results share an id.
        Map<Object, CasPayeeOrPayerResult> casPayeeOrPayerResultMap = casPayeeOrPayerResults.stream().collect(Collectors.toMap(k -> k.getId(), v -> v));

        // Collects the payee bank ids of every result so the bank details are loaded in one cached
        // query.
        Set<Object> payeeBankIds = new HashSet<>(16);
        for (Map.Entry<Object, CasPayeeOrPayerResult> entry : casPayeeOrPayerResultMap.entrySet()) {
            CasPayeeOrPayerResult casPayeeOrPayerResult = entry.getValue();
            payeeBankIds.addAll(casPayeeOrPayerResult.getPayeeBankIds());
        }
        QFilter qFilter = new QFilter("id", "in", payeeBankIds);
        Map<Object, DynamicObject> banks = BusinessDataServiceHelper.loadFromCache("bd_bebank",
                "union_number,swift_code,routingnum,other_code,address_eng,country,provincetxt,citytxt", new QFilter[]{qFilter});

        // Bills whose payee has no result, or whose result data is empty, are left unchanged.
        for (DynamicObject targetBill : targetBills) {
            Object id = targetBill.get("payee");
            CasPayeeOrPayerResult casPayeeOrPayerResult = casPayeeOrPayerResultMap.get(id);
            if (casPayeeOrPayerResult == null) {
                continue;
            }

            Map<String, Object> resultMap = casPayeeOrPayerResult.getData();

            if (resultMap.isEmpty()) {
                continue;
            }
            Object bankaccount = resultMap.get("payeebanknum");
            Object accountname = resultMap.get("accountname");
            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");

            // Account number, account name, email and address are copied from the payee data only
            // into empty fields.
            setValueIfAbsent(targetBill, "payeebanknum", bankaccount);
            setValueIfAbsent(targetBill, "recaccbankname", accountname);
            setValueIfAbsent(targetBill, "recemail", resultMap.get("payeeemail"));
            setValueIfAbsent(targetBill, "recaddress", resultMap.get("payeeaddress"));
            // A bank already on the bill takes precedence over the payee's default bank, and the
            // bank fields below are filled from it.
            if (targetBill.get("payeebank") != null) {
                payeebank = targetBill.getDynamicObject("payeebank");
            }
            if (payeebank == null) {
                continue;
            }
            setValueIfAbsent(targetBill, "payeebank", payeebank);
            // The bank name comes from the localized name of the chosen bank, and only when the
            // field is empty.
            if (EmptyUtil.isEmpty(targetBill.get("payeebankname"))) {
                targetBill.set("payeebankname", payeebank.getLocaleString("name").getLocaleValue());
            }
            // The chosen bank is swapped for its bd_bebank record, which has the code and address
            // fields. A bank that is not among the loaded payee bank ids stops the filling for
            // this bill.
            payeebank = banks.get(payeebank.getPkValue());
            if (CasHelper.isEmpty(payeebank)) {
                continue;
            }
            // This field is tested for null rather than with CasHelper.isEmpty, which the other
            // fields below use.
            if (targetBill.get("recbanknumber") == null) {
                targetBill.set("recbanknumber", payeebank.getString("union_number"));
            }
            setValueIfAbsent(targetBill, "recswiftcode", payeebank.getString("swift_code"));
            setValueIfAbsent(targetBill, "recroutingnum", payeebank.getString("routingnum"));
            setValueIfAbsent(targetBill, "recothercode", payeebank.getString("other_code"));
            setValueIfAbsent(targetBill, "recbankaddress", payeebank.getString("address_eng"));
            setValueIfAbsent(targetBill, "reccountry", payeebank.getDynamicObject("country"));
            setValueIfAbsent(targetBill, "recprovince", payeebank.getString("provincetxt"));
            setValueIfAbsent(targetBill, "reccity", payeebank.getString("citytxt"));

        }
    }

    /**
     * 填充结算组织
     *
     * @param targetBill 目标单
     */
    public static void setSettleorg(DynamicObject targetBill) {
        // Copies the header openorg into each entry row's settleorg where that is empty. A null
        // openorg leaves the rows as they are.
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = targetBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            setValueIfAbsent(rowInfo, "settleorg", openorg);
        }
    }


    /**
     * 填充数据包值
     *
     * @param targetBill 目标单
     * @param key        属性名称
     * @param value      属性值
     */
    public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        // The value is written whenever the current one is empty by CasHelper.isEmpty, even when
        // the new value is itself null or empty.
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    /**
     * 填充默认资金流向项
     *
     * @param targetBill       目标单据
     * @param defaultFundsItem 默认资金流向项
     */
    private static void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
        // With no default fund-flow item, the entry is not touched.
        if (defaultFundsItem == null) {
            return;
        }

        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        // Only rows with an empty e_fundflowitem get the default. A missing or empty entry changes
        // nothing.
        if (entry != null && entry.size() > 0) {
            for (DynamicObject row : entry) {
                PaymentFillPropBatchHelper.setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
            }
            return;
        }
    }


    /**
     * Gathers the distinct ids of the org, currency, dp currency, settlement type, payer account,
     * payment type and payer bank across all bills. Sets drop duplicates, and null references are
     * skipped.
     */
    private static KeyValueResult getKeyValues(List<DynamicObject> paymentBills) {
        Set<Long> orgIds = new HashSet<>(16);
        Set<Object> payCurrencyIds = new HashSet<>(16);
        Set<Object> dpCurrencyIds = new HashSet<>(16);
        Set<Object> settleTypeIds = new HashSet<>(16);
        Set<Object> payerAcctBankIds = new HashSet<>(16);
        Set<Object> paymentTypeIds = new HashSet<>(16);
        Set<Object> payerBankIds = new HashSet<>(16);
        for (DynamicObject paymentBill : paymentBills) {

            DynamicObject org = paymentBill.getDynamicObject("org");
            if (org != null) {
                // Org ids are stored as Long to match the Long keys of orgCurrency. Every other
                // kind is stored as its raw primary key value.
                long orgId = org.getLong("id");
                orgIds.add(orgId);
            }

            DynamicObject currency = paymentBill.getDynamicObject("currency");
            if (currency != null) {
                payCurrencyIds.add(currency.getPkValue());
            }

            DynamicObject dpCurrency = paymentBill.getDynamicObject("dpcurrency");
            if (dpCurrency != null) {
                dpCurrencyIds.add(dpCurrency.getPkValue());
            }

            DynamicObject settletype = paymentBill.getDynamicObject("settletype");
            if (settletype != null) {
                settleTypeIds.add(settletype.getPkValue());
            }

            DynamicObject payerAcctBank = paymentBill.getDynamicObject("payeracctbank");
            if (payerAcctBank != null) {
                payerAcctBankIds.add(payerAcctBank.getPkValue());
            }

            DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
            if (paymentType != null) {
                paymentTypeIds.add(paymentType.getPkValue());
            }

            DynamicObject payerBank = paymentBill.getDynamicObject("payerbank");

            if (payerBank != null) {
                payerBankIds.add(payerBank.getPkValue());
            }
        }
        KeyValueResult keyValueResult = new KeyValueResult();
        keyValueResult.setOrgIds(orgIds);
        keyValueResult.setPayCurrencyIds(payCurrencyIds);
        keyValueResult.setDpCurrencyIds(dpCurrencyIds);
        keyValueResult.setSettleTypeIds(settleTypeIds);
        keyValueResult.setPayerAcctBankIds(payerAcctBankIds);
        keyValueResult.setPaymentTypeIds(paymentTypeIds);
        keyValueResult.setPayerBankIds(payerBankIds);
        return keyValueResult;
    }

    /**
     * Runs one query per non-empty id set and returns the maps that fillProp reads. Each map
     * starts empty, so a kind with no ids yields empty lookups.
     */
    private static QueryValueResult queryValues(KeyValueResult keyValueResult) {
        Set<Long> orgIds = keyValueResult.getOrgIds();
        Set<Object> payCurrencyIds = keyValueResult.getPayCurrencyIds();
        Set<Object> dpCurrencyIds = keyValueResult.getDpCurrencyIds();
        Set<Object> settleTypeIds = keyValueResult.getSettleTypeIds();
        Set<Object> payerAcctBankIds = keyValueResult.getPayerAcctBankIds();
        Set<Object> paymentTypeIds = keyValueResult.getPaymentTypeIds();
        Set<Object> payerBankIds = keyValueResult.getPayerBankIds();

        // The org ids are copied into a list for the system-status call.
        List<Long> orgIdsList = new ArrayList<>(orgIds);

        //通过组织查询基准币
        Map<Long, DynamicObject> orgCurrency = new HashMap<>(16);
        Map<Object, DynamicObject> orgPayCurrency = new HashMap<>(16);
        Map<Object, DynamicObject> orgDpPayCurrency = new HashMap<>(16);
        Map<Object, DynamicObject> orgSettleType = new HashMap<>(16);
        Map<Object, DynamicObject> orgPayerAccBank = new HashMap<>(16);
        //按组织+币别获取默认银行账号
        Map<String, DynamicObject> accountCurrencyBanks = new HashMap<>(16);
        //按组织获取默认银行时的集合
        Map<Object, DynamicObject> acctBanks = new HashMap<>(16);
        Map<Object, DynamicObject> payerBanks = new HashMap<>(16);
        //从付款类型中获取默认资金流向项
        Map<Object, DynamicObject> orgPaymentType = new HashMap<>(16);

        // Org data is loaded only when some bill has an org. Only accounts of those companies that
        // are default-pay and in normal status are loaded as default payer accounts.
        if (!orgIds.isEmpty()) {
            orgCurrency = SystemStatusCtrolHelper.getDyObjFromSysStatusCtrolByOrgId(orgIdsList, "standardcurrency");
            QFilter filter = new QFilter("company", "in", orgIds);
            QFilter defaultPayFilter = new QFilter("isdefaultpay", "=", "1");
            QFilter statusFilter = new QFilter("acctstatus", "=", "normal");

            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber,company," +
                    "bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual,iselecpayment,currency,settlementtype.fbasedataid", new QFilter[]{filter, defaultPayFilter, statusFilter});
            for (DynamicObject accountBank : accountBanks) {
                DynamicObject company = accountBank.getDynamicObject("company");
                Object companyId = company.getPkValue();
                // One account is kept per company. When a company has several default accounts,
                // the last one loaded replaces the earlier ones.
                acctBanks.put(companyId, accountBank);

                // Each account is indexed once for every currency it supports, under a
                // company-currency key that fillProp rebuilds the same way. A later account with
                // the same company and currency replaces the earlier one.
                DynamicObjectCollection currencies = accountBank.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencies) {
                    Long currencyId = currency.getLong("fbasedataid_id");
                    String key = StringUtils.joinKeyString("-", companyId, currencyId);
                    accountCurrencyBanks.put(key, accountBank);
                }
            }
        }

        if (!payCurrencyIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", payCurrencyIds)};
            // loadFromCache returns the records keyed by primary key, which fillProp matches
            // against getPkValue.
            orgPayCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", filters);
        }

        if (!dpCurrencyIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", dpCurrencyIds)};
            orgDpPayCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency", filters);
        }

        if (!settleTypeIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", settleTypeIds)};
            orgSettleType = BusinessDataServiceHelper.loadFromCache("bd_settlementtype", filters);
        }

        if (!payerAcctBankIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", payerAcctBankIds)};
            // Loads the accounts already on bills, without the company and settlement-type fields
            // used for the org defaults above.
            orgPayerAccBank = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,bankaccountnumber,bank," +
                    "isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual,iselecpayment", filters);
        }

        if (!paymentTypeIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", paymentTypeIds)};
            orgPaymentType = BusinessDataServiceHelper.loadFromCache("cas_paymentbilltype", "id,fundflowitem", filters);
        }

        if (!payerBankIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", payerBankIds)};
            // Payer banks are loaded from bd_finorginfo with only their country, which is all
            // setPayCountryValue reads.
            payerBanks = BusinessDataServiceHelper.loadFromCache("bd_finorginfo", "id,country", filters);
        }


        QueryValueResult queryValueResult = new QueryValueResult();
        queryValueResult.setOrgCurrency(orgCurrency);
        queryValueResult.setOrgPayCurrency(orgPayCurrency);
        queryValueResult.setOrgPayCurrency(orgPayCurrency);
        queryValueResult.setOrgDpPayCurrency(orgDpPayCurrency);
        queryValueResult.setOrgSettleType(orgSettleType);
        queryValueResult.setOrgPayerAccBank(orgPayerAccBank);
        queryValueResult.setAccountCurrencyBanks(accountCurrencyBanks);
        queryValueResult.setAcctBanks(acctBanks);
        queryValueResult.setOrgPaymentType(orgPaymentType);
        queryValueResult.setPayerBanks(payerBanks);

        return queryValueResult;

    }

    /**
     * Holds the lookup maps from queryValues. Each field starts as an empty map.
     */
    static class QueryValueResult {
        Map<Long, DynamicObject> orgCurrency = new HashMap<>(16);
        Map<Object, DynamicObject> orgPayCurrency = new HashMap<>(16);
        Map<Object, DynamicObject> orgDpPayCurrency = new HashMap<>(16);
        Map<Object, DynamicObject> orgSettleType = new HashMap<>(16);
        Map<Object, DynamicObject> orgPayerAccBank = new HashMap<>(16);
        Map<String, DynamicObject> accountCurrencyBanks = new HashMap<>(16);
        Map<Object, DynamicObject> acctBanks = new HashMap<>(16);
        Map<Object, DynamicObject> orgPaymentType = new HashMap<>(16);
        Map<Object, DynamicObject> payerBanks = new HashMap<>(16);

        public QueryValueResult() {
        }

        public Map<Long, DynamicObject> getOrgCurrency() {
            return orgCurrency;
        }

        public void setOrgCurrency(Map<Long, DynamicObject> orgCurrency) {
            this.orgCurrency = orgCurrency;
        }

        public Map<Object, DynamicObject> getOrgPayCurrency() {
            return orgPayCurrency;
        }

        public void setOrgPayCurrency(Map<Object, DynamicObject> orgPayCurrency) {
            this.orgPayCurrency = orgPayCurrency;
        }

        public Map<Object, DynamicObject> getOrgDpPayCurrency() {
            return orgDpPayCurrency;
        }

        public void setOrgDpPayCurrency(Map<Object, DynamicObject> orgDpPayCurrency) {
            this.orgDpPayCurrency = orgDpPayCurrency;
        }

        public Map<Object, DynamicObject> getOrgSettleType() {
            return orgSettleType;
        }

        public void setOrgSettleType(Map<Object, DynamicObject> orgSettleType) {
            this.orgSettleType = orgSettleType;
        }

        public Map<Object, DynamicObject> getOrgPayerAccBank() {
            return orgPayerAccBank;
        }

        public void setOrgPayerAccBank(Map<Object, DynamicObject> orgPayerAccBank) {
            this.orgPayerAccBank = orgPayerAccBank;
        }

        public Map<String, DynamicObject> getAccountCurrencyBanks() {
            return accountCurrencyBanks;
        }

        public void setAccountCurrencyBanks(Map<String, DynamicObject> accountCurrencyBanks) {
            this.accountCurrencyBanks = accountCurrencyBanks;
        }

        public Map<Object, DynamicObject> getAcctBanks() {
            return acctBanks;
        }

        public void setAcctBanks(Map<Object, DynamicObject> acctBanks) {
            this.acctBanks = acctBanks;
        }

        public Map<Object, DynamicObject> getOrgPaymentType() {
            return orgPaymentType;
        }

        public void setOrgPaymentType(Map<Object, DynamicObject> orgPaymentType) {
            this.orgPaymentType = orgPaymentType;
        }

        public Map<Object, DynamicObject> getPayerBanks() {
            return payerBanks;
        }

        public void setPayerBanks(Map<Object, DynamicObject> payerBanks) {
            this.payerBanks = payerBanks;
        }
    }

    /**
     * Holds the id sets that getKeyValues builds and queryValues reads. Each set starts empty.
     */
    static class KeyValueResult {
        Set<Long> orgIds = new HashSet<>(16);
        Set<Object> payCurrencyIds = new HashSet<>(16);
        Set<Object> dpCurrencyIds = new HashSet<>(16);
        Set<Object> settleTypeIds = new HashSet<>(16);
        Set<Object> payerAcctBankIds = new HashSet<>(16);
        Set<Object> paymentTypeIds = new HashSet<>(16);
        Set<Object> payerBankIds = new HashSet<>(16);

        public KeyValueResult() {
        }

        public Set<Long> getOrgIds() {
            return orgIds;
        }

        public void setOrgIds(Set<Long> orgIds) {
            this.orgIds = orgIds;
        }

        public Set<Object> getPayCurrencyIds() {
            return payCurrencyIds;
        }

        public void setPayCurrencyIds(Set<Object> payCurrencyIds) {
            this.payCurrencyIds = payCurrencyIds;
        }

        public Set<Object> getDpCurrencyIds() {
            return dpCurrencyIds;
        }

        public void setDpCurrencyIds(Set<Object> dpCurrencyIds) {
            this.dpCurrencyIds = dpCurrencyIds;
        }

        public Set<Object> getSettleTypeIds() {
            return settleTypeIds;
        }

        public void setSettleTypeIds(Set<Object> settleTypeIds) {
            this.settleTypeIds = settleTypeIds;
        }

        public Set<Object> getPayerAcctBankIds() {
            return payerAcctBankIds;
        }

        public void setPayerAcctBankIds(Set<Object> payerAcctBankIds) {
            this.payerAcctBankIds = payerAcctBankIds;
        }

        public Set<Object> getPaymentTypeIds() {
            return paymentTypeIds;
        }

        public void setPaymentTypeIds(Set<Object> paymentTypeIds) {
            this.paymentTypeIds = paymentTypeIds;
        }

        public Set<Object> getPayerBankIds() {
            return payerBankIds;
        }

        public void setPayerBankIds(Set<Object> payerBankIds) {
            this.payerBankIds = payerBankIds;
        }
    }
}
