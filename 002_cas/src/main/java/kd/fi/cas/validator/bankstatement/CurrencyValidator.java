/*
 * Rejects statements whose currency is not among the currencies set on their bank account. Each
 * account's currency ids are cached, so bills sharing an account query AccountBankHelper once per
 * run.
 */
package kd.fi.cas.validator.bankstatement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AccountBankHelper;

public class CurrencyValidator extends AbstractValidator {

	@Override
	public void validate() {	
		this.verify(this.dataEntities);
	}
	
	private void verify(ExtendedDataEntity[] dataEntities){
		if(dataEntities==null || dataEntities.length==0) {
			return;
		}
		// Keyed by bank account id and local to this call, so nothing is cached between runs.
		Map<Long, Set<Long>> accountbankCurrencies = new HashMap<Long, Set<Long>>(1);
		String erorMsg = ResManager.loadKDString("保存失败，币种必须是银行账户设置的币种。", "CurrencyValidator_0", "fi-cas-opplugin", new Object [0]);
		for(ExtendedDataEntity data : dataEntities) {
			DynamicObject accountbank = data.getDataEntity().getDynamicObject("accountbank");
			// Bills missing an account or a currency are not checked.
			if(accountbank != null) {
				DynamicObject currency = data.getDataEntity().getDynamicObject("currency");
				if(currency != null) {
					Long accountbankId = (Long)accountbank.getPkValue();
					Set<Long> accountBankCurrIds = accountbankCurrencies.get(accountbankId);
					if(accountBankCurrIds == null) {
						accountBankCurrIds = AccountBankHelper.getCurrencyPks((long)accountbankId);
						accountbankCurrencies.put(accountbankId, accountBankCurrIds);
					}
					// A null currency set from the helper adds no error.
					if(accountBankCurrIds!=null && !accountBankCurrIds.contains((Long)currency.getPkValue())){
						this.addErrorMessage(data, erorMsg);
					}
				}
			}
		}
		
	}

}
