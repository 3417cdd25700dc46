/*
 * Blocks submission of each bank statement already marked as matched by its ischeck flag, naming
 * its billno in the error.
 */
package kd.fi.cas.validator.bankstatement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 已勾对的单据不允许提交
 */
public class IsCheckValidator extends AbstractValidator {

	@Override
	public void validate() {
		for(ExtendedDataEntity data : this.dataEntities){
			verifyIsCheck (data);
		}
	}
	
	private void verifyIsCheck(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		boolean isCheck = bill.getBoolean("ischeck");
		if(isCheck) {
			// The bill number is read only for the message; an unmatched bill adds nothing.
			String billNo = bill.getString("billno");
			String msg = String.format(ResManager.loadKDString("单据编号“%s”已勾对，不允许提交。", "IsCheckValidator_0", "fi-cas-opplugin",
	                new Object[0]), billNo);
			this.addErrorMessage(dataEntity, msg);	
		}	
	}

}
