/*
 * Blocks saving a write-off rule when another enabled rule for the same write-off bill already
 * covers the same organisation and flow direction. For each rule being saved, validate reads the
 * bill's display name and the rule's direction. It then queries the other enabled
 * cas_writeoff_rule rows for that bill and indexes them by an organisation-direction key.
 * validRuleUnique looks up that key for each applicable organisation, or for the all-organisation
 * key "0" when the org entry is empty, and adds an error message on a hit. Conflicts are reported
 * through addMessage rather than thrown, so every organisation of every rule gets checked.
 */
package kd.fi.cas.validator.smartwriteoff;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 智能核销规则保存校验器
 */
public class SmartWriteOffSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject writeOffRule = dataEntity.getDataEntity();
            // 核销单据的业务名称及流水方向
            String writeOffBillNumber = writeOffRule.getString("writeoffbill");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(writeOffBillNumber);
            String writeOffBillName = dataEntityType.getDisplayName().getLocaleValue();
            String direction = writeOffRule.getString("direction");
            // 适用组织
            DynamicObjectCollection orgEntry = writeOffRule.getDynamicObjectCollection("org_entry");
            // 核销单据相同、启用，且不是当前规则
            QFilter qFilter = new QFilter("writeoffbill", "=", writeOffBillNumber)
                    .and("enable", "=", "1")
                    .and("id", "!=", writeOffRule.getPkValue());
            // 查询同一核销单据下的其他可用核销规则
            String field = "id, number, direction, org_entry.u_org orgid, org_entry.u_org.name orgname";
            DynamicObjectCollection existWriteOffRules = QueryServiceHelper.query("cas_writeoff_rule", field, qFilter.toArray());
            // Keys have the form orgid_direction, with a null orgid written as "0". An enabled
            // rule with orgs 100 and 200 and direction D gives keys 100_D and 200_D. When two rows
            // yield the same key, the first row's number and org name are kept.
            Map<String, Pair> existWriteOffRuleMap = existWriteOffRules.stream()
                    // orgid_direction
                    .collect(Collectors.toMap(rule -> (rule.getString("orgid") == null ? "0" : rule.getString("orgid")) + "_" + rule.getString("direction"),
                            rule -> new Pair(rule.getString("number"), rule.getString("orgname")), (k1, k2) -> k1));
            // Any direction other than the receipt value is labelled as payment in the messages.
            String directionStr = MatchBizTypeEnum.REC.getValue().equals(direction) ? ResManager.loadKDString("收款", "SmartMatchSaveValidator_4", "fi-cas-opplugin") : ResManager.loadKDString("付款", "SmartMatchSaveValidator_5", "fi-cas-opplugin");
            if (EmptyUtil.isEmpty(orgEntry)) {
                validRuleUnique(dataEntity, null, direction, existWriteOffRuleMap, directionStr, writeOffBillName);
            } else {
                orgEntry.forEach(org -> validRuleUnique(dataEntity, org, direction, existWriteOffRuleMap, directionStr, writeOffBillName));
            }
        }
    }

    /**
     * 核销规则校验唯一性
     */
    private void validRuleUnique(ExtendedDataEntity dataEntity, DynamicObject org, String direction, Map<String, Pair> existWriteOffRuleMap, String directionStr, String writeOffBillName) {
        // An org entry row without u_org also falls back to "0", which is the same key used for
        // rules with no organisations.
        String newOrgId = "0";
        if (org != null) {
            DynamicObject newOrg = org.getDynamicObject("u_org");
            if (EmptyUtil.isNoEmpty(newOrg)) {
                newOrgId = newOrg.getString("id");
            }
        }

        String key = newOrgId + "_" + direction;
        if (existWriteOffRuleMap.containsKey(key)) {
            Pair rulePair = existWriteOffRuleMap.get(key);
            // The branch depends on whether an org entry row was passed, not on the key, so a row
            // with an empty u_org still gets the per-organisation message.
            if (EmptyUtil.isNoEmpty(org)) {
                // 若核销规则已存在相同流水方向、业务类型下，适用组织相同时核销规则为“可用”的核销规则。（可用核销规则校验）
                // 组织“%1$s”已经存在流水方向为“%2$s”、业务类型为“%3$s”的“可用”核销规则（单据编号“%4$s”），请检查。
                addMessage(dataEntity, String.format(ResManager.loadKDString("组织“%1$s”已经存在流水方向为“%2$s”、业务类型为“%3$s”的“可用”核销规则（单据编号“%4$s”），请检查。", "SmartWriteOffSaveValidator_0", "fi-cas-opplugin"),
                        rulePair.getValue(), directionStr, writeOffBillName, rulePair.getKey()), ErrorLevel.Error);
            } else {
                // 已经存在流水方向为“%1$s”、业务类型为“%2$s”的“适用全组织”的核销规则，与当前规则设置冲突，请检查。
                addMessage(dataEntity, String.format(ResManager.loadKDString("已经存在流水方向为“%1$s”、业务类型为“%2$s”的“适用全组织”的核销规则，与当前规则设置冲突，请检查。", "SmartWriteOffSaveValidator_1", "fi-cas-opplugin")
                        , directionStr, writeOffBillName), ErrorLevel.Error);
            }
        }
    }
}
