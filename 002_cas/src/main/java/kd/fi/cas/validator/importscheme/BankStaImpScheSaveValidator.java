/*
 * Refuses saving each bank statement import scheme whose main field mapping entry has no rows.
 */
package kd.fi.cas.validator.importscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银行对账单引入方案保存校验：主要字段对应不能为空
 */
public class BankStaImpScheSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only whether the main mapping entry has rows is checked; what the rows map, and any
            // other entry, is not looked at.
            if (bill.getDynamicObjectCollection("entryentity_main").isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请设置引入方案的主要字段对应关系。", "BankStaImpScheSaveValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
