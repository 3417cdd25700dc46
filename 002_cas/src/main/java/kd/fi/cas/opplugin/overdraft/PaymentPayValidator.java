/*
 * Rejects pay bills on two grounds. The first is a bill still locked in a distributed transaction,
 * unless the isLock option variable is exactly "true". The second is a payer bank account that is
 * an internal account, when the bill is not from bei_intelpay and paymentIdentify returns true.
 * Locked ids and internal account ids are each fetched in one batch before the per-bill loop.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentPayValidator extends AbstractValidator {


    @Override
    public Set<String> preparePropertys() {
        // Adds paymentidentify to the fields loaded for the bills this validator receives.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("paymentidentify");
        return preparePropertys;
    }

    @Override
    public void validate() {

        // Bills without a payer account are left out of the internal-account lookup.
        Set<Long> accBankIds = Arrays.stream(this.dataEntities).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank")))
                .map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIds);
        // mpc事务还未结束，查看是否在事务中
        List<String> ids = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getString("id"))
                .collect(Collectors.toList());
        // 获取已经加锁的事务单据列表
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        // Defaults to "false"; only the exact string "true" lets locked bills through.
        String isLock = "false";
        if (this.getOption().containsVariable("isLock")) {
            isLock = this.getOption().getVariableValue("isLock");
        }
        // isLock 为 true 时，事务中的单据也允许继续操作
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObject payerAcctBank = entity.getDynamicObject("payeracctbank");
            //事务相关增加校验
            if (!"true".equals(isLock) && lockedIds.contains(entity.getString("id"))) {
                // The bill's id is among those locked by a transaction, and isLock does not allow
                // it.
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            String sourceBillType = (String) entity.get("sourcebilltype");
            // A bill from bei_intelpay is exempt; otherwise an internal payer account plus
            // paymentIdentify true is rejected.
            if (!"bei_intelpay".equals(sourceBillType) && payerAcctBank != null && ifmAccIds.contains(payerAcctBank.getLong("id")) && PaymentBillPluginHelper.paymentIdentify(entity)) {
                String error = ResManager.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
        }
    }
}
