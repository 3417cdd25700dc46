/*
 * Checks different-currency and cross-border fields on each selected payment entity. Errors are
 * added without stopping, so one entity can collect several messages. A different-currency payment
 * must use two different currencies, and may carry an optional six-digit contract number. A
 * cross-border payment needs a trade type, and any expected date may be at most 50 days after
 * today.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.fi.cas.util.DateUtils;

public class PaymentCrossTranValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			boolean isdiffcur = info.getBoolean("isdiffcur");
			if(isdiffcur){//异币种
				DynamicObject currency = info.getDynamicObject("currency");
				DynamicObject recCurrency = info.getDynamicObject("dpcurrency");
				if(currency != null && recCurrency != null
						&& ((Long)currency.getPkValue()).longValue() == ((Long)recCurrency.getPkValue()).longValue()) {
					addErrorMessage(dataEntity, ResManager.loadKDString("收付款币种一致，请选择非异币种付款。", "PaymentCrossTranValidator_0", "fi-cas-opplugin"));
				} else {
					String contractno = info.getString("contractno");
					// An empty contract number passes. "123456" passes, while "12345" or "12a456"
					// fails.
					if(StringUtils.hasLength(contractno)&&(contractno.length() != 6 || !isNumeric(contractno))){
						addErrorMessage(dataEntity, ResManager.loadKDString("兑换合约号必须为六位数字。", "PaymentCrossTranValidator_4", "fi-cas-opplugin"));
					}
				}
			}
			boolean isCrossPay = info.getBoolean("iscrosspay");
			if(isCrossPay){
				DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
				if(crossTranType == null){
					addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付时，交易类型必填。", "PaymentCrossTranValidator_5", "fi-cas-opplugin"));
				}
				Date expectDate = info.getDate("expectdate");
				if(expectDate != null){
					// The check uses compareTo > 0, so a date exactly equal to today plus 50 days
					// is still accepted.
					Date maxDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 50);
					if(expectDate.compareTo(maxDate) > 0){
						addErrorMessage(dataEntity, ResManager.loadKDString("系统仅支持50天内的预约交易，期望付款日期不得超出范围。", "PaymentCrossTranValidator_3", "fi-cas-opplugin"));
					}
				}
			}

		}
	}
	
	/**
	 * Because "*" also matches the empty string, the length check in validate() is what enforces
	 * six digits.
	 */
	private static final Pattern pattern = Pattern.compile("[0-9]*");
    private boolean isNumeric(String str){   
       return pattern.matcher(str).matches();   
    }  

}
