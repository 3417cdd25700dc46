/*
 * Blocks the current operation on any bill that was loaded from the database and whose priority
 * equals the defer value, adding an error message to it. preparePropertys adds the priority field
 * to the properties the framework loads, and validate then reads that field for each entity.
 */
package kd.fi.cas.validator.freeze;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PriorityEnum;

/**
 * @Description 冻结单据校验
 */
public class PaymentBillFreezeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("priority");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity: this.dataEntities){
            DynamicObject info = dataEntity.getDataEntity();
            // 数据从数据库取出时，为true
            boolean fromDatabase = info.getDataEntityState().getFromDatabase();
            // 如果是冻结单据，给出提示
            boolean defer = PriorityEnum.DEFER.getValue().equals(info.getString("priority"));
            // Both conditions must hold. A bill that was not loaded from the database passes even
            // when its priority is set to defer.
            if (fromDatabase && defer) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已冻结，无法进行此操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
