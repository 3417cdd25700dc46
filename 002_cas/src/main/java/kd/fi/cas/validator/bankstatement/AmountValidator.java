/*
 * Requires each bank statement to carry exactly one non-negative amount, either debit or credit,
 * and reports only the first rule it breaks.
 */
package kd.fi.cas.validator.bankstatement;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AmountValidator extends AbstractValidator {

	@Override
	public void validate() {
		for(ExtendedDataEntity data : this.dataEntities){
		   verifyAmount (data);
		}
	}

	private boolean verifyAmount(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		BigDecimal debitAmount = bill.getBigDecimal("debitamount");
		BigDecimal creditAmount = bill.getBigDecimal("creditamount");
		//借方金额与贷方金额都不为0，且都有值
		if(debitAmount.compareTo(BigDecimal.ZERO)!=0&&creditAmount.compareTo(BigDecimal.ZERO)!=0) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("“借方金额”、“贷方金额”不能同时为0，不能同时有值。", "AmountValidator_0", "fi-cas-opplugin",
	                new Object[0]));
			return false;
		}
		//借方与贷方都为0
		if(debitAmount.compareTo(BigDecimal.ZERO)==0&&creditAmount.compareTo(BigDecimal.ZERO)==0) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("借方金额、贷方金额必须有一个不为0。", "AmountValidator_1", "fi-cas-opplugin",
	                new Object[0]));
			return false;
		}
		// Reached only when exactly one amount is nonzero, so debit -5 with credit 0 fails here.
		if(debitAmount.compareTo(BigDecimal.ZERO)<0) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("借方金额不能小于0。", "AmountValidator_2", "fi-cas-opplugin",
	                new Object[0]));
			return false;
		}
		if(creditAmount.compareTo(BigDecimal.ZERO)<0) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("贷方金额不能小于0。", "AmountValidator_3", "fi-cas-opplugin",
	                new Object[0]));
			return false;
		}
		return true;
		
	}

}
