// Stand-in for the host platform: CodeRuleServiceHelper, bill numbering by code rules (none here: no number is given).
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
    /** Code rules (bill numbering) are the platform's and are not here: no entity has a code rule. */
    public static kd.bos.coderule.api.CodeRuleInfo getCodeRule(String entityNumber, kd.bos.dataentity.entity.DynamicObject dataEntity, String orgId) {
        return null;
    }

    public static String getNumber(kd.bos.coderule.api.CodeRuleInfo codeRule, kd.bos.dataentity.entity.DynamicObject dataEntity) {
        return null;
    }

    public static String getNumber(String entityNumber, kd.bos.dataentity.entity.DynamicObject dataEntity, String orgId) {
        return null;
    }

    /** One number for each bill: none given, so all null. */
    public static java.util.List<String> getNumbers(String entityNumber, java.util.List<kd.bos.dataentity.entity.DynamicObject> dataEntities) {
        return new java.util.ArrayList<>(java.util.Collections.nCopies(dataEntities.size(), (String) null));
    }

    public java.util.List<kd.bos.coderule.api.CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        return new java.util.ArrayList<>();
    }
}
