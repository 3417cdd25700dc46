// Stand-in for the host platform: CodeRuleServiceHelper (numbering by code rules; no code rule is set up here, so no number is given).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /** The next number of the entity's code rule for the org; none here. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return null;
    }

    /** No entity has a code rule here. */
    public static kd.bos.coderule.api.CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return null;
    }

    public static String getNumber(kd.bos.coderule.api.CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return null;
    }
}
