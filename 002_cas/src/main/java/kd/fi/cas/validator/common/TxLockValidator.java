/*
 * Refuses an operation on any payment or receipt bill that currently holds a pay or receive mutex
 * lock; other entity types pass. The lock is looked up by a key built from a prefix and the bill
 * id, in a group built from the prefix and the entity name.
 */
package kd.fi.cas.validator.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.MutexServiceHelper;

/**
 * 锁定校验：单据正在付款或收款处理中（持有付款/收款业务锁）时，不允许其他操作。
 */
public class TxLockValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String entityName = bill.getDataEntityType().getName();
            // The keys are the ones the pay and receive operations lock under.
            String prefix;
            if ("cas_paybill".equals(entityName)) {
                prefix = "pay";
            } else if ("cas_recbill".equals(entityName)) {
                prefix = "rec";
            } else {
                continue;
            }
            // E.g. a payment bill with id 42 is looked up as key pay42 in group
            // paylockcas_paybill.
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(prefix + bill.getString("id"), entityName,
                    prefix + "lock" + entityName);
            // A null or empty lock info means no lock is held.
            if (lockInfo != null && !lockInfo.isEmpty()) {
                // The message names the locked bill by its number.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。",
                        "TxLockValidator_0", "fi-cas-opplugin"), bill.getString("billno")));
            }
        }
    }
}
