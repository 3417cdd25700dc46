/*
 * Refuses each bill whose settletype BaseDataHelper.isSettleTypeVirtual judges virtual, adding one
 * localized message per bill; bills that fail this test pass unchanged.
 */
package kd.fi.cas.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 代发单虚拟结算校验：代发单不支持虚拟结算方式
 */
public class AgentBillVirtualValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (BaseDataHelper.isSettleTypeVirtual(dataEntity.getDataEntity().getDynamicObject("settletype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("代发单不支持虚拟结算方式。", "AgentBillVirtualValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
