package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    private void setLCopenBtnShow(DynamicObject newValue) {
        // A null settlement type hides the letter of credit opening button.
        boolean lcOpenSettleType= newValue!=null&& SettleMentTypeEnum.CREDITOPEN.getValue().equals(newValue.getString("settlementtype"));
        this.getView().setVisible(lcOpenSettleType, "lcopen");
    }

    /**
     * Remembers a cleared letter of credit number in the page cache when it belongs to an existing letter of credit.
     */
    private void settletNumberChg(Object oldValue, Object newValue) {
        DynamicObject value=(DynamicObject)this.getModel().getValue("settletype");
        // The number is remembered only when it goes from non-blank to blank under
        // letter-of-credit-opening settlement, and only if a letter of credit with that bill
        // number exists.
        if(PayBillHepler.isLCSettlement(value,SettleMentTypeEnum.CREDITOPEN)&& kd.bos.dataentity.utils.StringUtils.isNotBlank(oldValue)&& kd.bos.dataentity.utils.StringUtils.isBlank(newValue)) {
            String oldSettletNumber = (String) oldValue;
            DynamicObject letterCredit = QueryServiceHelper.queryOne("lc_lettercredit", "id", new QFilter[]{new QFilter("billno", "=", oldSettletNumber)});
            if (letterCredit != null) {
                this.getPageCache().put("srcLcNoHaveValueClear", oldSettletNumber);
            }
        }
    }

    private void paymentTypeChanged(DynamicObject paymentType) {
        String entrance = (String) this.getModel().getValue("entrance");
        // The bill type only follows the payment type when the bill was entered through the OTR
        // entrance.
        if (paymentType != null && PaymentTypeEnum.OTR.name().equals(entrance)) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            Long billTypeID = getPk("billtype");
            boolean isChange = false;
            if (isAp) {
                if (!BillTypeConstants.PAYBILL_EXP.equals(billTypeID)) {
                }
            } else {
                if (!BillTypeConstants.PAYBILL_OTR.equals(billTypeID)) {
                    this.setValue("billtype", BusinessDataServiceHelper.loadSingleFromCache(BillTypeConstants.PAYBILL_OTR, "bos_billtype"));
                    isChange = true;
                }
            }
            if (isChange) {
                // The chosen payment type is written back inside an init block after the bill type
                // switch, so the view has to be refreshed explicitly.
                this.getModel().beginInit();
                this.setValue("paymenttype", paymentType);
                this.getModel().endInit();
                this.batchUpdateView("paymenttype");
                // When the bill type switches, the payee bank display labels are blanked.
                Label payeebank = (Label) this.getControl("payeebanknumv");
                payeebank.setText("");
                Label recaccbank = (Label) this.getControl("recaccbanknamev");
                recaccbank.setText("");
                Label payeebankname = (Label) this.getControl("payeebanknamev");
                payeebankname.setText("");
                Label recbanknumber = (Label) this.getControl("recbanknumberv");
                recbanknumber.setText("");
            }
        }
        boolean multipaymenttype = this.getModel().getDataEntity().getBoolean("multipaymenttype");
        if (paymentType != null) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            // With a single payment type, the settlement org is shown only for part payments. With
            // multiple payment types it is always shown.
            if (!multipaymenttype) {
                this.getView().setVisible(isAp, "settleorg");
            } else {
                this.getView().setVisible(true, "settleorg");
            }
            settleOrg(false);
            fillFundflowItem(true);
        }
        // With a single payment type every entry row takes the header's payment type
        if (!multipaymenttype) {
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_paymenttype", paymentType, i);
            }
        }
    }

    private void settleTypeChanged(Object newValue) {
        ctrBeInfoVisibility();
        DynamicObject settleType = (DynamicObject) newValue;
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            this.setValue("payeracctbank", null);
            this.setValue("payerbank", null);
            // An existing cash account is kept, and the org's default payer cash account is used
            // only when none is set.
            DynamicObject accountCash = this.getDynamicObject("payeracctcash");
            if (accountCash == null) {
                this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payer"));
            }
            // Cash settlement cannot pay in a different currency, so the flag is reset and hidden.
            this.setValue("isdiffcur", "0");
            getView().setVisible(false, "isdiffcur");
        } else {
            this.setValue("payeracctcash", null);
            getView().setVisible(true, "isdiffcur");
        }
        String matchFlag = (String) this.getModel().getValue("matchflag");
        // A flag that already shows a match is never overwritten by a settlement type change.
        if (!HAD_MATCH_FLAGS.contains(matchFlag)) {
            if (BaseDataHelper.isSettleTypeMatch(settleType)) {
                this.setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            } else {
                this.setValue("matchflag", AutoMatchFlagEnum.NONE.getValue());
            }
        }
        if(PayBillHepler.isLCSettlement(settleType,SettleMentTypeEnum.CREDITOPEN)) {
            this.setValue("iswaitsche", Boolean.valueOf(false));
        }
        setPayerInfo4Lb();

        DynamicObject payerAcctBank = this.getDynamicObject("payeracctbank");
        setPaymentChannelValue(payerAcctBank, true);
        changePayeeValue();
    }


    private void ctrBeInfoVisibility() {
        boolean isBePay = isBePay();
        // Draft settlement types show the draft bill field in place of the settlement number.
        getView().setVisible(!isDraft(), "settletnumber");
        getView().setVisible(isDraft(), "draftbill");
        getView().setVisible(isBePay, "usage");
    }

    /**
     * Whether the current settlement type is settled with a draft bill (bank, business, check or promissory).
     */
    private boolean isDraft() {
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        if (settleType != null) {
            String settlementType = settleType.getString("settlementtype");
            return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) ||
                    Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) ||
                    Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue()) ||
                    Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue());
        } else {
            return false;
        }
    }

    private void exratedateChanged(Object newValue) {
        // A cleared date is ignored, so both exchange rate dates always keep the same value.
        if (newValue == null) {
            return;
        }
        this.setValue("exratedate", newValue);
        this.setValue("dpexratedate", newValue);
    }

    private void currencyF7Changed(boolean reBalance) {
        if (reBalance) {
            showBalance();
            showRBalance();
        }
        setExchangerateEditable();
    }


    private void entries_payableAmtChanged(BigDecimal payableAmt, Object oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamt", iRow);
        discountAmt = discountAmt != null ? discountAmt : BigDecimal.ZERO;
        // Only magnitudes are compared, so a payable of -100 allows a discount of 30 or -30 but
        // not 120. A rejected edit restores the old value and skips the recalculation.
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u73b0\u91d1\u6298\u6263\u7edd\u5bf9\u503c\u4e0d\u5f97\u8d85\u8fc7\u5e94\u4ed8\u91d1\u989d\u7edd\u5bf9\u503c\u3002", "PaymentBillEdit_2", "fi-cas-formplugin")));
            this.setValue("e_payableamt", oldValue, iRow);
            return;
        }
        calculateAmt();
    }

    private void entries_discountAmtChanged(BigDecimal discountAmt, Object oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal payableAmt = (BigDecimal) model.getValue("e_payableamt", iRow);
        // A missing payable counts as zero, so any non-zero discount is rejected.
        payableAmt = payableAmt != null ? payableAmt : BigDecimal.ZERO;
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u73b0\u91d1\u6298\u6263\u7edd\u5bf9\u503c\u4e0d\u5f97\u8d85\u8fc7\u5e94\u4ed8\u91d1\u989d\u7edd\u5bf9\u503c\u3002", "PaymentBillEdit_2", "fi-cas-formplugin")));
            this.setValue("e_discountamt", oldValue, iRow);
            return;
        }
        calculateAmt();
    }


    private void calculateAmt() {
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        String quotation = getString("payquotation");
        // Without a base currency, amounts are converted to 10 decimal places.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            if (payAmount != null) {
                this.setValue("e_payablelocamt", QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            // Actual amount of the row is the payable amount less the discount
            if (payAmount != null && discountAmt != null) {
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);
                BigDecimal actLocalAmt = BigDecimal.ZERO;
                actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_actamt", actAmt, i);
                this.setValue("e_localamt", actLocalAmt, i);
            }

            // Unsettled is the payable less the settled amount, and unlocked is the payable less
            // the locked amount. Both are recomputed on every recalculation.
            if( payAmount != null){
                this.setValue("e_unsettledamt",payAmount.subtract(rowInfo.getBigDecimal("e_settledamt")),i);
                this.setValue("e_unsettledlocalamt",QuotationHelper.callToCurrency(payAmount.subtract(rowInfo.getBigDecimal("e_settledamt")), exchangeRate, quotation, round),i);
                this.setValue("e_unlockamt",payAmount.subtract(rowInfo.getBigDecimal("e_lockAmt")),i);
            }
        }

        this.setValue("actpayamt", sumAmt);
        // The header local amount is converted from the summed actual amount, not added up from
        // the rows' local amounts.
        sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);

        // The last row takes the rounding difference so the rows' local amounts add up to the total
        if (count > 1) {
            // The first count-1 rows are summed as already rounded, so the last row gets the
            // remainder. For example, if the rows convert to 0.33, 0.33 and 0.33 but the total
            // converts to 1.00, the last row becomes 1.00 - 0.66 = 0.34.
            BigDecimal sumTopCountDiff2 = (BigDecimal) this.getModel().
                    getEntryEntity("entry").stream().limit(count - 1).map(e -> e.getBigDecimal("e_localamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.setValue("e_localamt", sumLocalAmt.subtract(sumTopCountDiff2), count - 1);
        }
        calculateDpAmt();
    }

    private void calculateDpAmt() {
        DynamicObject dpcurrency = getDynamicObject("dpcurrency");
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        DynamicObject currency = getDynamicObject("currency");

        String dppayquotation = getString("dppayquotation");
        String agreedquotation = getString("agreedquotation");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        // The draft currency's precision rounds the draft amount, while the base currency's
        // precision rounds its local amount.
        int dppayround = 10;
        if (dpcurrency != null) {
            dppayround = dpcurrency.getInt("amtprecision");
        }
        BigDecimal actPayAmt = getBigDecimal("actpayamt");
        if(currency != null){
            // Rounding mode 4 is half-up, so with a currency precision of 2 an amount of 10.005
            // becomes 10.01 before conversion.
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), 4);
        }
        BigDecimal localAmt = getBigDecimal("localamt");

        BigDecimal agreedRate = getBigDecimal("agreedrate");
        // Nothing to convert without an agreed rate
        if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
            return;
        }
        BigDecimal dpAmt = BigDecimal.ZERO;
        dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);

        BigDecimal dpExchangeRate = getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt = BigDecimal.ZERO;
        dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
        // These writes are made inside beginInit/endInit so they are treated as initialisation,
        // and batchUpdateView then shows them on the form.
        this.getModel().beginInit();
        this.setValue("dpamt", dpAmt);
        this.setValue("dplocalamt", dpLocalAmt);
        // The loss is the gap between the two local amounts. For example, localamt 700.00 and
        // dplocalamt 695.50 give a lossamt of 4.50.
        this.setValue("lossamt", localAmt.subtract(dpLocalAmt));
        this.getModel().endInit();
        this.batchUpdateView("dpamt", "dplocalamt", "lossamt");
    }

    private void payeeTypeChanged(String payeeType, boolean isChanged) {

        // Payee fields are cleared only on a real change, and the add-payee panel then replaces
        // the payee info panel.
        if (isChanged) {
            getView().setVisible(true, "flex_addpayee");
            getView().setVisible(false, "flex_payeeinfo");
            clearPayeeValue();
        }
    }

    private void clearPayeeValue() {
        Object value = null;
        this.setValue("payeeformid", value);
        this.setValue("payee", value);
        this.setValue("payeename", value);
        this.setValue("payeeaccformid", value);
        this.setValue("payeeacctbank", value);
        this.setValue("payeebanknum", value);

        this.setValue("payeebank", value);
        this.setValue("payeebankname", value);
        this.setValue("recaccbankname", value);
        this.setValue("recbanknumber", value);
        this.setValue("payeenumber", null);
        this.setValue("supplierBankId", null);
        this.setValue("recaddress", null);
    }

    private void payerAcctBankF7Changed(Object newValue) {
        DynamicObject payerAcctBank = (DynamicObject) newValue;
        ctrBeInfoVisibility();
        showBalance();
        // The fee account follows the payer account unless the payee bears the fee.
        if (!FeePayerEnum.REC.getValue().equals(getString("feepayer"))) {
            this.setValue("feeactbank", payerAcctBank);
        }

        if (payerAcctBank == null) {
            this.setValue("payerbank", null);
            setPaymentChannelValue(null, true);
            setCurrencyEditable();
        } else {
            this.setValue("payerbank", payerAcctBank.getDynamicObject("bank"));
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            DynamicObject payCurrency = null;
            if (isDiffCur) {
                payCurrency = this.getDynamicObject("dpcurrency");
            } else {
                payCurrency = this.getDynamicObject("currency");
            }
            // Fall back to the account's default currency when it does not hold the payment currency
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payerAcctBank.getPkValue(), payCurrency);
            if (!containCurrency) {
                Long defaultCurrencyId = (Long) payerAcctBank.get("defaultcurrency.id");
                if (isDiffCur) {
                    this.setValue("dpcurrency", defaultCurrencyId);
                } else {
                    // A bill created from an upstream bill keeps a currency it already has.
                    if (isBotpCreate()) {
                        this.setValueIfAbsent("currency", defaultCurrencyId);
                    } else {
                        this.setValue("currency", defaultCurrencyId);
                    }

                }
            }
            setCurrencyEditable();
            DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");
            // The open org is filled only when it is empty.
            if (openOrg == null) {
                setOpenOrg();
            }
            setPaymentChannelValue(payerAcctBank, true);
            setSettleTypeValue(payerAcctBank);
            settleOrg(true);
        }
    }


}
