/*
 * Checks each reconciliation rule bill before save, reporting one error per bill. A bill with no
 * entries fails. Otherwise the first row whose rule name is empty, or whose applicable-condition
 * text is empty, is reported by its seq value.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;

/**
 * 
 * <p>对账规则保存校验器</p>
 *
 */
public class ReconciliationlRuleValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Declared outside the loop, so it is cleared after each failing bill is reported.
		String errorMessage = "";
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
			// With no entries the row loop below does not run, so this message is the one
			// reported.
			if(entryentitys.size() == 0) {
				errorMessage = ResManager.loadKDString("保存失败。分录未检测到数据录入。", "BankStatementManualCommitValidator_8", "fi-cas-opplugin", new Object[0]);
			}
			
			// The rule name is checked before the condition text, and the loop stops at the first
			// faulty row, so a bill reports at most one row.
			for (DynamicObject entrydy : entryentitys) {
				if (CasHelper.isEmpty(entrydy.getString("e_rulesname"))) {
					errorMessage = String.format(ResManager.loadKDString("保存失败。第%s行：对账规则为空，请重新编辑后保存。", "ReconciliationlRuleValidator_1", "fi-cas-opplugin", new Object[0]),entrydy.get("seq"));
					break;
				}else if (CasHelper.isEmpty(entrydy.getString("e_datafilterdesc"))) {
					errorMessage = String.format(ResManager.loadKDString("保存失败。第%s行适用条件为空，请重新编辑后保存。", "ReconciliationlRuleValidator_2", "fi-cas-opplugin", new Object[0]),entrydy.get("seq"));
					break;
				}
			}
			
			if(!CasHelper.isEmpty(errorMessage)) {
				addErrorMessage(dataEntity, errorMessage);
				// Clears the message, so the later bills in the batch are still checked.
				errorMessage = "";
			}
		}

	}

}
