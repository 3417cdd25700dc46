/*
 * Validates payment bills before submit against settlement-type and account-type rules for digital
 * currency wallets. When the settlement type is a wallet type, the business type must be present
 * and be one of top-up, cash deposit or transfer. The payer and payee accounts' iselecpayment
 * flags must then fit that business type. When the settlement type is not a wallet type, neither
 * the payer nor the payee account may be a wallet account. Errors are added per bill and can
 * accumulate, because most checks do not stop later ones.
 */
package kd.fi.cas.validator.pay;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 数币提交校验
 */
public class PaymentDcepSubmitValidator extends AbstractValidator {

    /**
     * Adds the bill fields these checks read to the set that the framework loads for validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billtype");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("businesstype");
        preparePropertys.add("institutioncode");
        preparePropertys.add("institutionname");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject info = data.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            // This flag picks between the wallet-rules branch and the non-wallet branch below.
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if (isDcep) {
                String businessType = info.getString("businesstype");
                // An empty business type adds one error and skips every account check for this
                // bill.
                if (EmptyUtil.isEmpty(businessType)) {
                    addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，业务类型不允许为空。", "PaymentDcepSubmitValidator_4",
                            "fi-cas-opplugin", new Object[0]));
                } else {
                    // An unsupported business type still falls through to the account checks, so
                    // the same bill may receive further messages.
                    if (!(PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType) || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType) || PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType))) {
                        addErrorMessage(data, ResManager.loadKDString("结算方式为数币钱包，业务类型请选择“数币充值”或“数币存现”或“数币转账”。", "PaymentDcepSubmitValidator_5", "fi-cas-opplugin", new Object[0]));
                    }
                    DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                    // Account rules run only when a payer account is set. The payee account is
                    // fetched by id through the helper, so a missing id leaves it null.
                    if (EmptyUtil.isNoEmpty(payAccBank)) {
                        boolean isElecPaymentPay= payAccBank.getBoolean("iselecpayment");
                        long recAccBankId = info.getLong("payeeacctbank");
                        DynamicObject recAccBank = getRecAccountBank(recAccBankId);

                        if(recAccBank!=null){
                            boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                            // Top-up requires a bank payer and a wallet payee. For example, payer
                            // iselecpayment true with payee true fails on the payer side. Cash
                            // deposit requires the reverse combination.
                            if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
                                if (isElecPaymentPay || !isElecPaymentRec) {
                                    addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币充值的业务，付款方需为银行账户，收款方需为钱包账户。", "PaymentDcepSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                                }
                            } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                                if (!isElecPaymentPay || isElecPaymentRec) {
                                    addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币存现的业务，付款方需为钱包账户，收款方需为银行账户。", "PaymentDcepSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
                                }
                            }
                        }else {
                            // With no payee account found, top-up and cash deposit both fail,
                            // because the payee side cannot be confirmed. Transfer is handled
                            // separately below.
                            if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
                                addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币充值的业务，付款方需为银行账户，收款方需为钱包账户。", "PaymentDcepSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                            } else if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                                addErrorMessage(data, ResManager.loadKDString("已选择业务类型为数币存现的业务，付款方需为钱包账户，收款方需为银行账户。", "PaymentDcepSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
                            }
                        }

                        // For a transfer, the payer must be a wallet account whether or not a
                        // payee account was found.
                        if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                            if (!isElecPaymentPay) {
                                addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。", "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                            }
                            String payeeType = info.getString("payeetype");
                            if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType) || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType) || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                                // Payees of the company type are always checked. A supplier or
                                // customer is checked only when getInternalOrg resolves it to an
                                // internal org for the bill's org. If the payee id is empty, the
                                // check stays on.
                                boolean checkInternalOrg = true;
                                if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                                    long payeeId = info.getLong("payee");
                                    if (EmptyUtil.isNoEmpty(payeeId)) {
                                        DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeType, "id");
                                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                        checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                                    }
                                }
                                String payeebanknum = info.getString("payeebanknum");
                                DynamicObject payerAccBankInf = AccountBankHelper.getAccountByNumber(payeebanknum);
                                // Fails when no account is found by the payee bank number, or when
                                // one is found but is not a wallet. Both cases use the same
                                // message as the payer-side transfer error.
                                if (checkInternalOrg && ((EmptyUtil.isNoEmpty(payerAccBankInf) && !payerAccBankInf.getBoolean("iselecpayment")) || EmptyUtil.isEmpty(payerAccBankInf))) {
                                    addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。", "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }else {
                // 结算方式为非数币，则付款账户不能为钱包账户
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                if(EmptyUtil.isNoEmpty(payAccBank)){
                    // The payer account is reloaded by its id so that iselecpayment is read from
                    // the account record itself.
                    payAccBank = getRecAccountBank(payAccBank.getLong("id"));
                    if (payAccBank!=null) {
                        boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                        if (isElecPaymentPay) {
                            addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。", "PaymentDcepSubmitValidator_6",
                                    "fi-cas-opplugin", new Object[0]));
                        }
                    }
                    //收款账户
                    long recAccBankId = info.getLong("payeeacctbank");
                    DynamicObject recAccBank = getRecAccountBank(recAccBankId);
                    if(recAccBank!=null){
                        boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");
                        if (isElecPaymentRec) {
                            addErrorMessage(data, ResManager.loadKDString("结算方式为数笔钱包，收款账户才能是钱包账户。", "PaymentDcepSubmitValidator_7",
                                    "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }
            }

        }
    }

    /**
     * Looks up the account only when EmptyUtil treats the id as non-empty, and returns null
     * otherwise. Callers null-check the result before reading its flags.
     */
    private DynamicObject getRecAccountBank(long recAccBankId) {
        DynamicObject recAccBank = null;
        if(EmptyUtil.isNoEmpty(recAccBankId)){
            recAccBank = AccountBankHelper.getAccountBankById(recAccBankId);
        }
        return  recAccBank;
    }
}
