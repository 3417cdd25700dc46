/*
 * Fills in the derived fields of a payment bill held as a DynamicObject. The main path is
 * fillProp. It completes the payee bank details, reloads the currencies and the settlement type,
 * picks or checks the payer bank account, and sets the country, exchange-rate table, date and
 * rate. It then sets the payment channel and the diff-pay currency fields, computes amounts
 * through calculateAmt and calculateDpAmt, and applies the fund flow item. Most writes go through
 * setValueIfAbsent, so values already on the bill are kept. Order matters: setDiffPayInfo copies
 * the final exchange-rate fields, and calculateDpAmt reads the agreed rate and the header amounts
 * that the earlier steps leave behind.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class PaymentFillPropHelper {
    /**
     * Used only to record failures of the exchange-rate table lookup in setDefaultExratetable.
     */
    private static Log logger = LogFactory.getLog(PaymentFillPropHelper.class);

    @SdkDeprecated
    public static void fillProp(DynamicObject paymentBill, boolean isFromSche) {
        supplePayeeInfo(paymentBill);
        DynamicObject org = paymentBill.getDynamicObject("org");
        if (org == null) {
            return;
        }

        long orgId = org.getLong("id");
        // Base currency of the bill's org; when the lookup returns null, the existing basecurrency
        // is left as it is.
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        if (baseCurrency != null)
            paymentBill.set("basecurrency", baseCurrency);

        DynamicObject currency = paymentBill.getDynamicObject("currency");
        if (currency != null) {
            // The cached copy replaces the bill's reference only when the lookup returns
            // something, so an unknown id keeps the original object.
            currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), "bd_currency");
            if (CasHelper.isNotEmpty(currency)) {
                paymentBill.set("currency", currency);
            }
        }
        DynamicObject dpCurrency = paymentBill.getDynamicObject("dpcurrency");
        if (dpCurrency != null) {
            dpCurrency = BusinessDataServiceHelper.loadSingleFromCache(dpCurrency.getPkValue(), "bd_currency");
            if (CasHelper.isNotEmpty(dpCurrency)) {
                paymentBill.set("dpcurrency", dpCurrency);
            }
        }
        DynamicObject settletype = paymentBill.getDynamicObject("settletype");
        if (settletype != null) {
            settletype = BusinessDataServiceHelper.loadSingleFromCache(settletype.getPkValue(), "bd_settlementtype");
            if (CasHelper.isNotEmpty(settletype)) {
                paymentBill.set("settletype", settletype);
            }
        }
        DynamicObject payerAcctBank = paymentBill.getDynamicObject("payeracctbank");
        // A default payer account is searched for only when the bill has none and the settlement
        // type is missing or its settlementtype differs from SettleMentTypeEnum.MONEY.
        if (payerAcctBank == null) {
            if (settletype == null
                    || !SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                QFilter filter = new QFilter("company", "=", org.getPkValue());
                QFilter defaultPayFilter = new QFilter("isdefaultpay", "=", "1");
                QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                // The currency condition exists only when the bill has a currency, so accounts of
                // any currency can match otherwise.
                QFilter currFilter = null;
                if (CasHelper.isNotEmpty(currency)) {
                    currFilter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
                }
                DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
                        "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual,iselecpayment,settlementtype.fbasedataid",
                        new QFilter[]{filter, defaultPayFilter, statusFilter, currFilter});
                // Only the first returned account is considered. A virtual settlement type needs
                // an account that checkVirtualAcct accepts. A non-virtual settlement type needs an
                // account it rejects, and that account must also be in the settlement type per
                // AccountBankHelper.inSettleType. In any other case payerAcctBank stays null and
                // no account is set.
                if (accountBanks != null && accountBanks.length > 0) {
                    DynamicObject defaultAccount = accountBanks[0];
                    if (BaseDataHelper.isSettleTypeVirtual(settletype)
                            && VisibleVirtualAcctHelper.checkVirtualAcct(defaultAccount)) {
                        payerAcctBank = defaultAccount;
                    } else {
                        if (!BaseDataHelper.isSettleTypeVirtual(settletype)
                                && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultAccount)) {
                            if (AccountBankHelper.inSettleType(defaultAccount, settletype)) {
                                payerAcctBank = defaultAccount;
                            }
                        }
                    }
                }
            }
        } else {
            // An account already on the bill is reloaded with the fields needed below. It is
            // removed from the bill, together with payerbank, when the settlement type is virtual
            // but checkVirtualAcct rejects the account.
            payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(),
                    "bd_accountbanks",
                    "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual,iselecpayment");
            if (BaseDataHelper.isSettleTypeVirtual(settletype)
                    && !VisibleVirtualAcctHelper.checkVirtualAcct(payerAcctBank)) {
                payerAcctBank = null;
                paymentBill.set("payeracctbank", payerAcctBank);
                paymentBill.set("payerbank", payerAcctBank);
            }
        }
        if (payerAcctBank != null) {
            paymentBill.set("payeracctbank", payerAcctBank);
            if (isFromSche) {
                paymentBill.set("payerbank", payerAcctBank.getDynamicObject("bank"));
            } else {
                setValueIfAbsent(paymentBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
            }
            setValueIfAbsent(paymentBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
            // Runs after openorg is filled, because each entry row's settleorg defaults to the
            // bill's openorg.
            setSettleorg(paymentBill);
        }

        // Runs after payerbank may have been set above, so the country can come from the newly
        // chosen bank.
        setPayCountryValue(paymentBill);
        if (CasHelper.isEmpty(paymentBill.getDynamicObject("exratetable"))) {
            setDefaultExratetable(paymentBill, orgId);
        }
        setValueIfAbsent(paymentBill, "exratedate", DateUtils.getCurrentDate());
        BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
        // A rate of exactly one counts as unset and is recomputed. If currency and base currency
        // share an id, or no rate table is known, the rate stays 1. For example, a bill in one
        // currency with a different base currency and a table present gets the table's rate for
        // exratedate, or 1 when the result map has no exchangeRate entry.
        if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
            exchangeRate = BigDecimal.ONE;
            if (currency != null && baseCurrency != null) {
                long srcCurrencyId = currency.getLong("id");
                long destCurrencyId = baseCurrency.getLong("id");
                boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                if (isCurrencyDifferent) {
                    Date exrateDate = paymentBill.getDate("exratedate");
                    DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
                    if (CasHelper.isNotEmpty(exrateTable)) {
                        Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTable.getLong("id"), exrateDate);
                        exchangeRate = (BigDecimal) exchangeRateByRules.getOrDefault("exchangeRate", BigDecimal.ONE);
                    }
                }
            }
            if (CasHelper.isNotEmpty(exchangeRate)) {
                paymentBill.set("exchangerate", exchangeRate);
            }
        }

        // The channel is derived only when none is set, and a null payer account is allowed here.
        if (CasHelper.isEmpty(paymentBill.getString("paymentchannel"))) {
            setPaymentChannelValue(paymentBill, payerAcctBank);
        }

        // Must follow the exchange-rate steps, because setDiffPayInfo copies exratetable,
        // exratedate and exchangerate into the dp fields.
        setDiffPayInfo(paymentBill, orgId);

        // With isSave true, only empty local amounts are computed, while unsettled and unlock
        // amounts are reset to the payable amount.
        calculateAmt(paymentBill, true);
        DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
        // The payment type's fundflowitem becomes the default for entry rows that have none.
        if (paymentType != null) {
            paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(),
                    "cas_paymentbilltype",
                    "id,fundflowitem");
            fillFundflowItem(paymentBill, paymentType.getDynamicObject("fundflowitem"));
        }
    }

    /**
     * Always overwrites paymentchannel. The channel is BEI when the account has
     * issetbankinterface, ONLINEBANK when it has isopenbank, and COUNTER otherwise or when there
     * is no account.
     */
    public static void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
        String defChannel = "";
        if (payerAcctBank == null) {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        } else {
            if (payerAcctBank.getBoolean("issetbankinterface")) {
                defChannel = PaymentChannelEnum.BEI.getValue();
            } else {
                if (payerAcctBank.getBoolean("isopenbank")) {
                    defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
                } else {
                    defChannel = PaymentChannelEnum.COUNTER.getValue();
                }
            }
        }
        targetBill.set("paymentchannel", defChannel);
    }

    /**
     * Always sets exratetable, even to null: when the lookup throws, the exception is logged and
     * the field is cleared instead of failing the fill.
     */
    public static void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
        DynamicObject exchangeRateTable = null;
        try {
            exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }
        targetBill.set("exratetable", exchangeRateTable);
    }

    /**
     * The dp table and date always mirror the main ones. Without isdiffcur or a dpcurrency, the dp
     * side copies currency and exchange rate and the agreed rate is 1. Otherwise dpexchangerate
     * converts dpcurrency to base currency, and agreedrate converts the bill currency to
     * dpcurrency.
     */
    public static void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
        targetBill.set("dpexratetable", targetBill.get("exratetable"));
        targetBill.set("dpexratedate", targetBill.get("exratedate"));
        DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
        if (!targetBill.getBoolean("isdiffcur") || !CasHelper.isNotEmpty(dpCurrency)) {
            targetBill.set("dpcurrency", targetBill.get("currency"));
            targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
            targetBill.set("agreedrate", BigDecimal.ONE);
            return;
        }
        BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
        // As with the main rate, a value of one counts as unset. The rate comes from the dp table
        // for dpexratedate; with the same currencies, no base currency or no table, it stays 1.
        if (CasHelper.isEmpty(dpExchangeRate) || dpExchangeRate.compareTo(BigDecimal.ONE) == 0) {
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
                        dpExchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                    }
                }
            }
            if (CasHelper.isNotEmpty(dpExchangeRate)) {
                targetBill.set("dpexchangerate", dpExchangeRate);
            }
        }
        BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
        // An agreed rate from the bill currency to dpcurrency, read from the main table on
        // exratedate. For example, with currency and dpcurrency of the same id, the rate stays 1.
        if (CasHelper.isEmpty(agreedRate) || agreedRate.compareTo(BigDecimal.ONE) == 0) {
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
    }

    /**
     * Same as calculateAmt(targetBill, true, false).
     */
    public static void calculateAmt(DynamicObject targetBill) {
        calculateAmt(targetBill, true);
    }

    public static void calculateAmt(DynamicObject targetBill, boolean isSave) {
        calculateAmt(targetBill, isSave, false);
    }

    /**
     * When isSave is false or isFromSche is true, every row and header local amount is recomputed.
     * When isSave is true and isFromSche is false, only empty local amounts are filled.
     */
    public static void calculateAmt(DynamicObject targetBill, boolean isSave, boolean isFromSche) {
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        String quotation = targetBill.getString("payquotation");
        // A missing payquotation is derived by quoteType and stored on the bill, so later calls
        // reuse it.
        if (null == quotation) {
            quotation = quoteType(targetBill);
            targetBill.set("payquotation", quotation);
        }
        // Amounts are rounded to the base currency's amtprecision, or to 10 places when there is
        // no base currency.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        int lastRowForReCalculateIndex = -1;
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject rowInfo = entry.get(i);
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            BigDecimal payableLocamt = rowInfo.getBigDecimal("e_payablelocamt");
            // Payable local amount is computed when the payable amount exists and its local amount
            // is empty, or whenever a forced recompute applies.
            if ((payAmount != null && CasHelper.isEmpty(payableLocamt)) ||
                    !isSave ||
                    isFromSche) {
                BigDecimal payablelocamt = QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round);
                rowInfo.set("e_payablelocamt", payablelocamt);
            }

            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            BigDecimal discountAmtLocam = rowInfo.getBigDecimal("e_discountlocamt");
            if ((discountAmt != null && CasHelper.isEmpty(discountAmtLocam)) ||
                    !isSave ||
                    isFromSche) {
                BigDecimal discountlocamt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round);
                rowInfo.set("e_discountlocamt", discountlocamt);
            }

            BigDecimal localAmt = rowInfo.getBigDecimal("e_localamt");
            // Rows lacking either amount add nothing to the total. For example, payable 100 with
            // discount 5 gives e_actamt 95, and 95 is added to actpayamt.
            if (payAmount != null && discountAmt != null) {
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);

                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                rowInfo.set("e_actamt", actAmt);
                if (CasHelper.isEmpty(localAmt) || !isSave || isFromSche) {
                    rowInfo.set("e_localamt", actLocalAmt);
                    // Records the last row whose local amount was rewritten; that row later
                    // absorbs the rounding difference.
                    lastRowForReCalculateIndex = i;
                }
            }
            // On save the unsettled and unlock amounts restart at the full payable amount. The
            // unsettled local amount is then always recomputed from whatever unsettled amount the
            // row holds.
            if (isSave) {
                rowInfo.set("e_unsettledamt", payAmount);
                rowInfo.set("e_unlockamt", payAmount);
            }
            BigDecimal unsettledamt = rowInfo.getBigDecimal("e_unsettledamt");
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(unsettledamt, exchangeRate, quotation, round);
            rowInfo.set("e_unsettledlocalamt", unsettledlocalamt);
        }
        targetBill.set("actpayamt", sumAmt);
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        // The header local amount is converted from the summed actual amount, not summed from the
        // row local amounts, so the two can differ by rounding.
        if (CasHelper.isEmpty(localAmt) || !isSave || isFromSche) {
            targetBill.set("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
        }
        // Put the rounding difference on the last recalculated row so the rows add up to the header local amount
        if (entry.size() > 1 && lastRowForReCalculateIndex != -1) {
            // For example, if localamt is 100.00 and the other rows hold 33.33 each, the last
            // recalculated row becomes 33.34. If the header was kept rather than recomputed, the
            // existing header value is the target.
            int finalLastRowForReCalculateIndex = lastRowForReCalculateIndex;
            BigDecimal sumNotLastRow = entry.stream()
                    .filter(dynamicObject -> entry.indexOf(dynamicObject) != finalLastRowForReCalculateIndex)
                    .map(dynamicObject -> dynamicObject.getBigDecimal("e_localamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            entry.get(lastRowForReCalculateIndex).set("e_localamt", targetBill.getBigDecimal("localamt").subtract(sumNotLastRow));
        }
        // Runs last, because it reads the localamt and actpayamt set above.
        calculateDpAmt(targetBill, isSave, isFromSche);
    }

    /**
     * The dp amount is derived only when saving and it is empty, or when isFromSche is true.
     * actpayamt is rounded to the bill currency precision and then converted by agreedrate with
     * agreedquotation, at dpcurrency precision or 10 places. A zero agreed rate returns early,
     * leaving dplocalamt and lossamt untouched.
     */
    private static void calculateDpAmt(DynamicObject targetBill, boolean isSave, boolean isFromSche) {
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        String dppayquotation = targetBill.getString("dppayquotation");
        // Unlike payquotation in calculateAmt, a derived dppayquotation is used here but not
        // stored on the bill.
        if (null == dppayquotation) {
            dppayquotation = quoteType(targetBill);
        }
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        BigDecimal dpAmt = targetBill.getBigDecimal("dpamt");
        if (isSave && (CasHelper.isEmpty(dpAmt) || isFromSche)) {
            DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
            String agreedquotation = targetBill.getString("agreedquotation");
            int dppayround = 10;
            if (dpcurrency != null) {
                dppayround = dpcurrency.getInt("amtprecision");
            }
            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
                return;
            }
            BigDecimal actPayAmt = targetBill.getBigDecimal("actpayamt");
            if (currency != null) {
                // ROUND_HALF_UP at precision 2 turns 10.005 into 10.01.
                actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
            }
            dpAmt = QuotationHelper.calAmtByRate(actPayAmt, agreedRate, agreedquotation, dppayround);
            targetBill.set("dpamt", dpAmt);
        } else {
            dpAmt = targetBill.getBigDecimal("dpamt");
        }
        BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
        BigDecimal dplocalAmt = targetBill.getBigDecimal("dplocalamt");
        // dplocalamt is filled only when empty, even during a forced recompute.
        if (CasHelper.isEmpty(dplocalAmt)) {
            dplocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
            targetBill.set("dplocalamt", dplocalAmt);
        }

        BigDecimal oldLossAmt = targetBill.getBigDecimal("lossamt");
        // The loss is local amount minus dp local amount; for example, 700.00 and 695.50 give
        // 4.50.
        if (CasHelper.isEmpty(oldLossAmt) || isFromSche) {
            targetBill.set("lossamt", localAmt.subtract(dplocalAmt));
        }
    }

    /**
     * Returns "1" only when the bill has currency, base currency, rate table and rate date, and
     * the rate rule reports quoteType as true; in every other case it returns "0".
     */
    private static String quoteType(DynamicObject targetBill) {
        DynamicObject currency = targetBill.getDynamicObject("currency");
        DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject exRateTable = targetBill.getDynamicObject("exratetable");
        Date exRateDate = (Date) targetBill.get("exratedate");
        String quoteType = "0";
        if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            if (exchangeRateByRules.get("quoteType") != null && (Boolean) exchangeRateByRules.get("quoteType")) {
                quoteType = "1";
            }
        }
        return quoteType;
    }

    /**
     * The payer bank is loaded as bd_finorginfo for its country, and paycountry is filled only
     * when empty.
     */
    public static void setPayCountryValue(DynamicObject targetBill) {
        DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
            payerBank = BusinessDataServiceHelper.loadSingle(payerBank.getPkValue(), "bd_finorginfo", "id,"
                    + "country");
            if (CasHelper.isNotEmpty(payerBank)) {
                targetBill.set("paycountry", payerBank.getDynamicObject("country"));
            }
        }
    }

    /**
     * Payee details come from CasPayeeOrPayerHelper, keyed by payee, payee type and the bill's
     * entity name; an empty result changes nothing. Every field is filled only when empty, and a
     * payeebank already on the bill takes priority over the looked-up one.
     */
    public static void supplePayeeInfo(DynamicObject targetBill) {
        Object payee = targetBill.get("payee");
        Object payeeType = targetBill.get("payeetype");
        String billName = targetBill.getDataEntityType().getName();
        Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payee, payeeType, billName);
        if (resultMap.size() > 0) {
            Object bankaccount = resultMap.get("payeebanknum");
            Object accountname = resultMap.get("accountname");
            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");
            setValueIfAbsent(targetBill, "payeebanknum", bankaccount);
            setValueIfAbsent(targetBill, "recaccbankname", accountname);
            setValueIfAbsent(targetBill, "recemail", resultMap.get("payeeemail"));
            setValueIfAbsent(targetBill, "recaddress", resultMap.get("payeeaddress"));

            if (targetBill.get("payeebank") != null) {
                payeebank = targetBill.getDynamicObject("payeebank");
            }
            if (payeebank != null) {
                setValueIfAbsent(targetBill, "payeebank", payeebank);
                if (EmptyUtil.isEmpty(targetBill.get("payeebankname"))) {
                    // Uses the bank name for the current locale.
                    targetBill.set("payeebankname", payeebank.getLocaleString("name").getLocaleValue());
                }

                // Reloads the bank as bd_bebank for its codes, address and location, which then
                // fill the matching receiver fields.
                payeebank = BusinessDataServiceHelper.loadSingleFromCache(payeebank.getPkValue(), "bd_bebank",
                        "union_number,swift_code,routingnum,other_code,address_eng,country,provincetxt,citytxt");
                if (CasHelper.isNotEmpty(payeebank)) {
                    if (targetBill.get("recbanknumber") == null)
                        targetBill.set("recbanknumber", payeebank.getString("union_number"));
                    setValueIfAbsent(targetBill, "recswiftcode", payeebank.getString("swift_code"));
                    setValueIfAbsent(targetBill, "recroutingnum", payeebank.getString("routingnum"));
                    setValueIfAbsent(targetBill, "recothercode", payeebank.getString("other_code"));
                    setValueIfAbsent(targetBill, "recbankaddress", payeebank.getString("address_eng"));
                    setValueIfAbsent(targetBill, "reccountry", payeebank.getDynamicObject("country"));
                    setValueIfAbsent(targetBill, "recprovince", payeebank.getString("provincetxt"));
                    setValueIfAbsent(targetBill, "reccity", payeebank.getString("citytxt"));
                }
            }
        }
    }

    /**
     * Gives each entry row the bill's openorg as settleorg when the row has none.
     */
    public static void setSettleorg(DynamicObject targetBill) {
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = targetBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            setValueIfAbsent(rowInfo, "settleorg", openorg);
        }
    }

    /**
     * Emptiness is judged by CasHelper.isEmpty, and value may be null.
     */
    public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    /**
     * Fills payeeacctbank from the payee's bank account number. The payee's company is found
     * first: the internal_company of a supplier or customer, or the payee itself for a company
     * payee; any other type, or no internal company, stops here. Then the first non-closed account
     * with that number is used.
     */
    public static void fillPayeeAcctInfo(DynamicObject payBill) {
        long payee = payBill.getLong("payee");
        if (payee == 0) {
            return;
        }
        String payeeacctbank = payBill.getString("payeeacctbank");
        String payeebanknum = payBill.getString("payeebanknum");
        // Because && binds tighter than ||, this returns when an account other than "0" is already
        // set or when there is no bank number to match.
        if (CasHelper.isNotEmpty(payeeacctbank) && !"0".equals(payeeacctbank) || CasHelper.isEmpty(payeebanknum)) {
            return;
        }
        String payeetype = payBill.getString("payeetype");
        Object companyId = null;
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
            DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache(payee, AsstActTypeEnum.SUPPLIER.getValue());
            DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
            if (CasHelper.isEmpty(internal_company)) {
                return;
            }
            companyId = internal_company.getPkValue();
        } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
            DynamicObject customerDO = BusinessDataServiceHelper.loadSingleFromCache(payee, AsstActTypeEnum.CUSTOMER.getValue());
            DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
            if (CasHelper.isEmpty(internal_company)) {
                return;
            }
            companyId = internal_company.getPkValue();
        } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
            companyId = payee;
        } else {
            return;
        }

        QFilter[] qFilters = new QFilter[]{
                new QFilter("bankaccountnumber", "=", payeebanknum),
                new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED)
        };
        DynamicObject payeeAccount = QueryServiceHelper.queryOne("bd_accountbanks", "id,company,bank", qFilters);
        if (EmptyUtil.isNoEmpty(payeeAccount)) {
            // The account is used directly when it belongs to the payee's company; otherwise it is
            // used only if it is registered for use by that company.
            if (EmptyUtil.isNoEmpty(payeeAccount.getLong("company")) && companyId.equals(payeeAccount.getLong("company"))) {
                payBill.set("payeeacctbank", payeeAccount.getLong("id"));
            } else {
                setPayeeAcctBank(payBill, companyId, payeeAccount.getLong("id"));
            }
        }
    }

    /**
     * Skips cross-pay bills and bills where either province or city is already set. Both fields
     * are copied from the payee bank's bd_bebank record, with one query per bill.
     */
    public static void setDefaultProvinceAndCity(DynamicObject[] payBills) {
        for (DynamicObject payBill : payBills) {
            if (payBill.getBoolean("iscrosspay")) {
                continue;
            }
            if (StringUtils.isNotEmpty(payBill.getString("recprovince")) ||
                    StringUtils.isNotEmpty(payBill.getString("reccity"))) {
                continue;
            }
            DynamicObject payeeBank = payBill.getDynamicObject("payeebank");
            if (payeeBank != null) {
                QFilter filter = new QFilter("id", "=", payeeBank.getLong("id"));
                DynamicObject bank = QueryServiceHelper.queryOne("bd_bebank", "id,provincetxt,citytxt", filter.toArray());
                if (bank != null) {
                    payBill.set("recprovince", bank.get("provincetxt"));
                    payBill.set("reccity", bank.get("citytxt"));
                }
            }
        }
    }

    /**
     * Applies the default fund flow item only to rows without one; a null item or empty entry
     * changes nothing.
     */
    private static void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
        if (defaultFundsItem == null) {
            return;
        }
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        if (entry != null && entry.size() > 0) {
            for (DynamicObject row : entry) {
                setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
            }
            return;
        }
    }

    /**
     * Looks in the account usage registration table for the account assigned to useOrgId. The
     * first row with a non-empty fdataid sets payeeacctbank; with no row the bill is left
     * unchanged.
     */
    private static void setPayeeAcctBank(DynamicObject payBill, Object useOrgId, long accountBankId) {
        String selectSql = "select fdataid from t_bd_accountbanksUseReg where fuseorgid = ? and fdataid = ?";
        Object[] params = new Object[]{useOrgId, accountBankId};
        DataSet accountBankAssigns = DB.queryDataSet("PaymentFillPropHelper-setPayeeAcctBank", new DBRoute("sys"), selectSql, params);
        try {
            Iterator<Row> iterator = accountBankAssigns.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                if (EmptyUtil.isNoEmpty(next) && EmptyUtil.isNoEmpty(next.getLong("fdataid"))) {
                    payBill.set("payeeacctbank", next.getLong("fdataid"));
                    break;
                }
            }
        } finally {
            // Closed in finally so the data set is released even if reading a row or setting the
            // field throws.
            accountBankAssigns.close();
        }
    }
}
