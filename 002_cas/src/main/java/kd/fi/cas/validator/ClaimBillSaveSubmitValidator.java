/*
 * Checks claim bills on save or submit, one entry row at a time, and attaches row-numbered errors
 * to the bill. It first loads, for all bills together, the system parameters of each distinct org,
 * the core bill settings, and the combo items of the settle and unsettle core bill type fields.
 * Each bill then takes one of two branches by business type. Pay bills check their payment
 * entries. All other bills check their receiving entries, the core bill type and the
 * agent-receiving parameter. Info-level tips do not go onto the bill: they are appended to the
 * list given to the one-argument constructor.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillSaveSubmitValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(ClaimBillSaveSubmitValidator.class);
    /**
     * The caller's list, filled in place by addTips with Info-level notices that do not block the
     * operation.
     */
    private List<OperateErrorInfo> errorInfo;

    public ClaimBillSaveSubmitValidator() {
    }

    /**
     * @param errorInfo 收集提示信息的列表
     */
    public ClaimBillSaveSubmitValidator(List<OperateErrorInfo> errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public void validate() {
        // Each bill is expected to carry an org. Ids are deduplicated so parameters are fetched
        // once per org.
        List<Long> orgIds = Arrays.stream(this.dataEntities).map(s -> s.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // Keyed by the org id as a string, which is why later lookups wrap the id with
        // String.valueOf.
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        Map<String, String> variables = this.getOption().getVariables();
        // When source is "mobile", rows with an empty payment or receiving type are not reported.
        String source = variables.get("source");
        // ORG and OTHER are the counterpart types that may not be paired with a settling row
        // unless the org's select-all parameter is on.
        List<String> payerTypeEnums = Arrays.asList(ClaimPaymentTypeEnum.ORG.getValue(), ClaimPaymentTypeEnum.OTHER.getValue());
        // 核心单据设置
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", true, false);
        // 可参与付款类型 初始值空间是16， 负载因子0.75
        Set<String> coreSettleTypes = new HashSet<>(16);
        // Stays empty when there are no core bill settings, so only the combo items then limit the
        // allowed core bill types.
        if (coreBillSettings.size() > 0) {
            // 参与付款的核心单据类型
            coreSettleTypes.addAll(CoreBillSettingHelper.getNumberBySetting(coreBillSettings));
        }
        // 取得结算 和 非结算 核心单据类型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_claimbill");
        // The combo values of these two fields are the core bill types allowed for settling and
        // non-settling receiving types.
        ComboProp settleProperty = (ComboProp)entityType.getProperty("settlecorebilltype");
        ComboProp unSettleProperty = (ComboProp)entityType.getProperty("unsettlecorebilltype");

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String businessType = claimData.getString("businesstype");
            DynamicObject org = claimData.getDynamicObject("org");

            // The business type may be stored as either the PAY enum's name or its value, so both
            // are accepted.
            if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                boolean multiPaymentType = claimData.getBoolean("multipaymenttype");
                String payeeType = claimData.getString("payeetype");
                // The unboxing requires the org's parameter map to contain this key.
                boolean selectAllPayeeType = (Boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("selectallpayeetype");
                DynamicObjectCollection entries = claimData.getDynamicObjectCollection("payentity");
                // One-based row number used in messages. It advances once per entry at the loop
                // end, whether or not the row raised errors.
                int i = 1;
                for (DynamicObject payEntry : entries) {
                    DynamicObject ePaymentType = payEntry.getDynamicObject("e_paymenttype");
                    if (EmptyUtil.isEmpty(ePaymentType)) {
                        // This is true unless source equals "mobile". For example, a null source
                        // gives true || true, and "mobile" gives false || false.
                        if (!EmptyUtil.isNoEmpty(source) || !"mobile".equals(source)){
                            String msg = String.format(ResManager.loadKDString("分录第%s行：付款类型为空。", "ClaimBillSaveSubmitValidator_4", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    // 是否参与结算的付款类型
                    if ((ePaymentType != null) && ePaymentType.getBoolean("ispartpayment")) {
                        // 多收款人：如果付款类型参与结算，则收款人类型应该是供应商，客户，员工的一种，不能为机构
                        if (multiPaymentType && (!selectAllPayeeType) && payerTypeEnums.contains(payeeType)) {
                            // Raised only for multi-payment bills whose org has not enabled
                            // select-all payee types.
                            String msg = String.format(ResManager.loadKDString("第%s行：认领明细中存在参与结算的付款类型，匹配的收款人类型应该属于供应商、客户或职员，请检查修改。", "ClaimBillSaveSubmitValidator_2", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                        // A row whose payment type takes part in settlement must name a settlement
                        // org.
                        DynamicObject paySettleOrg = payEntry.getDynamicObject("e_paysettleorg");
                        if (EmptyUtil.isEmpty(paySettleOrg)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：参与结算的行，对应行结算组织字段必填。", "ClaimBillSaveSubmitValidator_1", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    i++;
                }
            } else {
                // Receiving side, covering every business type other than PAY.
                boolean multiReceivingType = claimData.getBoolean("multireceivingtype");
                Map<String, String> settleTypesMap = null;
                Map<String, String> unSettleTypesMap = null;

                // The maps are only built, and only read, when multiple receiving types are on;
                // otherwise they stay null. Collectors.toMap throws if a combo value repeats.
                if (multiReceivingType) {
                    settleTypesMap = settleProperty.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue , s-> s.getName().getLocaleValue()));
                    unSettleTypesMap = unSettleProperty.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue , s-> s.getName().getLocaleValue()));
                }

                String payerType = claimData.getString("paymenttype");
                boolean selectAllPayerType = ((Boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("selectallpayertype")).booleanValue();
                DynamicObjectCollection entries = claimData.getDynamicObjectCollection("entryentity");
                Long orgId = Long.valueOf(org.getLong("id"));
                // This org parameter gates the agent-receiving checks further down.
                boolean cs118 = ((Boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("cs118")).booleanValue();
                int i = 1;
                // Row counter and loop mirror the payment branch, using the receiving entries
                // instead.
                for (DynamicObject recEntry : entries) {
                    DynamicObject eReceivingType = recEntry.getDynamicObject("e_receivingtype");
                    if (EmptyUtil.isEmpty(eReceivingType)) {
                        if (!EmptyUtil.isNoEmpty(source) || !"mobile".equals(source)){
                            String msg = String.format(ResManager.loadKDString("分录第%s行：收款类型为空。", "ClaimBillSaveSubmitValidator_5", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    String eCoreBillType = recEntry.getString("e_corebilltype");
                    DynamicObject settleOrg = recEntry.getDynamicObject("e_settleorg");
                    // 是否参与结算的收款类型
                    if ((eReceivingType != null) && eReceivingType.getBoolean("ispartreceivable")) {
                        // 收款、收票业务：收款类型参与结算时，付款人类型应该是供应商，客户，员工的一种，不能为机构
                        if (multiReceivingType && Arrays.asList(BusinessTypeEnum.REC.getValue(), BusinessTypeEnum.RECTICKET.getValue(), BusinessTypeEnum.REC.getName(),
                                BusinessTypeEnum.RECTICKET.getName()
                        ).contains(businessType) && (!selectAllPayerType) && payerTypeEnums.contains(payerType)) {
                            // Raised only for REC or RECTICKET bills with multiple receiving
                            // types, select-all payer types off, and payer type ORG or OTHER.
                            String msg = String.format(ResManager.loadKDString("第%s行：认领明细中存在参与结算的收款类型，匹配的付款人类型应该属于供应商、客户或职员，请检查修改。", "ClaimBillSaveSubmitValidator_0", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                        // 结算组织
                        if (EmptyUtil.isEmpty(settleOrg)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：参与结算的行，对应行结算组织字段必填。", "ClaimBillSaveSubmitValidator_1", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                        // A settling receiving type checks its core bill type against the settle
                        // combo values; a non-settling one uses the unsettle values.
                        if (multiReceivingType){
                            // 收款类型 参与结算的核心单据校验
                            showCoreBillTypeErrorMsg(data, coreBillSettings, coreSettleTypes, settleTypesMap, eCoreBillType, true, i);
                        }
                    } else if (multiReceivingType){
                        // 收款类型 不参与结算的核心单据校验
                        showCoreBillTypeErrorMsg(data, coreBillSettings, coreSettleTypes, unSettleTypesMap, eCoreBillType, false, i);
                    }
                    // 显示提示信息
                    boolean notSameOrg = (EmptyUtil.isNoEmpty(settleOrg)) && (!orgId.equals(settleOrg.getLong("id")));
                    // notSameOrg is false when the row has no settlement org. The checks below
                    // therefore run only when cs118 is on and the row settles to another org.
                    if (cs118 && notSameOrg) {
                        String bizType = "";
                        boolean isPartReceivable = false;
                        // With no receiving type, bizType stays "" and isPartReceivable stays
                        // false, so neither the tip nor the error is raised.
                        if (null != eReceivingType) {
                            bizType = eReceivingType.getString("biztype");
                            isPartReceivable = eReceivingType.getBoolean("ispartreceivable");
                        }
                        // In a list-view operation the messages name the bill number instead of a
                        // row number.
                        String isList = this.getOption().getVariableValue("islistviewop4mutex", "false");
                        // A non-agent receiving type only earns an info tip. An agent-receiving
                        // type that also takes part in receivable settlement falls through to the
                        // blocking error.
                        if (!(RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(bizType)) && !"".equals(bizType)) {
                            String tips = ResManager.loadKDString("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但第%s行中的收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。", "CAS-N-520305", "fi-cas-opplugin", new Object[]{i});
                            if ("true".equals(isList)) {
                                tips = ResManager.loadKDString("单据编号%s中的收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。", "CAS-N-562467", "fi-cas-opplugin", new Object[]{claimData.getString("billno")});
                            }
                            addTips(tips);
                        } else if (isPartReceivable) {
                            String errorMsg = ResManager.loadKDString("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型选择了参与应收结算的代收款，为防止产生重复可结算数据和重复应收流水，请将第%s行中的收款类型切换为不参与结算的代收款。", "CAS-N-076238", "fi-cas-opplugin", new Object[]{i});
                            if ("true".equals(isList)) {
                                errorMsg = ResManager.loadKDString("单据编号%s中的收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型选择了参与应收结算的代收款，为防止产生重复可结算数据和重复应收流水，请将收款类型切换为不参与结算的代收款。", "CAS-N-413817", "fi-cas-opplugin", new Object[]{claimData.getString("billno")});
                            }
                            // A blocking error on the bill, unlike the tip above, which goes only
                            // to errorInfo.
                            addErrorMessage(data, errorMsg);
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Collects an Info-level message into the caller's list; nothing is attached to the bill.
     */
    private void addTips(String errorTips) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Info);
        operateErrorInfo.setMessage(errorTips);
        this.errorInfo.add(operateErrorInfo);
    }

    /**
     * 核心单据类型校验，判断是否属于参与选中参与结算的类型
     */
    private void showCoreBillTypeErrorMsg(ExtendedDataEntity data, List<DynamicObject> coreBillSettings, Set<String> coreSettleTypes, Map<String, String> typesMap,
                                        String eCoreBillType, boolean isSettle, int i) {
        // Allowed values are the numbers from the core bill settings plus the combo values for
        // this settle or unsettle case. A blank core bill type always passes.
        Set<String> coreBillSet = new HashSet<>(32);
        // 核心单据参与结算类型
        coreBillSet.addAll(coreSettleTypes);
        // 本身收款类型参与的结算类型
        coreBillSet.addAll(typesMap.keySet());
        // 判断选中的核心单据是否属于参与结算的类型里,且核心单据不为空。
        if (!EmptyUtil.isBlank(eCoreBillType) && !coreBillSet.contains(eCoreBillType)) {
            // For display, the combo item names are merged with the names of settings flagged
            // settle or unsettle.
            Set<String> coreNameSet = new HashSet<>(typesMap.values());
            String showName = getCoreBillName(coreNameSet, coreBillSettings, isSettle);
            String errorMsg;
            if (isSettle){
                errorMsg = ResManager.loadKDString("第%1$s行：收款类型与核心单据不匹配。收款类型参与结算，核心单据类型可选范围：%2$s。", "ClaimBillSaveSubmitValidator_3", "fi-cas-opplugin", new Object[0]);
            } else {
                errorMsg = ResManager.loadKDString("第%1$s行：收款类型与核心单据不匹配。收款类型不参与结算，核心单据类型可选范围：%2$s。", "ClaimBillSaveSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
            }
            // %1$s receives the row number and %2$s the list of allowed names.
            addMessage(data, String.format(errorMsg, new Object[]{i, showName}), ErrorLevel.Error);
        }
    }

    /**
     * Adds the names of settings whose settle (or unsettle) flag is set to the given set, changing
     * it in place. The set is joined with "、" in HashSet order, or "" when it is empty.
     */
    private String getCoreBillName(Set<String> coreNameSet, List<DynamicObject> coreBillSettings, boolean isSettle) {
        String prop = isSettle ? "settle" : "unsettle";
        if (coreBillSettings.size() > 0){
            Set<String> set = coreBillSettings.stream().filter(s-> s.getBoolean(prop)).map(s -> s.getString("name")).collect(Collectors.toSet());
            coreNameSet.addAll(set);
        }
        if (coreNameSet.size() > 0){
            return String.join("、", coreNameSet);
        }
        return "";
    }

}
