/*
 * Checks that required fields are filled on each payment entity. The payee is required unless the
 * payee type is OTHER. Pay currency and a non-zero pay rate are always required. For a
 * different-currency payment, receiving currency, receiving rate and receiving amount are also
 * required. Field labels for the messages come from a localized space-separated string split into
 * an array and read by position.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.AsstActTypeEnum;

public class PaymentDiffPayEmptyValidator extends AbstractValidator {
	

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			if(!AsstActTypeEnum.OTHER.getValue().equals(info.getString("payeetype")) && info.get("payee") == null) {
	            addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款人。", "PaymentDiffPayEmptyValidator_3", "fi-cas-opplugin"));
			}
			//异币种付款必填项目：付款币种、付款汇率、付款金额、收款币种、收款汇率、收款金额
			boolean isdiffcur = info.getBoolean("isdiffcur");
			// The different-currency string has six labels and the same-currency string has three.
			// Indices 3 to 5 are read only in the different-currency branch, so any translation
			// must keep the same label count and order.
			String fnLoadKDString = "";
			if(isdiffcur){//异币种
				fnLoadKDString = ResManager.loadKDString("收款币种 收款汇率 收款金额 付款币种 付款汇率 付款金额", "PaymentDiffPayEmptyValidator_0", "fi-cas-opplugin");
			}else{//同币种
				fnLoadKDString = ResManager.loadKDString("付款币种 付款汇率 付款金额", "PaymentDiffPayEmptyValidator_1", "fi-cas-opplugin");
			}

			String[] fieldNames = fnLoadKDString.split(" ");
			//付款币种
			DynamicObject currency = info.getDynamicObject("currency");
            if(currency == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2", "fi-cas-opplugin"), 
                        fieldNames[0]));
            }
			//付款汇率
			BigDecimal exchangerate = info.getBigDecimal("exchangerate");
			// A rate of zero is reported as missing, the same as null.
			if(exchangerate == null || exchangerate.compareTo(new BigDecimal(0)) == 0) {
				 addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2", "fi-cas-opplugin"), 
						 fieldNames[1]));
			}	
            
            //异币种收款币种\收款汇率\收款金额
            if(isdiffcur){
            	// Indices 3, 4 and 5 of the six-label string name the receiving currency, rate and
            	// amount.
            	DynamicObject dpCurrency = info.getDynamicObject("dpcurrency");
                if(dpCurrency == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2", "fi-cas-opplugin"), fieldNames[3]));
                }
                BigDecimal dpexchangerate = info.getBigDecimal("dpexchangerate");
                
                if(dpexchangerate == null || dpexchangerate.compareTo(new BigDecimal(0)) == 0) {
                     addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2", "fi-cas-opplugin"), fieldNames[4]));
                }
                
                BigDecimal dpamt = info.getBigDecimal("dpamt");
                // A receiving amount of 0 is treated as unfilled.
                if(dpamt == null || dpamt.compareTo(new BigDecimal(0)) == 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "PaymentDiffPayEmptyValidator_2", "fi-cas-opplugin"), fieldNames[5]));
                }
            }
		}
		
			
	}

}
