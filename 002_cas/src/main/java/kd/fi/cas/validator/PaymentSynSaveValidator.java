/*
 * Checks payment bills on save against rules about inner accounts. A first pass over the batch
 * gathers the payer and payee account ids of every bill into one set. A single
 * PayBillCrossHelper.getIfmAccIds call turns that set into the ids treated as inner accounts, and
 * a second pass judges each bill against them. Bills whose bill type is PAYBILL_SYN must carry a
 * payee account number and bank, must not pay between one account and itself, and must not mix an
 * inner account with a bank account. Outside that block, a bank account paying an inner account is
 * rejected unless the source bill type is fca_transupbill.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;

/**
 * @Description:付款单关于内部账户警告校验器
 **/
public class PaymentSynSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PaymentSynSaveValidator.class);

    @Override
    public Set<String> preparePropertys(){
        // Adds the bill type and both account fields, which validate reads, to the properties
        // loaded for each bill.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billtype");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payeeacctbank");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // Ids from the whole batch are gathered first so that the inner-account lookup runs once
        // rather than once per bill.
        Set<Long> accBankIds = new HashSet<>();
        for(ExtendedDataEntity dataEntity : dataEntities ){
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            if(CasHelper.isNotEmpty(payerAcctBank)) {
                accBankIds.add(payerAcctBank.getLong("id"));
            }
            // The payee account is read as a bare id, while the payer account is read as an object
            // and its id is taken from it.
            long payeeAcctBank = info.getLong("payeeacctbank");
            if(CasHelper.isNotEmpty(payeeAcctBank)) {
                accBankIds.add(payeeAcctBank);
            }
        }
        Set<Long> ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIds);
        for(ExtendedDataEntity data : dataEntities ){
            DynamicObject info = data.getDataEntity();
            DynamicObject billType = info.getDynamicObject("billtype");
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            // An empty payer account counts as not inner.
            boolean isPayerInnerAcc = CasHelper.isEmpty(payerAcctBank) ? false : ifmAccIds.contains(payerAcctBank.getLong("id"));
            long payeeAcctBank = info.getLong("payeeacctbank");

            boolean isPayeeInnerAcc = ifmAccIds.contains(payeeAcctBank);
            if(billType != null && BillTypeConstants.PAYBILL_SYN.equals(billType.getPkValue())){
                if(StringUtils.isBlank(info.getString("payeebanknum"))){//收款账号
                    addErrorMessage(data, String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                            ResManager.loadKDString("收款账号", "PaymentSubmitImpl_5", "fi-cas-business")));
                }
                if(info.get("payeebank") == null && CasHelper.isEmpty(info.getString("payeebankname"))){//收款银行
                    addErrorMessage(data, String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                            ResManager.loadKDString("收款银行", "PaymentSubmitImpl_5_1", "fi-cas-business")));
                }
                if(CasHelper.isNotEmpty(payerAcctBank) && payeeAcctBank != 0L) {
                    if(payerAcctBank.getLong("id") == payeeAcctBank){
                        addErrorMessage(data, ResManager.loadKDString("转账失败：同名转账不支持同一银行账号之间的转账。", "PaymentSynSaveValidator_0", "fi-cas-opplugin"));
                    }
                }
                // With no payee account the mixed-account check is skipped, and continue also
                // skips the source-bill-type check below for this bill.
                if(CasHelper.isEmpty(payeeAcctBank)) {
                    continue;
                }

                // isDifferent is true when both sides are inner or both are not, the same as
                // isPayerInnerAcc == isPayeeInnerAcc, so the error fires only when exactly one
                // side is inner.
                boolean isDifferent = (isPayerInnerAcc && isPayeeInnerAcc) || (!isPayerInnerAcc && !isPayeeInnerAcc);
                if(!isDifferent) {
                    addErrorMessage(data, ResManager.loadKDString("同名转账不支持银行账户和内部账户之间的转账。", "PaymentSynSaveValidator_1", "fi-cas-opplugin"));
                }
            }
            String sourceBillType = (String) info.get("sourcebilltype");
            // Applies to any bill type that reaches this point. For example, a payer id missing
            // from ifmAccIds, a payee id found in it and a source type other than fca_transupbill
            // is rejected. A PAYBILL_SYN bill in that state gets this error as well as the one
            // above.
            if (!"fca_transupbill".equals(sourceBillType) && !isPayerInnerAcc && isPayeeInnerAcc) {
                addErrorMessage(data, ResManager.loadKDString("付款单不支持银行账户对内部账户付款。", "PaymentBillInnerAccountValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
