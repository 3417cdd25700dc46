/*
 * Requires every payment bill in the batch to have a bill type and adds an error message to each
 * bill without one. preparePropertys adds the billtype field to the loaded properties so validate
 * can read it.
 */
package kd.fi.cas.validator.pay;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

public class PayBillCommonValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertiesSet = super.preparePropertys();
        // Without billtype in the prepared set, the value read in validate may not have been
        // loaded.
        propertiesSet.add("billtype");
        return propertiesSet;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject billType = info.getDynamicObject("billtype");
            // EmptyUtil.isEmpty decides what counts as missing, and each such bill gets its own
            // error.
            if (EmptyUtil.isEmpty(billType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据类型不能为空。", "PayBillCommonValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }

}
