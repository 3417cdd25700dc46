// Stand-in for the host platform: ConvertMetaServiceHelper, the conversion rules' metadata: the stored botp_crlist rows (host.Convert).
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
    /** The conversion rules from one entity to another: the stored rule rows of the pair. */
    public static java.util.List<kd.bos.entity.botp.ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        java.util.List<kd.bos.entity.botp.ConvertRuleElement> rules = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject rule : host.Convert.rules(host.Convert.RULES, sourceEntity, targetEntity)) {
            rules.add(host.Convert.element(rule));
        }
        return rules;
    }
}
