package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    private void calculateAmtByRecamtImport() {
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        java.math.BigDecimal exchangeRate = this.getExchangeRateAndSetDefaultVal();
        BigDecimal fee = this.getBigDecimal("fee");
        int round;
        DynamicObject currency = this.getDynamicObject("currency");
        // Without a currency nothing is recalculated, but quotation, the rate defaults and the
        // rate have already been written.
        if(currency == null){
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        if(basecurrency == null){
            // Without a base currency, local amounts are rounded to 10 decimals.
            round = 10;
        } else {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        java.math.BigDecimal sumAmt = BigDecimal.ZERO;
        java.math.BigDecimal amount = BigDecimal.ZERO;
        // Net total over all rows, used for the fee split. Example: rows 600-0 and 400-50 give
        // 950.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        // A single non-empty row fee switches every row to the keep-row-fees path. Otherwise the
        // header fee is spread over the rows.
        boolean feeTemp = false;
        //判断是否要折算手续费
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = (BigDecimal) rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;

        java.math.BigDecimal countFee = BigDecimal.ZERO;
        java.math.BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            // Each row is written between beginInit and endInit, so every changed cell is
            // refreshed explicitly afterwards.
            this.getModel().beginInit();
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            //本币金额 e_receivablelocamt 折前本币金额 实收本币金额 e_localamt 折后本币金额 应收原币金额 e_receivableamt 折前原币金额  实收原币金额 e_actamt' 折后原币金额

            java.math.BigDecimal recAmount = (java.math.BigDecimal) rowInfo.getBigDecimal("e_receivableamt");
            //应收原币金额，本币金额
            if (recAmount != null) {
                this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            //折扣金额，原币本币
            java.math.BigDecimal discountAmt = (java.math.BigDecimal) rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }

            // Without row fees, the header fee is split across rows by calcEfee. countFee carries
            // the fees already assigned to earlier rows, and the returned flag is kept in
            // updateFee.
            if (recAmount != null && !feeTemp) {
                java.math.BigDecimal actAmt = recAmount.subtract(discountAmt);
                // A zero net total (receivable minus discount over all rows) skips the split and
                // gives each row a zero fee.
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    // 计算 e_fee
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmt, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    this.setValue("e_fee", efee, i);
                    //更新实收原币金额
                    actAmt = actAmt.subtract(efee);
                } else {
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                java.math.BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // When rows already carry fees, they are kept and summed into sumFee, and the header
            // fee is later overwritten with that sum. Example: receivable 1000, discount 50, row
            // fee 10 gives e_actamt 940.
            if (recAmount != null && feeTemp) {
                java.math.BigDecimal actAmt = recAmount.subtract(discountAmt);
                BigDecimal e_fee = (BigDecimal) rowInfo.getBigDecimal("e_fee");
                if(e_fee != null){
                    sumFee =  e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                java.math.BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            //应收金额 e_unsettledamt
            this.setValue("e_unsettledamt", recAmount, i);
            if (recAmount != null) {
                this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            //未锁金额
            this.setValue("e_unlockamt", recAmount, i);

            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_actamt", i);
            this.getView().updateView("e_localamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        // updateFee only changes in the branch where feeTemp is false, so whenever feeTemp holds,
        // this depends on feeTemp alone.
        if(updateFee && feeTemp){
            this.setValue("fee",sumFee);
        }
    }

    private java.math.BigDecimal getExchangeRateAndSetDefaultVal() {
        Long orgId = this.getPk("org");
        if (EmptyUtil.isEmpty(this.getValue("exratetable"))) {
            this.setValue("exratetable", SystemStatusCtrolHelper.getExrateTable(orgId));
        }
        if (EmptyUtil.isEmpty(this.getValue("exratedate"))) {
            this.setValue("exratedate", DateUtils.getCurrentDate());
        }
        // Currency defaults to the base currency, so a rate of 1 applies when neither is changed.
        setValueIfAbsent("currency", this.getValue("basecurrency"));
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        // An empty rate falls back to 1. A lookup in the rate table is done only when the currency
        // differs from the base currency and a table is set, and the result is also written back
        // to the form.
        if (EmptyUtil.isEmpty(exchangeRate)) {
            exchangeRate = BigDecimal.ONE;
            long currencyId = this.getDynamicObject("currency").getLong("id");
            long baseCurrencyId = this.getDynamicObject("basecurrency").getLong("id");
            DynamicObject exrateTable = this.getDynamicObject("exratetable");
            if (currencyId != baseCurrencyId && CasHelper.isNotEmpty(exrateTable)) {
                java.util.Date exrateDate = (java.util.Date) this.getValue("exratedate");
                BigDecimal defaultExchangeRate = BaseDataHelper.getExchangeRateByTable(currencyId, baseCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                this.setValue("exchangerate", defaultExchangeRate);
                return defaultExchangeRate;
            }
        }
        return exchangeRate;
    }

    /**
     * 根据参数cs117选择按应收金额或按实收金额重算分录金额及手续费
     */

    private void calculateFee(int iRow) {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null) {
            // Parameter cs117 decides the direction. Receivable mode derives the actual amount
            // from the receivable amount, and any other value derives the receivable amount from
            // the actual amount. Without an org nothing is recalculated.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateFeeByRec(iRow);

            } else {
                calculateFeeAct(iRow);
            }
        }

    }

    private void calculateFeeByRec(int iRow) {
        IFormView view = this.getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        int round;

        DynamicObject currency = this.getDynamicObject("currency");
        if(currency == null){
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        if(basecurrency == null){
            round = 10;
        } else {
            round = basecurrency.getInt("amtprecision");
        }

        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        java.math.BigDecimal sumAmt = BigDecimal.ZERO;
        java.math.BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        java.math.BigDecimal sumLocalAmt = BigDecimal.ZERO;
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            //本币金额 e_receivablelocamt 折前本币金额 实收本币金额 e_localamt 折后本币金额 应收原币金额 e_receivableamt 折前原币金额  实收原币金额 e_actamt' 折后原币金额
            if (iRow == i) {
                java.math.BigDecimal recAmount = (java.math.BigDecimal) rowInfo.getBigDecimal("e_receivableamt");
                java.math.BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                actAmt = recAmount.subtract(discountAmt);
                actAmt = actAmt.subtract(rowInfo.getBigDecimal("e_fee"));
                java.math.BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_actamt", actAmt, i);
                this.setValue("e_localamt", actLocalAmt, i);
                view.updateView("e_actamt", i);
                view.updateView("e_localamt", i);
            } else {
                actAmt = rowInfo.getBigDecimal("e_actamt");
            }
            sumAmt = sumAmt.add(actAmt);
            sumLocalAmt = sumLocalAmt.add(rowInfo.getBigDecimal("e_localamt"));
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("actrecamt", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
        view.updateView("actrecamt");
        view.updateView("localamt");
    }

    private void calculateFeeAct(int iRow) {
        IFormView view = this.getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        int round;

        DynamicObject currency = this.getDynamicObject("currency");
        if(currency == null){
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        if(basecurrency == null){
            round = 10;
        } else {
            round = basecurrency.getInt("amtprecision");
        }

        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        java.math.BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            //本币金额 e_receivablelocamt 折前本币金额 实收本币金额 e_localamt 折后本币金额 应收原币金额 e_receivableamt 折前原币金额  实收原币金额 e_actamt' 折后原币金额
            if (iRow == i) {
                java.math.BigDecimal recAmount = (java.math.BigDecimal) rowInfo.getBigDecimal("e_actamt");
                java.math.BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                actAmt = recAmount.add(discountAmt);
                actAmt = actAmt.add(rowInfo.getBigDecimal("e_fee"));
                java.math.BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_receivableamt", actAmt, i);
                this.setValue("e_receivablelocamt", actLocalAmt, i);
                this.setValue("e_unsettledamt", actAmt, i);
                this.setValue("e_unlockamt", actAmt, i);
                view.updateView("e_unsettledamt", i);
                view.updateView("e_unlockamt", i);
                view.updateView("e_receivableamt", i);
                view.updateView("e_receivablelocamt", i);
            }

            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        // Only the header fee is re-summed here. The header actrecamt and localamt stay as they
        // were.
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
    }


    public Boolean getLastRow(int row) {
        int entryRowCount = getModel().getEntryRowCount("entry");
        // Returns true for the last index and for any index beyond it, so an empty entry gives
        // true for row 0.
        if (row < entryRowCount - 1) {
            return false;
        }
        return true;
    }

    private void payeeAcctBankF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject payeeAcctBank = (DynamicObject) newValue;
        if (payeeAcctBank != null) {
            DynamicObject currency = this.getDynamicObject("currency");
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payeeAcctBank.getPkValue(), currency);
            // If the chosen account does not hold the current currency, the currency switches to
            // the account's default. For bills created by conversion, it is set only when empty,
            // so the currency from the source bill is kept.
            if (!containCurrency) {
                Long currencyId = (Long) payeeAcctBank.get("defaultcurrency.id");
                if (this.isBotpCreate()) {
                    this.setValueIfAbsent("currency", currencyId);
                } else {
                    this.setValue("currency", currencyId);
                }
            }
            this.setValue("payeebank", payeeAcctBank.getDynamicObject("bank"));
            this.setCurrencyEditable();
            setSettleTypeValue(payeeAcctBank);
        } else {
            this.setValue("payeebank", null);
            // Clearing the account resets the currency to the base currency, except on bills
            // created by conversion.
            if (!this.isBotpCreate()) {
                this.setValue("currency", this.getDynamicObject("basecurrency"));
            }
        }

        // Open org and settle org are refreshed both when the account is set and when it is
        // cleared.
        setOpenOrg();
        setSettleOrg(false);

    }


    /**
     * 联动银行账户的结算方式到结算方式字段
     */
    private void setSettleTypeValue(DynamicObject accountBank) {
        if (accountBank != null) {
            DynamicObjectCollection settlementypes = accountBank.getDynamicObjectCollection("settlementtype");
            // An account without settlement types leaves the bill's settlement type unchanged.
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));

                }

                DynamicObject settleType = this.getDynamicObject("settletype");
                // With a single settlement type on the account it is copied to the bill, unless
                // the current type is cash. With several types, the current one is cleared only if
                // the account does not list it.
                if (idSet.size() == 1) {
                    Long settleTypeId = idSet.iterator().next();
                    if (!BaseDataHelper.isSettleTypeCash(settleType)) {
                        this.setValue("settletype", settleTypeId);
                    }
                } else {
                    if (settleType != null) {
                        if (!idSet.contains((Long) settleType.getPkValue())) {
                            this.setValue("settletype", null);
                        }
                    }
                }
            }
        }
    }


    /**
     * 开户行编辑框前置F7事件， 过滤开户行
     */
    private void fillPayeeAcctBank() {
        BasedataEdit payerAcctBankF7 = this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Org isolation is turned off, so the list is limited only by the filters below.
            showParameter.setIsolationOrg(false);
            DynamicObject payee = (DynamicObject) this.getModel().getValue("org");
            if (payee != null) {
                // With an org, its usable-account filters are added to the existing list filters.
                // Without one, the list filter is replaced by the general usable filter.
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long) payee.getPkValue());
                showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(usableAccountFilter));
            } else {
                showParameter.getListFilterParameter().setFilter(AccountBankHelper.getUsableFilter());
            }
        });
    }

    /**
     * 收款类型编辑框前置F7事件， 过滤收款类型
     */
    private void fillRecType() {
        BasedataEdit receivabletypeF7 = this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            String rectype = this.getModel().getValue("biztype").toString();
            // Sales receipts only offer types that allow partial receipt.
            if (RecTypeEnum.SalesRec.toString().equals(rectype)) {
                qFilter.and("ispartreceivable", "=", "1");
            }
            //按源单类型增加过滤条件
            if ("sm_salorder".equals(this.getString("sourcebilltype")) || "conm_salcontract".equals(this.getString("sourcebilltype"))) {
                qFilter.and(new QFilter("biztype", "=", "101"));
                qFilter.and(new QFilter("ispartreceivable", "=", "1"));
            }
            // A non-multi bill excludes business type 110, the only type offered for multiple
            // receiving types.
            if (multireceivingtype) {
                qFilter.and(new QFilter("biztype", "=", "110"));
            }else{
                qFilter.and(new QFilter("biztype", "!=", "110"));
            }
            //多收款类型时只按启用且业务类型为110过滤
            if (multireceivingtype) {
                QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
                multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
                qFilter = multipaymenttypeqFilter;
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the context flag IGNORE_RELOADDATAMODEL is true, the new-data setup is skipped.
        Object obj = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (null != obj && (Boolean) obj) {
            return;
        }
        BillModel model = (BillModel) this.getModel();
        // Imported bills skip createNewModel, so imported values are not overwritten by new-bill
        // defaults.
        if (!model.isFromImport()) {
            createNewModel();
        }

    }


}
