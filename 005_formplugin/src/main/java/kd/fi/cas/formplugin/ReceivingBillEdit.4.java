package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**收款单编辑插件*/ 
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    private DynamicObject getErPayeeInfo(long userId, String name) {
        // Only payee records of this user with status 'C' and enable "1" are considered.
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", Character.valueOf('C')));
        QFilter eFilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = new QFilter[] {uFilter, eFilter};
        String selectFields =
            "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = ("isdefault desc");
        // 0.查询、1.返回对象
        DynamicObjectCollection defaultAccounts =
            QueryServiceHelper.query("er_payeer", selectFields, qFilters, orderBys, 1);
        DynamicObject dynamicObject = null;
        if (defaultAccounts != null && defaultAccounts.size() > 0) {
            dynamicObject = defaultAccounts.get(0);
        }
        return dynamicObject;
    }

    private void payeeF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject org = (DynamicObject)newValue;
        if (org == null) {
            return;
        }
        Long orgId = (Long)org.getPkValue();
        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(orgId);
        DynamicObject settleType = this.getDynamicObject("settletype");
        // The default receiving account is applied only if its virtual flag matches the settlement
        // type. A non-virtual account must also be allowed for that settlement type. Otherwise the
        // current account is left as it is.
        if (defaultRecAccount != null && (
                (BaseDataHelper.isSettleTypeVirtual(settleType)
                && VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount))
            || 
                (!BaseDataHelper.isSettleTypeVirtual(settleType) 
                && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)
                && AccountBankHelper.inSettleType(defaultRecAccount, settleType)
                ))) {
            setValue("accountbank", defaultRecAccount);
        }
        // 收款组织变更，自动获取本位币
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        setValue("basecurrency", baseCurrency);
    }

    private void payerTypeChanged(PropertyChangedArgs e, Object newValue, boolean isChanged) {
        // 付款人类型变更：显示新增付款人，清空付款信息
        getView().setVisible(true, "flex_addpayee");
        getView().setVisible(false, "flex_payeeinfo");
        Object value = null;
        // 付款单位
        setValue("payerformid", value);
        setValue("payer", value);
        setValue("payername", value);
        setValue("payeraccformid", value);
        setValue("payeracctbank", value);
        setValue("payeracctbanknum", value);
        // 付款银行
        setValue("f7_payerbank", value);
        setValue("payerbankname", value);

    }

    private void currencyF7Changed() {
        // Only the editability of the exchange rate depends on the currency here, and no amounts
        // are recalculated.
        setExchangerateEditable();

    }

    private void calculateAmtByActamt() {
        BigDecimal exchangeRate = getBigDecimal("exchangerate");
        // 换算方式为空时按汇率表取标价方式
        String quotation = getString("quotation");
        // The conversion method comes from the form when filled in, and otherwise from the
        // exchange-rate table.
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal fee = getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = (DynamicObject)this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = (DynamicObject)this.getDynamicObject("basecurrency");
        // Ten decimal places are the fallback when no base currency is set. Otherwise the base
        // currency's amount precision is used.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        // 实收加折扣合计
        BigDecimal amount = BigDecimal.ZERO;
        // 折本位币
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // This first pass only totals actual plus discount over all rows. The total is the
            // denominator for splitting the header fee, so it must be complete before any row is
            // apportioned.
            BigDecimal actAndDisc =
                (rowInfo.getBigDecimal("e_actamt")).add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        // 已分摊的手续费
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            // Rows are written between beginInit and endInit, so each touched field is pushed to
            // the view explicitly with updateView after endInit.
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                // 实收原币*汇率 计算本位币
                BigDecimal localAmt =
                    QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                // 计算折本位币
                this.setValue("e_discountlocamt",
                    QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),
                    i);
            }
            // These early writes stand only when the actual amount is null. Otherwise both fields
            // are overwritten below with the receivable amount.
            this.setValue("e_unsettledamt", actAmount, i);
            this.setValue("e_unlockamt", actAmount, i);
            if (actAmount != null) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // 分摊手续费
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    // calcEfee receives this row's share basis, the header fee, the total from the
                    // first loop and the fee already given to earlier rows, so the split can take
                    // account of what is left. Each call overwrites updateFee, so only the last
                    // apportioned row decides whether the header fee is rewritten.
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmtAndDisc, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    // 已分摊的手续费
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    // Receivable amount is actual plus discount plus the fee share. For example,
                    // actual 100, discount 5 and fee share 2 give 107.
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                } else {
                    setValue("e_fee", BigDecimal.ZERO, i);
                }
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt",
                        QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            if (actAmount != null) {
                // 实收合计
                sumAmt = sumAmt.add(actAmount);
            }
            getModel().endInit();
            getView().updateView("e_fee", i);
            getView().updateView("e_receivableamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_localamt", i);
        }
        setValue("actrecamt", sumAmt);
        // The header fee is replaced by the sum of row shares only when the last calcEfee call
        // allowed it.
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        setValue("localamt", sumLocalAmt);
    }

    private String quoteType() {
        // 先选择币别、再找本位币、然后找汇率表、再按日期查找汇率、最后获取标价法
        DynamicObject currency = getDynamicObject("currency");
        DynamicObject baseCurrency = getDynamicObject("basecurrency");
        DynamicObject exRateTable = getDynamicObject("exratetable");
        Date exRateDate = (Date)getValue("exratedate");
        String quoteType = "0";
        // Returns "0" unless all four inputs are present and the rate lookup reports quoteType as
        // true, in which case it returns "1".
        if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String, Object> exchangeRateByRules =
                (Map<String, Object>)BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),
                    baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            if (exchangeRateByRules.get("quoteType") != null
                && (Boolean)exchangeRateByRules.get("quoteType"))
                quoteType = "1";
        }
        return quoteType;
    }

    private void calculateAmt() {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            // Organisation parameter cs117 picks which amount drives the calculation: the
            // receivable amount, or otherwise the actual amount. Nothing is computed while no
            // organisation is set.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamt();
            } else {
                calculateAmtByActamt();
            }
        }
    }

    private void calculateAmtByRecamt() {
        String quotation = this.getString("quotation");
        // 换算方式为空时按汇率表取标价方式
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        // Unlike the actual-amount path, fee and exchange rate are not given defaults here.
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = (DynamicObject)this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = (DynamicObject)this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        // 折本位币
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal subtract =
                (rowInfo.getBigDecimal("e_receivableamt")).subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        // 已分摊的手续费
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            if (recAmount != null) {
                // 收款原币*汇率 计算本位币
                this.setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                // 计算折本位币
                this.setValue("e_discountlocamt",
                    QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),
                    i);
            }
            if (recAmount != null) {
                // 计算实收金额
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmt, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmt = actAmt.subtract(efee);
                } else {
                    setValue("e_fee", BigDecimal.ZERO, i);
                }
                // 实收合计
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                BigDecimal localAmt =
                    QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // Unsettled and unlocked amounts follow the receivable amount, and stay null when it
            // is null.
            this.setValue("e_unsettledamt", recAmount, i);
            if(recAmount != null) {
                setValue("e_unsettledlocalamt",
                    QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            this.setValue("e_unlockamt", recAmount, i);
            getModel().endInit();
            getView().updateView("e_fee", i);
            getView().updateView("e_actamt", i);
            getView().updateView("e_localamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unsettledlocalamt", i);
        }
        setValue("actrecamt", sumAmt);
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        setValue("localamt", sumLocalAmt);

    }

    private void calculateAmtImport() {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamtImport();
            } else {
                calculateAmtByActamtImport();
            }
        }
    }

    private void calculateAmtByActamtImport() {
        // 获取汇率
        BigDecimal exchangeRate = getExchangeRateAndSetDefaultVal();
        // 获取标价方式
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = quoteType();
        }
        getModel().setValue("quotation", quotation);
        // 获取本单手续费
        BigDecimal fee = this.getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = (DynamicObject)this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = (DynamicObject)this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAndDisc =
                (rowInfo.getBigDecimal("e_actamt")).add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        // 分录已录入手续费时为true，不再分摊表头手续费
        boolean feeTemp = false;
        // If any row already carries a fee, the header fee is not split. Every row then keeps its
        // own fee, and the header fee becomes their sum.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        // 分录手续费合计
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal countFee = BigDecimal.ZERO;
        // 折本位币
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                // 实收原币*汇率 计算本位币
                BigDecimal localAmt =
                    QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                // 计算折本位币
                this.setValue("e_discountlocamt",
                    QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),
                    i);
            }
            this.setValue("e_unsettledamt", actAmount, i);
            // 未锁定金额初始等于实收金额
            this.setValue("e_unlockamt", actAmount, i);
            if (actAmount != null && !feeTemp) {
                // 计算收款金额
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    // 分摊手续费到e_fee
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmtAndDisc, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    // 已分摊的手续费
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    // 做手续费加收款金额
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                } else {
                    setValue("e_fee", BigDecimal.ZERO, i);
                }
                setValue("e_receivableamt", actAmtAndDisc, i);
                // 计算本位币收款金额
                setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt",
                        QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // Rows keep their imported fee, and only this branch adds to sumFee. A null row fee
            // counts as nothing in the receivable amount.
            if (actAmount != null && feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // e_fee手续费
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = (e_fee).add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt",
                        QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            if (actAmount != null) {
                // 实收合计
                sumAmt = sumAmt.add(actAmount);
            }
            getModel().endInit();
            getView().updateView("e_fee", i);
            getView().updateView("e_receivableamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_localamt", i);
        }
        setValue("actrecamt", sumAmt);
        setValue("localamt", sumLocalAmt);
        // In the split branch sumFee never grows, so the header fee is rewritten only when row
        // fees were imported. updateFee changes only in the split branch, so here it stays true.
        if (updateFee && feeTemp) {
            this.setValue("fee", sumFee);
        }
    }

}
