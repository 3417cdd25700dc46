// Stand-in for the host platform: OpBizRuleSetReader, reads the operation business rule sets kept in the in-memory store.
package kd.bos.entity;

public class OpBizRuleSetReader {
    /** The stored operation business rule sets ("bos_opbizruleset") that the filters select. */
    public static java.util.List<kd.bos.dataentity.entity.DynamicObject> load(kd.bos.orm.query.QFilter[] filters) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(
                kd.bos.servicehelper.BusinessDataServiceHelper.load("bos_opbizruleset", "id,objecttype,opbizrule,entryentity.operationkey", filters)));
    }

    /** The rules set to run on the entity's operation. */
    public static java.util.List<String> getOpBizRuleSet(String entityNumber, String operationKey) {
        java.util.List<String> rules = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject set : load(new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("objecttype", "=", entityNumber)})) {
            for (kd.bos.dataentity.entity.DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
                if (operationKey != null && operationKey.equals(row.getString("operationkey"))) {
                    rules.add(set.getString("opbizrule"));
                    break;
                }
            }
        }
        return rules;
    }
}
