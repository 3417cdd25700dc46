/*
 * Requires the operation variable selectedRowsData to be present and non-empty before a match can
 * be cancelled.
 */
package kd.fi.cas.validator.smartmatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * 撤销匹配校验：须传入要撤销的匹配结果（操作变量 selectedRowsData）。
 */
public class CancelMatchOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // With no bills there is nothing to attach a message to.
        if (this.dataEntities.length == 0) {
            return;
        }
        String selected = getOption().containsVariable("selectedRowsData") ? getOption().getVariableValue("selectedRowsData") : null;
        if (EmptyUtil.isEmpty(selected)) {
            // The variable belongs to the whole operation, so only the first bill gets the
            // message.
            this.addErrorMessage(this.dataEntities[0], ResManager.loadKDString("请选择要撤销匹配的记录。", "CancelMatchOpValidator_0", "fi-cas-opplugin"));
        }
    }
}
