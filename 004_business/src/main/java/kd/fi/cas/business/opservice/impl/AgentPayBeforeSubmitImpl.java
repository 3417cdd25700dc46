/*
 * Checks a payment bill before it is submitted, failing fast with a KDBizException at the first
 * broken rule. validate first decodes amounts, then requires the saved status and at least one
 * entry row. The settlement and delegation choice then decides which account fields stay in the
 * required-field list. After that come the bank-enterprise channel rules in
 * checkBeiPaymentChannel, entry amounts, exchange rate and account currency. Last, it runs the
 * save service's validation and checks that the header total matches the entry sum. The selector
 * from getSelector doubles as the required-field list that validate trims before calling
 * CheckUtils.checkEmpty.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.helper.FilledRegisterAgentHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.CheckUtils;

/**
 * 付款单提交校验
 */
public class AgentPayBeforeSubmitImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        // The same field list names what is loaded for the operation and what validate treats as
        // mandatory.
        return FilledRegisterAgentHelper.beforeSubmitOnPreparePropertys();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
    	/* 解密*/ 
    	AgentPayBillHelper.decodeAmount(info);
        // 状态校验
        if (!info.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_SUBMIT());
        }

        //分录不能为空
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        if (entry.isEmpty()) {
            throw new KDBizException(new ErrorCode("ENTRY_CANNOT_EMPTY", ResManager.loadKDString("分录不能为空。", "AgentPaySubmitImpl_0", "fi-cas-business", new Object[0])));
        }

        List<String> selector = this.getSelector();
        // 结算方式
        DynamicObject org = info.getDynamicObject("org");
        // A delegating org equal to the bill's own org is cleared, so the bill is then treated as
        // a normal, non-delegated payment.
        if (info.get("delegorg") != null && org != null && info.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())) {
            info.set("delegorg", null);
        }
        // When another company pays on this bill's behalf, settlement type and both payer accounts
        // must be left empty. Both accounts are then dropped from the required list.
        if (info.get("delegorg") != null) {
            /**
             * 委托其他公司付款，无需填写付款账户和结算方式
             */
            if (info.getDynamicObject("settletype") != null ||
                    info.getDynamicObject("payeracctbank") != null || info.getDynamicObject("accountcash") != null) {
                throw new KDBizException(ResManager.loadKDString("委托其他公司付款，无需填写付款账户和结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business", new Object[0]));
            }
            selector.remove("payeracctbank");
            selector.remove("accountcash");
        }else if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))){
            selector.remove("payeracctbank");
            CheckUtils.setPropMustInput(info, true, "accountcash");
            if (!DynamicObjectHelper.isEmpty(info, "payeracctbank")) {
                throw new KDBizException(ResManager.loadKDString("结算方式类型为现金，银行账户应为空。", "AgentPaySubmitImpl_1", "fi-cas-business", new Object[0]));
            }
        }else{
            // For any other settlement type, the rule is mirrored: the bank account is mandatory
            // and the cash account must be empty.
            selector.remove("accountcash");
            CheckUtils.setPropMustInput(info, true, "payeracctbank");
            if (!DynamicObjectHelper.isEmpty(info, "accountcash")) {
                throw new KDBizException(ResManager.loadKDString("结算方式类型非现金，现金账户应为空。", "AgentPaySubmitImpl_2", "fi-cas-business", new Object[0]));
            }
        }
        //单据开启加密后，则分录本位币金额不进行必录验证
        if (info.getBoolean("isencryption")) {
            // Encrypted bills skip the required check on the entry local-currency amount.
            selector.remove("e_localamt");
        }
        // checkEmpty returns one combined message for every missing field, so the user sees all
        // gaps in a single exception.
        String checkEmpty = CheckUtils.checkEmpty(info, selector);
        // A missing settlement type is only reported for non-delegated bills, matching the
        // delegated branch above, which forbids filling it.
        if (info.get("delegorg") == null && CasHelper.isEmpty(info.getString("settletype"))) {
            checkEmpty=checkEmpty.concat(ResManager.loadKDString("结算方式不能为空。", "AgentPaySubmitImpl_8", "fi-cas-business", new Object[0]));
        }
        if (checkEmpty.length() > 0) {
            throw new KDBizException(new ErrorCode("FIELDS_MUSTINPUT", checkEmpty));
        }

        checkBeiPaymentChannel(info);

        //分录金额必须大于等于零
        for (int i = 0; i < entry.size(); i++) {
            BigDecimal amount = entry.get(i).getBigDecimal("e_amount");
            // compareTo greater than zero means the amount is below zero, so zero amounts pass.
            // The row number is one-based: index 2 is reported as row 3.
            if (BigDecimal.ZERO.compareTo(amount) > 0) {
                throw new KDBizException(new ErrorCode("NEGATIVE_AMOUNT", ResManager.loadKDString("分录第%s行，金额不能为负数。", "AgentPaySubmitImpl_3", "fi-cas-business", new Object[0])), i + 1);
            }
        }
        //汇率大于零
        if (info.getBigDecimal("exchangerate").doubleValue() <= 0) {
            throw new KDBizException(new AgentPayErrorCode().EXCHANGERATE_MUST_MORETHRANZERO());
        }

        Collection<Long> supportedCurrencys = null;
        DynamicObject accountCash = info.getDynamicObject("accountcash");
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        // A bank account takes precedence over a cash account for the currency lookup. With
        // neither account, supportedCurrencys stays null and the currency check is skipped, as for
        // delegated bills.
        if (payerAcctBank != null) {
            supportedCurrencys = AccountBankHelper.getCurrencyPks((Long) payerAcctBank.getPkValue());
        } else if (accountCash != null) {
            supportedCurrencys = AccountCashHelper.getCurrencyListByCashAcct((Long) accountCash.getPkValue());
        }
        //当前币别
        Long payCurId = info.getLong("currency.id");
        // For cross-currency payment the paying currency is dpcurrency, not the bill currency, so
        // that is the one the account must support.
        if (info.getBoolean("isdiffcur")) { // 异币种付款
            payCurId = info.getLong("dpcurrency.id");
        }
        if (supportedCurrencys != null && !supportedCurrencys.contains(payCurId)) {
            throw new KDBizException(ResManager.loadKDString("请重新选择付款账户，当前币别不支持。", "AgentPaySubmitImpl_4", "fi-cas-business", new Object[0]));
        }
        //保存校验
        AgentPayBillFactory.getSaveService().validate(info);
        CheckUtils.checkBizTypeEmpty(info);

        //校验单据金额、分录金额、行号单据金额
        // 原币合计值校验
        if (info.getBoolean("isencryption")) {
            // Encrypted bills compare payamount against the encrypted entry amount field instead
            // of e_amount.
            CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");
        }else {
            CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");
        }
    }

    /**
     * 检查银企互联相关字段
     * @param info 付款单
     */
    private void checkBeiPaymentChannel(DynamicObject info) {
        // Each entry is checked only when the header payment channel is bank-enterprise.
        // Cross-border payment needs a transaction type regardless of channel.
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        boolean isCrossPay = info.getBoolean("iscrosspay");
        DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
        if (isCrossPay && crossTranType == null){
            throw new KDBizException(ResManager.loadKDString("跨境支付时，交易类型必填。", "AgentPaySubmitImpl_14", "fi-cas-business", new Object[0]));
        }
        for (int i=0; i<entry.size(); i++){
            // 支付渠道为银企互联的分录
            if (PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))){
                // For a cross-border payment of type BOCHK05, the entry's payment term selects the
                // required payee field. Any other bank-enterprise payment always needs payee
                // account and bank name.
                if ((isCrossPay && crossTranType != null) && (isCrossPay && (crossTranType.getString("number")).equals("BOCHK05"))){
                    if (crossTranType != null && crossTranType.getString("number").equals("BOCHK05")){
                        String term = entry.get(i).getString("paymentterm");
                        // 收款对象的条件是 其他银行账号
                        if (ProceedsTypeEnum.ZERO.getValue().equals(term)){
                            if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                                    && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]), i + 1));
                            }
                            if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                                    && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]), i + 1));
                            }
                        }
                        // 收款人FPS
                        else if (ProceedsTypeEnum.ONE.getValue().equals(term)){
                            if (CasHelper.isEmpty(entry.get(i).getString("paymentfps"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款人FPS账号不能为空。", "AgentPaySubmitImpl_9", "fi-cas-business", new Object[0]), i + 1));
                            }
                        }
                        // 选择电话
                        else if (ProceedsTypeEnum.TWO.getValue().equals(term)){
                            if (CasHelper.isEmpty(entry.get(i).getString("mobile"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款人电话不能为空。", "AgentPaySubmitImpl_11", "fi-cas-business", new Object[0]), i + 1));
                            }
                            if (CasHelper.isEmpty(entry.get(i).getString("paymentareacode"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款人地区码不能为空。", "AgentPaySubmitImpl_10", "fi-cas-business", new Object[0]), i + 1));
                            }
                        }
                        // 选择邮箱
                        else if (ProceedsTypeEnum.three.getValue().equals(term)){
                            if (CasHelper.isEmpty(entry.get(i).getString("recemail"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：收款方邮箱不能为空。", "AgentPaySubmitImpl_12", "fi-cas-business", new Object[0]), i + 1));
                            }
                        }
                        // Independent of the term, turning on payee notification on a row makes
                        // the notification email mandatory.
                        if (entry.get(i).getBoolean("inforpayment")){
                            if (CasHelper.isEmpty(entry.get(i).getString("informrecemail"))){
                                throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。", "AgentPaySubmitImpl_13", "fi-cas-business", new Object[0]), i + 1));
                            }
                        }
                    }
                }else {
                    if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                            && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))){
                        throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business", new Object[0]), i + 1));
                    }
                    if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                            && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))){
                        throw new KDBizException(String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business", new Object[0]), i + 1));
                    }
                }
            }
        }
    }
}
