// Stand-in for the host platform: CodeRuleServiceHelper (numbering by code rules, as kd.bos.servicehelper.coderule.CodeRuleServiceHelper: one plain sequence an entity).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /** The next number of the entity's code rule. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
    }

    /** The rule of an entity: every entity has one. */
    public static kd.bos.coderule.api.CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getCodeRule(entityNumber, dataEntity, orgId);
    }

    public static String getNumber(kd.bos.coderule.api.CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
    }
}
