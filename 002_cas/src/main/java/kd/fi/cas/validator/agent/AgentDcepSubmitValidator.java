/*
 * Checks digital-currency wallet rules on each bill, branching on whether
 * BaseDataHelper.isSettleTypeDcep reports its settlement type as the wallet type. In the wallet
 * branch, a wallet-transfer bill must pay from an account flagged iselecpayment, and each payee
 * account that belongs to an internal party must be flagged too. In the other branch, neither the
 * payer account nor any payee account may be flagged. Both branches read the payer account first
 * and check nothing when it is empty. Errors attach to the bill, so one bill can collect several.
 */
package kd.fi.cas.validator.agent;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>数币相关验证</p>
 * <p>
 * 结算方式 = 数币钱包 且 业务类型 = 数币钱包 时： i）付款账户 = 数币钱包账户 ii）内部收款方的收款账户 = 数币钱包账户
 * 结算方式 != 数币钱包时
 * i) 付款账户不允许是钱包账户
 * ii) 收款账户不允许是钱包账户
 * </p>
 */
public class AgentDcepSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(AgentDcepSubmitValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if (isDcep) {
                String businessType = info.getString("businesstype");
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");

                // With no payer account nothing in the wallet branch is checked, not even the
                // payee accounts.
                if (EmptyUtil.isNoEmpty(payAccBank)) {
                    boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                    // Only the wallet-transfer business type is constrained here; other business
                    // types settled by wallet pass.
                    if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
                        if (!isElecPaymentPay) {
                            // 已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。
                            this.addErrorMessage(data, ResManager
                                    .loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。",
                                            "PaymentDcepSubmitValidator_2", "fi-cas-opplugin", new Object[] {}));
                        }
                        String payeeType = info.getString("payeetype");
                        // Payee accounts are checked only for company, supplier and customer
                        // payees; any other payee type skips the loop.
                        if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)
                                || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                            DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                            for (DynamicObject entry : entryDoc) {
                                // A company payee is always checked; a supplier or customer payee
                                // is checked only when getInternalOrg finds an internal org for it
                                // under the bill's org.
                                boolean checkInternalOrg = true;
                                if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                                    DynamicObject payeeObj = entry.getDynamicObject("payee");
                                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(info.getDynamicObject("org"), payeeObj);
                                    checkInternalOrg = EmptyUtil.isNoEmpty(internalOrg);
                                }
                                String  payeeacctbank = entry.getString("payeeacctbank");
                                // The payee account is looked up by its number. An unknown number
                                // yields no error, while a found account without the flag adds one
                                // message naming that number, so two such entries give two
                                // messages.
                                DynamicObject recAccBank = AccountBankHelper.getAccountByNumber(payeeacctbank);
                                if(checkInternalOrg && EmptyUtil.isNoEmpty(recAccBank)) {
                                    if(!recAccBank.getBoolean("iselecpayment")) {
                                        this.addErrorMessage(data, ResManager.loadKDString("已选择结算方式为数币钱包的业务，收款方账户和付款方账户需均为数币钱包账户。请检查银行账户：%s是否为数币钱包账户。",
                                                "AgentDcepSubmitValidator_0", "fi-cas-opplugin", new Object[] {payeeacctbank}));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                DynamicObject payAccBank = info.getDynamicObject("payeracctbank");
                if (EmptyUtil.isNoEmpty(payAccBank)) {
                    boolean isElecPaymentPay = payAccBank.getBoolean("iselecpayment");
                    // A wallet payer account is rejected here, and the payee check below still
                    // runs.
                    if (isElecPaymentPay) {
                        this.addErrorMessage(data, ResManager.loadKDString("结算方式非数币钱包，付款账户不允许是钱包账户。",
                                "PaymentDcepSubmitValidator_6", "fi-cas-opplugin", new Object[] {}));
                    }
                    DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                    // Collected into a set so repeated account numbers are looked up once, in a
                    // single batch query.
                    Set<String> payeeAcctBanks = entryDoc.stream().map(s -> s.getString("payeeacctbank")).collect(Collectors.toSet());
                    DynamicObject[] recAccBankData = AccountBankHelper.getAccountByNumbers(payeeAcctBanks);
                    if(EmptyUtil.isNoEmpty(recAccBankData)) {
                        // One flagged account among all entries is enough, and it produces a
                        // single error for the bill rather than one per entry.
                        boolean iselecpayment = Arrays.stream(recAccBankData).anyMatch(s -> s.getBoolean("iselecpayment"));
                        if(iselecpayment) {
                            this.addErrorMessage(data, ResManager
                                    .loadKDString("结算方式为数笔钱包，收款账户才能是钱包账户。",
                                            "PaymentDcepSubmitValidator_7", "fi-cas-opplugin", new Object[] {}));
                        }
                    }
                }
            }
        }
        // Logged once after every bill has been checked, not per bill.
        logger.info("AgentDcepSubmitValidator validate end");
    }
}
