/*
 * Checks each entry of a transfer application at audit time for unusable bank accounts, and for a
 * payment channel that the payer account or settlement type does not allow. preparePropertys makes
 * sure each entry's payer account, payee account, payment channel and settlement type are loaded.
 * validate walks every entry of every entity and calls validateAccountStatus and then
 * validatePaymentChannel with those values. Errors are collected with addErrorMessage instead of
 * thrown, so one entity can gather several messages, one set per faulty entry.
 */
package kd.fi.cas.validator.transferapply;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 转账申请单-审核校验器
 */
public class TransferApplyAuditValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public Set<String> preparePropertys() {
        // The entry fields are added to the selector set the base class returns, so the entries
        // read in validate carry these values.
        Set<String> selectors = super.preparePropertys();
        selectors.add("cas_transferapply_entry.e_payeraccbank");
        selectors.add("cas_transferapply_entry.e_payeeaccbank");
        selectors.add("cas_transferapply_entry.e_paymentchannel");
        selectors.add("cas_transferapply_entry.e_settlementtype");
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // 获取每条分录的付款银行账号、收款银行账号、支付渠道和结算方式
            DynamicObjectCollection payEntries = dynamicObject.getDynamicObjectCollection("cas_transferapply_entry");
            for (DynamicObject payEntry : payEntries) {
                DynamicObject payerAcc = payEntry.getDynamicObject("e_payeraccbank");
                DynamicObject payeeAcc = payEntry.getDynamicObject("e_payeeaccbank");
                String paymentChannel = payEntry.getString("e_paymentchannel");
                DynamicObject settlementType = payEntry.getDynamicObject("e_settlementtype");

                // Both checks run for every entry, so one entry can raise account errors and
                // channel errors together.
                validateAccountStatus(dataEntity, payerAcc, payeeAcc);
                validatePaymentChannel(dataEntity, payerAcc, settlementType, paymentChannel);
            }
        }
    }

    /**
     * A missing payer account passes here with no message, while a missing payee account is an
     * error. A payer account that is closed or frozen gets its own message for each state, but a
     * payee account is rejected only when it is closed.
     */
    private void validateAccountStatus(ExtendedDataEntity dataEntity, DynamicObject payerAcc, DynamicObject payeeAcc) {
        // Validate payerAcc
        if (!EmptyUtil.isEmpty(payerAcc)) {
            String payerAcctStatus = payerAcc.getString("acctstatus");
            String payerAccountNumber = payerAcc.getString("bankaccountnumber");

            if (BankAcctStatusEnum.CLOSED.getValue().equals(payerAcctStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_0", SYSTEM_TYPE), payerAccountNumber));
            } else if (BankAcctStatusEnum.FREEZE.getValue().equals(payerAcctStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账号（%1s）账户状态为冻结，无法操作。", "AccountBankValidator_1", SYSTEM_TYPE), payerAccountNumber));
            }
        }

        // Validate payeeAcc
        if (!EmptyUtil.isEmpty(payeeAcc)) {
            String payeeAcctStatus = payeeAcc.getString("acctstatus");
            String payeeAccountNumber = payeeAcc.getString("bankaccountnumber");

            if (BankAcctStatusEnum.CLOSED.getValue().equals(payeeAcctStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款账号（%1s）账户状态为已销户，无法操作。", "AccountBankValidator_2", SYSTEM_TYPE), payeeAccountNumber));
            }
        } else {
            addErrorMessage(dataEntity, ResManager.loadKDString("收款账号不能为空。", "AccountBankValidator_4", SYSTEM_TYPE));
        }
    }

    public void validatePaymentChannel(ExtendedDataEntity dataEntity, DynamicObject payerAccBank, DynamicObject settlementType, String paymentChannel) {
        // Without a channel or a payer account there is nothing to compare, so all three channel
        // checks are skipped.
        if (StringUtils.isBlank(paymentChannel) || payerAccBank == null) {
            return;
        }

        // 网上银行校验
        if (PaymentChannelEnum.ONLINEBANK.getValue().equals(paymentChannel) && !payerAccBank.getBoolean("isopenbank")) {
            addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通网上银行。", "AccountBankValidator_5", SYSTEM_TYPE));
        }
        // 银企接口校验
        if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel) && !payerAccBank.getBoolean("issetbankinterface")) {
            addErrorMessage(dataEntity, ResManager.loadKDString("付款账户未开通银企接口。", "AccountBankValidator_6", SYSTEM_TYPE));
        }
        // 结算方式-支付渠道范围校验
        if (settlementType != null) {
            String paymentChannelRange = settlementType.getString("paymentchannel");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(paymentChannelRange)) {
                // The settlement type's range is a comma-separated list with empty items dropped.
                // A range of "X,,Y" gives {X, Y}, so channel Z is rejected. An empty range allows
                // any channel.
                Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(","))
                        .filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toSet());
                if (!paymentChannels.contains(paymentChannel)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道需在结算方式限定范围内。", "TransferApplyEntryValidator_7", SYSTEM_TYPE));
                }
            }
        }
    }
}
