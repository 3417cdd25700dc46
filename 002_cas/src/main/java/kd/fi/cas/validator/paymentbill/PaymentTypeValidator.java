/*
 * Checks the payment types on a payment bill's entry rows against its source bill and payee type.
 * The per-org system parameter selectallpayeetype is read once for the batch, keyed by org id as a
 * string. Each bill then runs three independent rules, so it can collect up to three errors. Each
 * rule stops at its first failing row, so it adds at most one message. Every rule skips rows that
 * have no payment type.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentTypeValidator extends AbstractValidator {

	private static Log logger = LogFactory.getLog(PaymentTypeValidator.class);

	@Override
	public void validate() {
		List<Long> orgIds = Arrays.stream(this.dataEntities)
				.filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")))
				.map(s -> s.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toList());
		Map<String, Object> selectallpayeetypes = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "selectallpayeetype");
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			String sourceBillType = info.getString("sourcebilltype");
			String orgId = String
					.valueOf(EmptyUtil.isNoEmpty(info.getDynamicObject("org")) ? info.getDynamicObject("org").getLong("id") : 0L);
			String entrance = info.getString("entrance");
			boolean multipaymenttype = info.getBoolean("multipaymenttype");
			String payeetype = info.getString("payeetype");
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
			// 应付单或应收单参与应付结算的必须是参与应付结算的付款类型
			if (isApAr(sourceBillType)) {
				// When the source is an AP or AR finance bill, every row with a payment type must
				// have ispartpayment set.
				if ((EmptyUtil.isNoEmpty(entrys))) {
					for (DynamicObject entry : entrys) {
						DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
						if (EmptyUtil.isNoEmpty(e_paymenttype)) {
							boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
							if (!ispartpayment) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型必须为参与应付结算的类型。","PaymentTypeValidator_0","fi-cas-opplugin",new Object[0]));
								break;
							}
						}
					}
				}
			}
			// 采购订单，付款类型必须是参与结算的预付款类型
			if (EmptyUtil.isNoEmpty(entrys) && "pm_purorderbill".equals(sourceBillType)) {
				for (DynamicObject entry : entrys) {
					DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
					if (EmptyUtil.isNoEmpty(e_paymenttype)) {
						boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
						String biztype = e_paymenttype.getString("biztype");
						// A purchase order source needs both ispartpayment and a biztype of "202".
						// For example, a participating type with any other biztype still fails.
						if (!(ispartpayment && "202".equals(biztype))) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("上游是采购订单，付款类型需是参与应付结算且业务类型为预付款。","PaymentTypeValidator_1","fi-cas-opplugin",new Object[0]));
							break;
						}
					}
				}
			}
			// 未开启可选全部收款人类型时，校验收款人类型
			boolean selectallPayertype = Boolean.TRUE.equals(selectallpayeetypes.get(orgId));
			// The rule applies only to bills that have rows, have multiple payment types enabled
			// and have the org parameter off. Even then it applies only when entrance is the AP or
			// OTR enum name.
			if (EmptyUtil.isNoEmpty(entrys) && multipaymenttype && !selectallPayertype) {
				// 业务来源为常规付款、业务来源为其它应付付款单，若单据存在参与结算的付款类型,匹配的收款人类型只能是供应商、客户、员工
				if (PaymentTypeEnum.AP.name().equals(entrance) || PaymentTypeEnum.OTR.name().equals(entrance)) {
					for (DynamicObject entry : entrys) {
						DynamicObject e_paymenttype = entry.getDynamicObject("e_paymenttype");
						if (e_paymenttype != null) {
							boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
							// Fails when a participating payment type is paired with payee type
							// OTHER or COMPANY; all other payee types pass.
							if (ispartpayment && (AsstActTypeEnum.OTHER.getValue().equals(payeetype) || AsstActTypeEnum.COMPANY.getValue().equals(payeetype))) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("付款明细中存在参与结算的付款类型，匹配的收款人类型是供应商、客户或职员。","PaymentTypeValidator_2","fi-cas-opplugin",new Object[0]));
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matches the two finance bill source types, ar_finarbill and ap_finapbill. A null source type
	 * returns false.
	 */
	private static boolean isApAr(String sourceBillType) {
		return "ar_finarbill".equals(sourceBillType) || "ap_finapbill".equals(sourceBillType);
	}
}
