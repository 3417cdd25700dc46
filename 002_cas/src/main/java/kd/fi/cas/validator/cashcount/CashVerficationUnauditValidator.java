/*
 * Refuses unaudit of any cash count sheet whose billstatus is not the audited value, adding one
 * error per such sheet.
 */
package kd.fi.cas.validator.cashcount;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 现金盘点表反审核校验：只有已审核的盘点表可以反审核
 */
public class CashVerficationUnauditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A null status fails as well, since the comparison starts from the enum value.
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核的现金盘点表才能反审核。", "CashVerficationUnauditValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
