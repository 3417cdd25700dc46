/*
 * Refuses cancelling an entrustment for each bill that has no delegated org, or that has
 * downstream bills of its own entity of which at least one is no longer saved; a delegated bill
 * with no downstream bills passes.
 */
package kd.fi.cas.validator.entrust;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单、代发单撤销委托校验：单据须已委托其他组织，且受托方生成的下游单据仍为暂存。
 */
public class PaymentOrAgentCancelEntrustValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObject("delegorg") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据未委托其他组织，不能撤销委托。", "PaymentOrAgentCancelEntrustValidator_0", "fi-cas-opplugin"));
                continue;
            }
            String entityName = bill.getDataEntityType().getName();
            // The bill's own entity name is passed as both source and target, so only downstream
            // bills of that same entity are found, and the next query searches that entity too.
            Set<Long> targetIds = CasBotpHelper.getDestBillBySrcBill(entityName, bill.getLong("id"), entityName);
            if (EmptyUtil.isEmpty(targetIds)) {
                continue;
            }
            // One query covers all targets: a single target whose status differs from SAVE makes
            // exists true and refuses the bill.
            QFilter notSaved = new QFilter("id", "in", targetIds).and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
            if (QueryServiceHelper.exists(entityName, notSaved.toArray())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("受托方已处理下游单据，不能撤销委托。", "PaymentOrAgentCancelEntrustValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
