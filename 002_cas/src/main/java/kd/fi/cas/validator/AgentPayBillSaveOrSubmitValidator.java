/*
 * Checks agent-pay bills before they are saved or submitted, adding one error message per broken
 * rule while every later check still runs for the same bill. The currency lists for all accounts
 * in the batch are fetched up front in two lookups, one for bank accounts and one for cash
 * accounts, and the loop reads them per bill. For each bill, a list of required field names is
 * fetched and then trimmed by delegation, settlement type, a system parameter and encryption
 * before the empty-field check. Status, entries, amounts, exchange rate, account currency, payment
 * type and bank-link payee data are then checked in turn.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.util.CheckUtils;

/**
 * 代付申请单保存、提交校验逻辑
 *
 */
public class AgentPayBillSaveOrSubmitValidator extends AbstractValidator {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void validate() {
        // Only bills that have a bank account add an id here, because bills without one are
        // filtered out before the id is read; the cash account list below is built the same way.
        List<Long> payerAccIdList = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("payeracctbank"))
                .filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());

        List<Long> cashAccIdList = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("accountcash"))
                .filter(Objects::nonNull).map(o -> o.getLong("id")).collect(Collectors.toList());

        // Both maps are keyed by account primary key and hold the currency ids that account
        // supports, so the currency check in the loop needs no query per bill.
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);
        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash",cashAccIdList );
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            //金额解密
            AgentPayBillHelper.decodeAmount(info);
            // 验证当前单据状态
            if (!info.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
                // A bill not in the saved state still goes through every check below, because
                // messages only accumulate and nothing returns early.
                String errorMsg = ResManager.loadKDString("单据必须处于暂存状态才能提交。", "AgentPayErrorCode_0", "fi-cas-business");
                this.addErrorMessage(dataEntity, errorMsg);
            }
            // 分录不能为空
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            // With no entry rows, both per-row loops further down do nothing, so this is the only
            // row-related message such a bill gets.
            if(entry.isEmpty()) {
                String errorMsgStr = ResManager.loadKDString("分录不能为空。", "AgentPaySubmitImpl_0", "fi-cas-business");
                addErrorMessage(dataEntity, errorMsgStr);
            }

            // 委托代付单才校验委托方信息
            List<String> selector = AgentPayServiceHelper.getSelector();
            // When delegorg matches org it is only cleared, and neither account field is removed
            // from the required list in that case, unlike the delegation branch below.
            if (info.get("delegorg") != null) {
                // 委托方与付款组织相同，则清空委托方
                DynamicObject org = info.getDynamicObject("org");
                if (org != null && info.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())) {
                    info.set("delegorg", null);
                } else {
                    // 委托方不为空且不是自己
                    // 委托他公司支付，则不需要选择结算方式和银行|现金账户
                    if (info.getDynamicObject("settletype") != null || info.getDynamicObject("payeracctbank") != null || info.getDynamicObject("accountcash") != null) {
                        // When another company pays, settlement type and both accounts must be
                        // empty, and both account fields are dropped from the required list so
                        // that the empty-field check does not demand them.
                        String errorMsg = ResManager.loadKDString("委托其他公司付款，无需填写付款账户和结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business");
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                    selector.remove("payeracctbank");
                    selector.remove("accountcash");
                }
            } else {
                // 委托方为空，即不是委托业务
                // 按结算方式是否为现金，校验现金账户与银行账户
                if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                    // Cash settlement makes the cash account required and treats a filled bank
                    // account as an error; the else branch mirrors this for bank accounts.
                    selector.remove("payeracctbank");
                    // 如果结算方式为现金，则现金账户必填
                    CheckUtils.setPropMustInput(info, true, "accountcash");
                    if (!DynamicObjectHelper.isEmpty(info, "payeracctbank")) {
                        String errorMsg = ResManager.loadKDString("结算方式类型为现金，银行账户应为空。", "AgentPaySubmitImpl_1", "fi-cas-business");
                        addErrorMessage(dataEntity, errorMsg);
                    }
                } else {
                    selector.remove("accountcash");
                    // 如果结算方式不为现金，则银行账户必填
                    CheckUtils.setPropMustInput(info, true, "payeracctbank");
                    if (!DynamicObjectHelper.isEmpty(info, "accountcash")) {
                        String errorMsg = ResManager.loadKDString("结算方式类型非现金，现金账户应为空。", "AgentPaySubmitImpl_2", "fi-cas-business");
                        addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }

            /**
             * 未开启检查我方账号参数，不需要校验我方账号
             */
            boolean isCheckOurAcc = PaymentQueryHelper.isCheckOurAccBySysParam(info.getDynamicObject("org"),
                    info.getDynamicObject("settletype"));
            if (!isCheckOurAcc) {
                // When the parameter for the org and settlement type turns off checking our own
                // account, the bank account is no longer required, even if an earlier branch kept
                // it.
                selector.remove("payeracctbank");
            }

            //数据加密的单据不校验分录本位币金额
            if (info.getBoolean("isencryption")) {
                // Encrypted bills do not need the entry local amount filled.
                selector.remove("e_localamt");
            }

            // checkEmpty returns an empty string when every field left in the selector has a
            // value; otherwise its whole text is added as one message.
            String fieldInfo = CheckUtils.checkEmpty(info, selector);
            if(fieldInfo.length() > 0) {
                addErrorMessage(dataEntity, fieldInfo);
            }

            //校验金额不能为负数
            for (int i = 0; i < entry.size(); i++) {
                BigDecimal amount = entry.get(i).getBigDecimal("e_amount");
                // compareTo greater than zero means the amount is below zero, so a zero amount
                // passes; rows are reported 1-based, so index 0 appears as row 1.
                if (BigDecimal.ZERO.compareTo(amount) > 0) {
                    String errorMsg = String.format(ResManager.loadKDString("分录第%s行，金额不能为负数。", "AgentPaySubmitImpl_3", "fi-cas-business"), i + 1);
                    addErrorMessage(dataEntity, errorMsg);
                }
            }

            // 校验汇率
            if(info.getBigDecimal("exchangerate").doubleValue() <= 0){
                // The rate is compared as a double, so both zero and negative rates are rejected.
                String errorMsg = ResManager.loadKDString("汇率应为正数。", "AgentPayErrorCode_12", "fi-cas-business");
                addErrorMessage(dataEntity, errorMsg);
            }


            // 以付款账户对应的币别id列表判断是否支持当前币别
            Collection<Long> supportedCurrencies = null;
            DynamicObject accountCash = info.getDynamicObject("accountcash");
            DynamicObject payerAcctBank =info.getDynamicObject("payeracctbank");
            // The bank account wins when both accounts are set; if the account has no entry in its
            // map, supportedCurrencies stays null and the check is skipped. Example: an account
            // supporting ids 1 and 2 with a bill paying in 3 gets the message.
            if(payerAcctBank != null){
                supportedCurrencies = currencyPksMap.get(payerAcctBank.getPkValue());
            }else if(accountCash != null){
                supportedCurrencies = cashCurrencyPksMap.get(accountCash.getPkValue());
            }
            Long payCurId = info.getLong("currency.id");
            //异币别时使用付款币别
            if (info.getBoolean("isdiffcur")) {
                // For a different-currency bill the payment currency is checked against the
                // account instead of the bill currency.
                payCurId = info.getLong("dpcurrency" + "." + "id");
            }
            if (supportedCurrencies != null && !supportedCurrencies.contains(payCurId)) {
                String errorMsg = ResManager.loadKDString("请重新选择付款账户，当前币别不支持。", "AgentPaySubmitImpl_4", "fi-cas-business");
                addErrorMessage(dataEntity, errorMsg);
            }


            // 保存服务校验
            AgentPayBillFactory.getSaveService().validate(info);

            //付款类型的业务类型为空时提示
            DynamicObject pt = info.getDynamicObject("paymenttype");
            // A missing payment type yields a null biztype, so it gets the same message as an
            // empty biztype.
            String biztype = Optional.ofNullable(pt)
                .map(value -> value.getString("biztype"))
                .orElse(null);
            if (StringUtils.isEmpty(biztype)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。","CheckUtils_6", "fi-cas-common"));
            }

            //校验金额是否相等
            if (info.getBoolean("isencryption")) {
                // Encrypted bills compare payamount with the encrypted entry amount field and
                // other bills with e_amount; a null result means the totals agree.
                String resMsg = CheckUtils.checkAmtEqualEAmt(info, "payamount","e_encryptamount" );
                if(null != resMsg){
                    addErrorMessage(dataEntity,resMsg );
                }
            } else {
                String resMsg = CheckUtils.checkAmtEqualEAmt(info, "payamount","e_amount" );
                if(null != resMsg){
                    addErrorMessage(dataEntity,resMsg );
                }

            }

            //跨境支付时交易类型必填；银企互联付款时校验分录收款信息
            boolean isCrossPay = info.getBoolean("iscrosspay");
            DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
            // A cross-border bill without a transaction type gets only this message, and all
            // per-row payee checks in the else branch are skipped for it.
            if (isCrossPay && crossTranType == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付时，交易类型必填。", "AgentPaySubmitImpl_14", "fi-cas-business"));
            } else {
                // The channel is a bill-level value tested for each row, so on a channel other
                // than bank-link no row is checked.
                for (int i = 0; i < entry.size(); i++) {
                    //付款渠道为银企互联
                    if(PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))){
                        //非跨境支付，或跨境支付但交易类型不是BOCHK05时，校验收款账号和收款银行
                        if (!isCrossPay || !crossTranType.getString("number").equals("BOCHK05")) {
                            String errorMsg;
                            if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                                    && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                errorMsg = String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business"), i + 1);
                                addErrorMessage(dataEntity, errorMsg);
                            }
                            if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                                    && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                errorMsg = String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business"), i + 1);
                                addErrorMessage(dataEntity, errorMsg);
                            }
                        }else {
                            if (crossTranType.getString("number").equals("BOCHK05")) {
                                // Under BOCHK05 the row's paymentterm picks which payee detail is
                                // required; a term matching none of the four values adds no
                                // term-specific message.
                                String paymentTerm = entry.get(i).getString("paymentterm");
                                if (ProceedsTypeEnum.ZERO.getValue().equals(paymentTerm)) {
                                    String errorMsg;
                                    if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                                            && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        errorMsg = String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business"), i + 1);
                                        addErrorMessage(dataEntity, errorMsg);
                                    }
                                    if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                                            && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        errorMsg = String.format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business"), i + 1);
                                        addErrorMessage(dataEntity, errorMsg);
                                    }
                                } else if (ProceedsTypeEnum.ONE.getValue().equals(paymentTerm)) {
                                    if (CasHelper.isEmpty(entry.get(i).getString("paymentfps"))) {
                                        String errorMsg = String.format(ResManager.loadKDString("分录第%s行：收款人FPS账号不能为空。", "AgentPaySubmitImpl_9", "fi-cas-business"), i + 1);
                                        addErrorMessage(dataEntity, errorMsg);
                                    }
                                } else if (ProceedsTypeEnum.TWO.getValue().equals(paymentTerm)) {
                                    // The area code is checked only when a mobile number is
                                    // present, so a row missing both gets only the phone message.
                                    if (CasHelper.isEmpty(entry.get(i).getString("mobile"))) {
                                        String errorMsg = String.format(ResManager.loadKDString("分录第%s行：收款人电话不能为空。", "AgentPaySubmitImpl_11", "fi-cas-business"), i + 1);
                                        addErrorMessage(dataEntity, errorMsg);
                                    } else {
                                        if (CasHelper.isEmpty(entry.get(i).getString("paymentareacode"))) {
                                            String errorMsg = String.format(ResManager.loadKDString("分录第%s行：收款人地区码不能为空。", "AgentPaySubmitImpl_10", "fi-cas-business"), i + 1);
                                            addErrorMessage(dataEntity, errorMsg);
                                        }
                                    }
                                } else if (ProceedsTypeEnum.three.getValue().equals(paymentTerm)) {
                                    if (CasHelper.isEmpty(entry.get(i).getString("recemail"))) {
                                        String errorMsg = String.format(ResManager.loadKDString("分录第%s行：收款方邮箱不能为空。", "AgentPaySubmitImpl_12", "fi-cas-business"), i + 1);
                                        addErrorMessage(dataEntity, errorMsg);
                                    }
                                }
                                // Whatever the term, a row with inforpayment switched on must also
                                // carry a notification email.
                                if (entry.get(i).getBoolean("inforpayment") && CasHelper.isEmpty(entry.get(i).getString("informrecemail"))) {
                                    String errorMsg = String.format(ResManager.loadKDString("分录第%s行：请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。", "AgentPaySubmitImpl_13", "fi-cas-business"), i + 1);
                                    addErrorMessage(dataEntity, errorMsg);
                                }
                            }
                        }
                    }

                }
            }

        }
    }
}
