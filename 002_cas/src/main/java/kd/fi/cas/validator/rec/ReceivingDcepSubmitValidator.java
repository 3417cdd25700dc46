/*
 * On submit, allows digital-currency wallet accounts only with a digital-currency settlement type,
 * for both the receiving account and the payer account. For each entity with a digital-currency
 * settlement type and the wallet-transfer business type, the receiving account must be a wallet
 * account. For company, supplier or customer payers, the payer account found by its number must be
 * a wallet account too. When the settlement type is not digital currency, neither account may be a
 * wallet account. Both branches skip every check when no receiving account is set.
 */
package kd.fi.cas.validator.rec;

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

public class ReceivingDcepSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            //===============收款和付款结算方式需保持数币的一致性==================
            DynamicObject settleType = info.getDynamicObject("settletype");
            // isSettleTypeDcep picks the branch, so a wallet account on a non-digital-currency
            // settlement type falls to the else branch and is rejected.
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if (isDcep) {
                String businessType = info.getString("businesstype");
                DynamicObject recAccBank = info.getDynamicObject("accountbank");
                if (EmptyUtil.isNoEmpty(recAccBank)) {
                    boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");//收款账户是否数币钱包
                    // Under a digital-currency settlement type, only the wallet-transfer business
                    // type is checked, and every other business type passes.
                    if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        if (!isElecPaymentRec) {//收款账户需为数币钱包账户
                            addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。",
                                    "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                        }
                        //付款账户
                        String payerType = info.getString("payertype");//往来户类型
                        if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)
                                || AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)
                                || AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) {
                            String payerAcctbankNum = info.getString("payeracctbanknum");
                            // Starts true, so a company payer is always checked whenever its
                            // account is found.
                            boolean checkInternalOrg = true;
                            //付款方为往来户（供应商或客户），若付款方无内转组织时，则暂不卡控应为钱包户
                            if (!AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                                // For a supplier or customer, payertype also serves as the entity
                                // name for loading the payer. If no internal org links that payer
                                // to this bill's org, the payer account is not required to be a
                                // wallet account.
                                long payerId = info.getLong("payer");
                                DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payerId, payerType, "name");
                                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                            }
                            // An account number that matches no account gives no error.
                            DynamicObject payAccBank = AccountBankHelper.getAccountByNumber(payerAcctbankNum);
                            // If the receiving account also failed above, this adds the same
                            // message to the entity a second time.
                            if (checkInternalOrg && EmptyUtil.isNoEmpty(payAccBank) && !payAccBank.getBoolean("iselecpayment")) {
                                addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。",
                                        "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            } else {
                DynamicObject recAccBank = info.getDynamicObject("accountbank");
                if (EmptyUtil.isNoEmpty(recAccBank)) {
                    boolean isElecPaymentRec = recAccBank.getBoolean("iselecpayment");//收款账户是否数币钱包
                    if (isElecPaymentRec) {//收款账户不能是数币钱包账户
                        addErrorMessage(data, ResManager.loadKDString("结算方式为数笔钱包，收款账户才能是钱包账户。",
                                "PaymentDcepSubmitValidator_7", "fi-cas-opplugin", new Object[0]));
                    }
                    //付款账户
                    String payerAcctbankNum = info.getString("payeracctbanknum");
                    // This check sits inside the receiving account null check, so it runs only
                    // when a receiving account is set.
                    DynamicObject payAccBank = AccountBankHelper.getAccountByNumber(payerAcctbankNum);
                    if (EmptyUtil.isNoEmpty(payAccBank) && payAccBank.getBoolean("iselecpayment")) {//付款账户不能是数币钱包账户
                        addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。",
                                "PaymentDcepSubmitValidator_6", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
