// Stand-in for the host platform: OpBizRuleSetServiceHelper, saves and deletes operation business rule sets in the in-memory store.
package kd.bos.servicehelper;

public class OpBizRuleSetServiceHelper {
    // An operation business rule set is a stored "bos_opbizruleset" row: objecttype (the entity),
    // opbizrule (the rule) and entry rows "entryentity" with the operation keys it runs on.

    public static void deleteOpBizRuleSet(String entityNumber, String ruleNumber) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bos_opbizruleset", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("objecttype", "=", entityNumber).and("opbizrule", "=", ruleNumber)});
    }

    /** Sets the rule to run on the given operations of the entity, in place of any earlier set. */
    public static void saveOpBizRuleSet(String entityNumber, String ruleNumber, java.util.List<String> operationKeys) {
        deleteOpBizRuleSet(entityNumber, ruleNumber);
        kd.bos.dataentity.entity.DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
        set.set("objecttype", entityNumber);
        set.set("opbizrule", ruleNumber);
        for (String operationKey : operationKeys) {
            set.getDynamicObjectCollection("entryentity").addNew().set("operationkey", operationKey);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{set});
    }
}
