// Stand-in for the host platform: ConvertMetaServiceHelper, the conversion rules' metadata (none here).
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
    /** The conversion rules from one entity to another: the conversion metadata is not here, so there are none. */
    public static java.util.List<kd.bos.entity.botp.ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        return new java.util.ArrayList<>();
    }
}
