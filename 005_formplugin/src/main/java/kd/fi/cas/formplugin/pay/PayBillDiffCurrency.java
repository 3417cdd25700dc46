/*
 * Form plugin for a payment bill whose receiving side (currency, exchangerate, actpayamt,
 * localamt) can differ in currency from its paying side (dpcurrency, dpexchangerate, dpamt,
 * dplocalamt), switched by the isdiffcur flag. On load it sets a default exchange rate table,
 * field captions, visibility and which currency fields may be edited. propertyChanged routes each
 * edited field to a handler, and every handler reads and writes the same form model.
 * calculateDpAmt turns actpayamt into dpamt through agreedrate, then into dplocalamt through
 * dpexchangerate, with lossamt = localamt - dplocalamt. dpAmtChanged works the other way and
 * derives agreedrate from a typed dpamt.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 异币种付款申请界面插件
 */
public class PayBillDiffCurrency extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only attaches a listener; the currency filter is built each time the lookup opens, so it
        // reflects the account and flag values at that moment.
        fillDpCurrency();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 取到默认汇率类型，并设置到单据上
        Long orgId = getPk("org");
        // Runs only for new bills; loaded bills keep their stored dpexratetable.
        setDefaultRecExratetable(orgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化标签
        initFieldCaption();
        // Both checks read the currencies already bound, so they must run after
        // super.afterBindData.
        setRecExchangerateEditable();
        setExratetableVisibility();
        // 按结算账户设置收付款币种是否可编辑
        Boolean isDiffCur = (Boolean) getValue("isdiffcur");
        setCurrencyEditable(isDiffCur);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is used.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        // This compares references, so it stops only when both values are null or the very same
        // object; equal values held in distinct objects still reach the switch.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "dpexratetable":
            case "dpexratedate":
                setRecExchangerateEditable();
                break;
            case "dpcurrency":
                setRecExchangerateEditable();
                setExratetableVisibility();
                // 手续费承担方，币种联动
                setFeeCurrency();
                break;
            case "dpexchangerate":
            case "agreedrate":// 协议汇率联动
            case "agreedquotation":// 协议汇率换算方式联动
            case "dppayquotation":// 付款汇率换算方式
                calculateDpAmt();
                break;
            case "isdiffcur":
                diffCurChanged(newValue);
                break;
            case "feepayer":
                feePayerChanged(newValue);
                break;
            case "currency":
            case "exratedate":
            case "exratetable":
                break;
            // A typed dpamt is not recalculated forward; instead agreedrate is derived from it.
            case "dpamt":
                dpAmtChanged(newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 是否异币种变化
     *
     * @param newValue 值
     */
    private void diffCurChanged(Object newValue) {
        // Turning the flag off folds both sides into one currency; turning it on seeds the paying
        // currency from the bank account.
        Boolean isDiffCur = (Boolean) newValue;
        boolean isBotop = isBotpCreate();
        if (!isDiffCur) {
            // Bills pulled from a source other than bei_intelpay keep their receiving-side
            // currency and rate and copy them to the paying side; all other bills copy the paying
            // side onto the receiving side.
            if (isBotop && !"bei_intelpay".equals(this.getValue("sourcebilltype"))) {
                // 拉单生成时，以单据币种和汇率为准带到代付币种和代付汇率
                getModel().beginInit();
                getModel().setValue("dpexchangerate", this.getModel().getValue("exchangerate"));
                // With one currency on both sides the agreed rate between them is 1.
                getModel().setValue("agreedrate", 1);
                getModel().endInit();
                this.getView().updateView("dpexchangerate");
                this.getView().updateView("agreedrate");
                // dpcurrency is set after endInit, as an ordinary change, so the dpcurrency case
                // in propertyChanged can refresh editability, visibility and the fee currency.
                getModel().setValue("dpcurrency", this.getModel().getValue("currency"));
            } else {
                getModel().beginInit();
                getModel().setValue("exchangerate", getModel().getValue("dpexchangerate"));
                getModel().setValue("agreedrate", 1);// 协议汇率
                getModel().endInit();
                this.getView().updateView("exchangerate");
                this.getView().updateView("agreedrate");
                getModel().setValue("currency", getModel().getValue("dpcurrency"));
            }
            // 关联合同置空
            this.setValue("contractno", null);
        } else {
            //手续费置空
            this.setValue("fee", null);
            // 结算账户的币种带到付款币种
            DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
            // Only the bank account is consulted here, even when the settlement type is cash; with
            // no bank account dpcurrency is left as it was.
            if (payerAcctBank != null) {
                Long defaultCurrencyId = ((Long) payerAcctBank.get("defaultcurrency.id"));
                this.setValue("dpcurrency", defaultCurrencyId);
            }
        }
        // Recomputes the paying amounts for the new mode before editability is settled.
        this.calculateDpAmt();
        // Both fields are enabled first because setCurrencyEditable only narrows one of them for
        // the current mode, plus the pulled-bill overrides.
        this.getView().setEnable(Boolean.TRUE, "dpcurrency");
        this.getView().setEnable(Boolean.TRUE, "currency");
        this.setCurrencyEditable(isDiffCur);
        initFieldCaption();
    }

    /**
     * 计算代付金额
     */
    private void calculateDpAmt() {
        DynamicObject dpcurrency = this.getDynamicObject("dpcurrency");// 代付币种
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");// 本位币种
        DynamicObject currency = this.getDynamicObject("currency");// 付款币种
        BigDecimal actPayAmt = this.getBigDecimal("actpayamt");
        String dppayquotation = this.getString("dppayquotation");// 代付汇率换算方式
        String agreedquotation = this.getString("agreedquotation");// 协议汇率换算方式
        // Returns without writing when base currency, paying currency or a non-zero agreed rate is
        // missing, leaving dpamt, dplocalamt and lossamt at their old values.
        if (basecurrency == null) {
            return;
        }
        int round = basecurrency.getInt("amtprecision");
        if (dpcurrency == null) {
            return;
        }
        int dppayround = dpcurrency.getInt("amtprecision");
        // setScale with mode 4 is BigDecimal.ROUND_HALF_UP, so 100.005 at precision 2 becomes
        // 100.01; with no receiving currency the amount is used unrounded.
        if (currency != null) {
            int actpayround = currency.getInt("amtprecision");
            // 按付款币种精度处理付款金额
            actPayAmt = actPayAmt.setScale(actpayround, 4);
        }
        BigDecimal localAmt = this.getBigDecimal("localamt");// 本位币金额
        BigDecimal agreedRate = this.getBigDecimal("agreedrate");
        // A zero agreed rate stops here, so no conversion is attempted with it.
        if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
            return;
        }
        // The receiving amount is converted with the agreed rate and its quotation mode, passing
        // the paying currency's precision.
        BigDecimal dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);// 参考原币金额

        BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate");
        // The paying amount is then converted to base currency with the paying exchange rate and
        // its quotation mode, at base currency precision.
        BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);// 参考本位币金额
        getModel().beginInit();
        setValue("dpamt", dpAmt);
        setValue("dplocalamt", dpLocalAmt);
        // Example: localamt 700.00 and dplocalamt 698.50 give lossamt 1.50; a negative result
        // means the paying side is worth more in base currency.
        setValue("lossamt", localAmt.subtract(dpLocalAmt));
        getModel().endInit();
        this.getView().updateView("dpamt");
        this.getView().updateView("dplocalamt");
        this.getView().updateView("lossamt");
    }

    /**
     * 代付金额变化
     *
     * @param newValue 值
     */
    private void dpAmtChanged(Object newValue) {
        // Only the base currency is required here; the paying currency's precision is not applied
        // to the typed amount.
        BigDecimal dpAmt = (BigDecimal) newValue;// 代付金额
        String dppayquotation = this.getString("dppayquotation");// 代付汇率换算方式
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");// 本位币种
        if (basecurrency == null) {
            return;
        }
        int round = basecurrency.getInt("amtprecision");
        BigDecimal dpExchangeRate = this.getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);// 参考本位币金额

        BigDecimal localAmt = this.getBigDecimal("localamt");// 本位币金额
        // These two writes are made outside beginInit, unlike the agreedrate write below.
        setValue("dplocalamt", dpLocalAmt);
        setValue("lossamt", localAmt.subtract(dpLocalAmt));
        // Both amounts are checked for zero because either one can be the divisor depending on the
        // quotation mode, and BigDecimal.divide by zero throws.
        BigDecimal actPayAmt = this.getBigDecimal("actpayamt");
        // 付款金额或代付金额为0时不反算协议汇率
        if (actPayAmt.compareTo(new BigDecimal(0)) == 0 || dpAmt.compareTo(new BigDecimal(0)) == 0) {
            return;
        }
        // 按协议汇率换算方式反算协议汇率
        String agreedquotation = this.getString("agreedquotation");// 协议汇率换算方式
        BigDecimal agreedRate = BigDecimal.ONE;
        // Mode "1" divides receiving by paying amount, any other mode the reverse, at 10 decimals
        // half-up; actpayamt 700 and dpamt 100 give 7.0000000000 in mode "1" and 0.1428571429
        // otherwise.
        if ("1".equals(agreedquotation)) {
            agreedRate = actPayAmt.divide(dpAmt, 10, RoundingMode.HALF_UP);
        } else {
            agreedRate = dpAmt.divide(actPayAmt, 10, RoundingMode.HALF_UP);
        }
        getModel().beginInit();
        this.setValue("agreedrate", agreedRate);
        getModel().endInit();
        this.getView().updateView("agreedrate");
    }

    /**
     * 代付币种与本位币相同时，代付汇率不可编辑
     */
    protected void setRecExchangerateEditable() {
        DynamicObject srcCurrency = getDynamicObject("dpcurrency");
        DynamicObject destCurrency = getDynamicObject("basecurrency");
        // When either currency is missing the field keeps its previous enabled state.
        if (srcCurrency == null || destCurrency == null) {
            return;
        }
        // The field is disabled for the base currency and enabled again for any other currency.
        if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
            this.getView().setEnable(Boolean.FALSE, "dpexchangerate");
        } else {
            this.getView().setEnable(Boolean.TRUE, "dpexchangerate");
        }
    }

    /**
     * 默认换汇类型
     *
     * @param orgId 组织Id
     */
    private void setDefaultRecExratetable(Long orgId) {
        //新建默认值取不到，默认为0
        Long exchangeRateTableId = 0l;
        // Any exception from the lookup or from reading its id is swallowed, leaving 0 as the
        // table id.
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception ex) {
            // ignore
        }
        // Written as a normal value change, so the dpexratetable case of propertyChanged runs
        // afterwards.
        getModel().setValue("dpexratetable", exchangeRateTableId);

    }


    /**
     * 付款币种控制设置
     */
    private void setCurrencyEditable(Boolean isDiffCur) {
        // With no account selected the currency stays editable.
        Boolean isCurrencyEditable = Boolean.TRUE;
        DynamicObject settleType = getDynamicObject("settletype");
        // A cash account locks the currency when it is kept per currency; a bank account allows
        // editing only when it holds several currencies.
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (isCash) {
            DynamicObject accountCash = this.getDynamicObject("payeracctcash");
            if (accountCash != null) {
                isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
            }
        } else {
            DynamicObject accountBank = this.getDynamicObject("payeracctbank");
            if (accountBank != null) {
                isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
            }
        }
        // The rule applies to the paying currency in different-currency mode and to the single
        // currency field otherwise.
        if (isDiffCur) {
            this.getView().setEnable(isCurrencyEditable, "dpcurrency");
        } else {
            this.getView().setEnable(isCurrencyEditable, "currency");
        }
        // Pulled bills always lock currency, overriding the result above.
        if (isBotpCreate()) {
            this.getView().setEnable(Boolean.FALSE, "currency");
        }

        //异币种且单据由bei_intelpay拉单而来时，收款币种可编辑，付款币种不可编辑
        if (isDiffCur && isBotpCreate() && "bei_intelpay".equals(this.getValue("sourcebilltype"))) {
            // This last rule wins for bills pulled from bei_intelpay in different-currency mode:
            // it reopens the receiving currency and locks the paying one.
            this.getView().setEnable(Boolean.TRUE, "currency");
            this.getView().setEnable(Boolean.FALSE, "dpcurrency");
        }
    }

    /**
     * 付款币种F7按结算账户的币种过滤，结算方式为现金时取现金账户的币种
     */
    private void fillDpCurrency() {
        BasedataEdit currencyF7 = this.getControl("dpcurrency");
        // The filter is rebuilt at every lookup open and replaces the list's filter rather than
        // adding to it.
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only enabled currencies are offered in every case.
            QFilter qFilter = new QFilter("enable", "=", "1");
            // 同账户，不同币种
            Boolean isDiffCur = (Boolean) getValue("isdiffcur");
            // When the flag is off, or no account is selected, the lookup lists every enabled
            // currency.
            if (isDiffCur) {
                // 按结算方式取现金账户或银行账户的币种
                DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
                boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
                if (isCash) {
                    DynamicObject accountCash = (DynamicObject) this.getModel().getValue("payeracctcash");
                    if (accountCash != null) {
                        List<Long> currencys = AccountCashHelper.getCurrencys(Collections.singletonList((Long) accountCash.getPkValue()));
                        qFilter = qFilter.and(new QFilter("id", "in", currencys));
                    }
                } else {
                    DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
                    if (payerAcctBank != null) {
                        Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long) payerAcctBank.getPkValue());
                        qFilter = qFilter.and(new QFilter("id", "in", currencys));
                    }
                }
            }
            // The filter is only applied here, after the account currencies have been added to it.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 初始化页面UI
     */
    private void initFieldCaption() {
        //收款信息和付款信息中的字段名称
        Boolean isDiffCur = (Boolean) getValue("isdiffcur");
        // In different-currency mode the currency, exchangerate, payquotation, actpayamt and
        // localamt fields are labelled as the receiving side and the dp fields as the paying side;
        // otherwise the first group carries the paying labels.
        if (isDiffCur) {
            // 收款币种、收款汇率、收款金额、收款金额折本位币
            ((FieldEdit) this.getControl("currency")).setCaption(new LocaleString(ResManager.loadKDString("收款币种", "PayBillDiffCurrency_1", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("exchangerate")).setCaption(new LocaleString(ResManager.loadKDString("收款汇率", "PayBillDiffCurrency_2", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("payquotation")).setCaption(new LocaleString(ResManager.loadKDString("收款汇率换算方式", "PayBillDiffCurrency_20", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("actpayamt")).setCaption(new LocaleString(ResManager.loadKDString("收款金额", "PayBillDiffCurrency_3", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("localamt")).setCaption(new LocaleString(ResManager.loadKDString("收款金额折本位币", "PayBillDiffCurrency_4", "fi-cas-formplugin", new Object[0])));
            // 代付币种、代付汇率、代付金额、代付金额折本位币
            ((FieldEdit) this.getControl("dpcurrency")).setCaption(new LocaleString(ResManager.loadKDString("付款币种", "PayBillDiffCurrency_5", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("dpexchangerate")).setCaption(new LocaleString(ResManager.loadKDString("付款汇率", "PayBillDiffCurrency_6", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("dppayquotation")).setCaption(new LocaleString(ResManager.loadKDString("付款汇率换算方式", "PayBillDiffCurrency_60", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("dpamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额", "PayBillDiffCurrency_7", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("dplocalamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额折本位币", "PayBillDiffCurrency_8", "fi-cas-formplugin", new Object[0])));
        } else {
            //付款币种、付款汇率、付款汇率换算方式、付款金额、付款金额折本位币
            ((FieldEdit) this.getControl("currency")).setCaption(new LocaleString(ResManager.loadKDString("付款币种", "PayBillDiffCurrency_5", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("exchangerate")).setCaption(new LocaleString(ResManager.loadKDString("付款汇率", "PayBillDiffCurrency_6", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("payquotation")).setCaption(new LocaleString(ResManager.loadKDString("付款汇率换算方式", "PayBillDiffCurrency_60", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("actpayamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额", "PayBillDiffCurrency_7", "fi-cas-formplugin", new Object[0])));
            ((FieldEdit) this.getControl("localamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额折本位币", "PayBillDiffCurrency_8", "fi-cas-formplugin", new Object[0])));
        }
    }

    /**
     * 判断当前单据是否是其他单据拉单而来的
     *
     * @return 有来源单据类型时为true
     */
    private boolean isBotpCreate() {
        String sourceBillType = this.getString("sourcebilltype");
        // A bill counts as pulled whenever sourcebilltype holds any non-empty value.
        return !CasHelper.isEmpty(sourceBillType);
    }

    private void setExratetableVisibility() {
        Long currencyId = getPk("currency");
        Long dpCurrencyId = getPk("dpcurrency");
        Long basecurrencyId = getPk("basecurrency");
        // Shown when either currency is set and differs from the base currency; for base CNY,
        // currency CNY and dpcurrency USD the table and date are visible, and they are hidden when
        // both currencies are empty.
        if ((null != currencyId && !currencyId.equals(basecurrencyId)) || (null != dpCurrencyId && !dpCurrencyId.equals(basecurrencyId))) {
            this.getView().setVisible(true, "exratetable");
            this.getView().setVisible(true, "exratedate");
        } else {
            this.getView().setVisible(false, "exratetable");
            this.getView().setVisible(false, "exratedate");
        }
    }

    /**
     * 手续费承担方变化处理
     *
     * @param newValue 值
     */
    private void feePayerChanged(Object newValue) {
        String feePayer = (String) newValue;
        this.getModel().beginInit();
        // A receiving-side payer clears the fee account and currency; any other value defaults
        // them from the payer bank account and the paying currency.
        if (FeePayerEnum.REC.getValue().equals(feePayer)) {
            // 收款方承担手续费，付款账户、币种为空
            this.setValue("feeactbank", null);
            this.setValue("feecurrency", null);
        } else {
            // 付款方承担手续费，默认为付款账户和付款币种
            // 付款账户、币种联动
            this.setValue("feeactbank", this.getValue("payeracctbank"));
            setFeeCurrency();
        }
        this.getModel().endInit();
        this.getView().updateView("feeactbank");
        this.getView().updateView("feecurrency");
    }

    // 设置手续费币种为付款币种
    private void setFeeCurrency() {
        // Skipped when the receiving side bears the fee, so a cleared fee currency stays empty
        // when dpcurrency changes.
        if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
            Boolean isDiffCur = (Boolean) getValue("isdiffcur");
            // The paying currency is dpcurrency in different-currency mode and currency otherwise,
            // matching the captions set in initFieldCaption.
            if (isDiffCur) {
                this.setValue("feecurrency", this.getValue("dpcurrency"));
            } else {
                this.setValue("feecurrency", this.getValue("currency"));
            }
        }
    }
}
