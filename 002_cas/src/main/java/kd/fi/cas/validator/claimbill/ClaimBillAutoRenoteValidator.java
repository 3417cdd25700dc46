/*
 * Walks each claim bill's entry rows. For each row whose core bill is a payment or agent payment
 * bill, it checks by id that that bill still exists.
 */
package kd.fi.cas.validator.claimbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 认领单自动退票校验：认领明细关联的核心单据为付款单或代发单时，该单据须存在。
 */
public class ClaimBillAutoRenoteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                String coreBillType = row.getString("e_corebilltype");
                long coreBillId = row.getLong("e_corebillid");
                // Rows with no core bill id or with any other core bill type are ignored.
                if (coreBillId == 0L || !("cas_paybill".equals(coreBillType) || "cas_agentpaybill".equals(coreBillType))) {
                    continue;
                }
                // Runs one exists query per qualifying row, against the entity named by the row's
                // type.
                if (!QueryServiceHelper.exists(coreBillType, new QFilter("id", "=", coreBillId).toArray())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("认领明细关联的付款单据不存在。",
                            "ClaimBillAutoRenoteValidator_0", "fi-cas-opplugin"));
                    // Stops at the first missing bill, so a claim bill gets at most one such error
                    // however many rows point to missing bills.
                    break;
                }
            }
        }
    }
}
