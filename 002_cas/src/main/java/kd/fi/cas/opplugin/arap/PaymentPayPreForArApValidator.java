/*
 * Blocks confirming supplementary payment on payment bills when a push rule message exists and the
 * bill's org has system parameter cs088 enabled. validate gathers shared inputs once: the
 * push-rule check result, a map from bill primary key to its data entity, and cs088 for the
 * distinct orgs. The per-bill overload then adds an error only when every condition holds. It also
 * requires a non-empty applyorg and sourcebilltype "cas_paybill".
 */
package kd.fi.cas.opplugin.arap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.arap.ArApHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;

public class PaymentPayPreForArApValidator  extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys =  super.preparePropertys();
        preparePropertys.add("org");
        preparePropertys.add("applyorg");
        preparePropertys.add("sourcebilltype");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // 该操作对应的所有的单据
        DynamicObject[] payBills = Arrays.stream(dataEntities).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new);
        // Groups by primary key so the per-bill check can find the ExtendedDataEntity to attach
        // errors to; it takes the first entry in each group.
        Map<Object, List<ExtendedDataEntity>> relationMapping = Arrays.stream(dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getDataEntity().getPkValue()));

        // 是否存在推送规则
        String pushMsg = ArApHelper.checkPushRule();
        // 组织查询系统参数
        Set<Long> orgIdList = Arrays.stream(payBills).filter(c -> c.getDynamicObject("org") != null).map(c -> c.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String,Object> isPushArApMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIdList), "cs088");

        // 遍历
        for (DynamicObject payBill : payBills) {
            validate(payBill, relationMapping, pushMsg, isPushArApMap);
        }
    }

    /**
     * 单据级别校验
     * 1、存在推送规则 弹窗提示
     */
    private void validate(DynamicObject payBill, Map<Object, List<ExtendedDataEntity>> relationMapping, String pushMsg, Map<String,Object> isPushArApMap) {
        final ExtendedDataEntity dataEntity = relationMapping.get(payBill.getPkValue()).get(0);
        boolean isPushArAp = false;
        DynamicObject org = payBill.getDynamicObject("org");
        if(org != null){
            // The parameter map is keyed by the org primary key as a string, so the key must be
            // converted with toString to match.
            isPushArAp = SystemParameterHelper.getBoolean(isPushArApMap.get(org.getPkValue().toString()));
        }
        // 推送规则和系统参数开启校验
        if (isPushArAp) {
            // The error is added only when all four hold: cs088 on, applyorg non-empty, source
            // type cas_paybill and a non-empty pushMsg, which is also the message shown.
            if(!CasHelper.isEmpty(payBill.get("applyorg"))){
                if("cas_paybill".equals(payBill.get("sourcebilltype"))){
                    if(CasHelper.isNotEmpty(pushMsg)) {
                        addErrorMessage(dataEntity, pushMsg);
                    }
                }
            }
        }
    }
}
