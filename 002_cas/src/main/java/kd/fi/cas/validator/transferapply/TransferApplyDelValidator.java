/*
 * Blocks deleting a transfer application unless its bill status equals the save status, and also
 * rejects any application that has been flagged as void.
 */
package kd.fi.cas.validator.transferapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 转账申请单-删除校验器
 */
public class TransferApplyDelValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject tPayApply = dataEntity.getDataEntity();
            // 单据状态
            String status = tPayApply.getString("billstatus");
            if (!BillStatusEnum.SAVE.getValue().equals(status)) {
                // 只有暂存的才允许删除。
                addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的才允许删除。", "TransferApplyDelValidator_0", "fi-cas-opplugin"));
            }

            // This check is separate from the status check, so a voided bill that is not in save
            // status gets both messages.
            if (tPayApply.getBoolean("invalidflag")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已作废。无法进行业务操作。", "TransferApplyInvalidValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
