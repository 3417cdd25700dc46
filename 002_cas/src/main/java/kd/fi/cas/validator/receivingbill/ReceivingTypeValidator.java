/*
 * Validates the receiving type chosen on each entry row of a receiving bill, using the bill's
 * upstream source type, its payer type and its organization's system parameters, and adds errors
 * to the bill that fails. System parameters for all bills' organizations are loaded in one batch
 * before the loop. Each bill then runs four independent checks in order. The first three stop at
 * the first offending row. Under the cs118 parameter every row is checked, and a row whose
 * settlement organization differs from the bill's gets either an error or an Info tip, which goes
 * into the list passed to the constructor.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.arap.ArApRecHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingTypeValidator extends AbstractValidator {
	/**
	 * Receives Info-level tips from addTips. The caller owns this list and reads the tips after
	 * validation.
	 */
	private List<OperateErrorInfo> errorInfo;
    public ReceivingTypeValidator() {

	}

	/**
	 * Info tips are only recorded into this list; the no-argument constructor leaves it null
	 * and any tip from the cs118 branch is then dropped.
	 */
	public ReceivingTypeValidator(List<OperateErrorInfo> errorInfo) {
		this.errorInfo = errorInfo;
	}

	@Override
    public void validate() {
        // Organization ids of all bills are gathered first so that system parameters are fetched
        // in a single call rather than once per bill.
        List<Long> orgIds = Arrays.stream(this.dataEntities)
				.map(s -> s.getDataEntity().getDynamicObject("org").getLong("id"))
				.collect(Collectors.toList());
        // Keys are organization ids as strings, so each lookup below uses String.valueOf(orgId).
        Map<String, Map<String, Object>> params = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject info = dataEntity.getDataEntity();
            String sourceType = info.getString("sourcebilltype");
            Long orgId = info.getDynamicObject("org").getLong("id");
            boolean multipaymenttype =info.getBoolean("multireceivingtype");
            String payertype = info.getString("payertype");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            //上游是应收应付单，则收款类型必须是参与结算
            if(ArApRecHelper.isArAp(sourceType)&& EmptyUtil.isNoEmpty(entrys)){
                // Rows with no receiving type are skipped. The first row whose type does not
                // participate in receivable settlement adds one error, and break keeps a bill to
                // at most one such message.
                for(DynamicObject entry : entrys){
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if(EmptyUtil.isNoEmpty(e_receivingtype)){
                        boolean ispartreceivable = e_receivingtype.getBoolean("ispartreceivable");
                        if(!ispartreceivable){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("上游有财务应付单、财务应收单，收款类型必须是参与应收结算。","ReceivingTypeValidator_0", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }

            }
            //上游是销售订单，则收款类型必须是参与结算且业务类型为预收款
            if("sm_salorder".equals(sourceType)&& EmptyUtil.isNoEmpty(entrys)){
                for(DynamicObject entry : entrys){
	                DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
	                if(EmptyUtil.isNoEmpty(e_receivingtype)){
                        // A sales-order row passes only if its type participates in settlement and
                        // its biztype is exactly "101". Failing either adds a single error and
                        // ends the loop.
                        boolean ispartpayment = e_receivingtype.getBoolean("ispartreceivable");
                        String biztype = e_receivingtype.getString("biztype");
                        if(!ispartpayment || !"101".equals(biztype)){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("上游是销售订单，收款类型需是参与结算且业务类型为预收款。","ReceivingTypeValidator_2", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }

            }
	        Map<String, Object> currOrgSysParamMap= params.get(String.valueOf(orgId));
            boolean selectallPayertype = SystemParameterHelper.getBoolean(currOrgSysParamMap, "selectallpayertype");
            //多收款类型且未开启selectallpayertype参数时，参与结算的收款类型不允许搭配其他或公司类付款人
            if(multipaymenttype&&!selectallPayertype&& EmptyUtil.isNoEmpty(entrys)){
                for(DynamicObject entry : entrys){
                    DynamicObject e_receivingtype = entry.getDynamicObject("e_receivingtype");
                    if(e_receivingtype!=null){
                        boolean ispartreceivable = e_receivingtype.getBoolean("ispartreceivable");
                        // For example, payertype equal to AsstActTypeEnum.OTHER's value on a row
                        // whose type participates in settlement raises the error. Payer types
                        // other than OTHER and COMPANY pass.
                        if(ispartreceivable&&(AsstActTypeEnum.OTHER.getValue().equals(payertype)||AsstActTypeEnum.COMPANY.getValue().equals(payertype))){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("收款明细中存在参与结算的收款类型，匹配的付款人类型是供应商、客户或职员，请检查修改。","ReceivingTypeValidator_1", "fi-cas-opplugin", new Object[0]));
                            break;
                        }
                    }
                }

            }
			// Unlike the earlier checks, this one has no break, so every offending row adds its
			// own message, identified by the 1-based row counter i.
			boolean cs118 = SystemParameterHelper.getBoolean(currOrgSysParamMap, "cs118");
			if (cs118) {
				if (EmptyUtil.isNoEmpty(entrys)) {
					int i = 1;
					for (DynamicObject entry : entrys) {
						DynamicObject settleOrg = entry.getDynamicObject("e_settleorg");
						// Only rows whose settlement organization is set and differs from the
						// bill's organization are examined. A row with no settlement organization
						// is treated as the same organization.
						boolean notSameOrg = EmptyUtil.isNoEmpty(settleOrg) && !orgId.equals(settleOrg.getLong("id"));
						DynamicObject rectype = entry.getDynamicObject("e_receivingtype");
						// A row without a receiving type keeps an empty biztype, which the branch
						// below handles like agent receiving. Because ispartreceivable then stays
						// false, such a row raises nothing.
						String bizType = "";
						boolean ispartreceivable = false;
						if (EmptyUtil.isNoEmpty(rectype)) {
							bizType = rectype.getString("biztype");
							ispartreceivable = rectype.getBoolean("ispartreceivable");
						}
						if (notSameOrg) {
							// When this variable is "true", the messages quote the bill number
							// instead of a row number.
							String isList = getOption().getVariableValue("islistviewop4mutex", "false");
							if (RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(bizType) || "".equals(bizType)) {
								// 代收款的收款类型参与应收结算时报错
								if (ispartreceivable) {

									String errorMsg = ResManager.loadKDString("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型选择了参与应收结算的代收款，为防止产生重复可结算数据和重复应收流水，请将第%s行中的收款类型切换为不参与结算的代收款。",
											"CAS-N-076238", "fi-cas-opplugin", new Object[]{i});
									if ("true".equals(isList)) {
										errorMsg = ResManager.loadKDString("单据编号%s中的收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型选择了参与应收结算的代收款，为防止产生重复可结算数据和重复应收流水，请将收款类型切换为不参与结算的代收款。",
												"CAS-N-413817", "fi-cas-opplugin", new Object[]{info.getString("billno")});
									}
									this.addErrorMessage(dataEntity, errorMsg);
								}
							} else {
								// A non-agent business type on a cross-organization row yields
								// only an Info tip, so the operation is not blocked.
								String tips = ResManager.loadKDString("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但第%s行中的收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。",
										"CAS-N-520305", "fi-cas-opplugin", new Object[]{i});
								if ("true".equals(isList)) {
									tips = ResManager.loadKDString("单据编号%s中的收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。",
											"CAS-N-562467", "fi-cas-opplugin", new Object[]{info.getString("billno")});
								}
								addTips(tips);
							}
						}
						// i advances for every row, including rows that were not examined, so it
						// always equals the row's position in entry.
						i++;
					}
				}
			}

        }
    }

	/**
	 * 记录提示信息
	 */
	private void addTips( String errorTip) {
		// With no list supplied, the tip is discarded without any error.
		if (errorInfo == null) {
			return;
		}
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setLevel(ErrorLevel.Info);
		operateErrorInfo.setMessage(errorTip);
		errorInfo.add(operateErrorInfo);

	}
}
