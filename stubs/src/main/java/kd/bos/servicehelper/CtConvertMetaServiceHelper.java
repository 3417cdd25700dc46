// Stand-in for the host platform: CtConvertMetaServiceHelper, the cross-tenant conversion rules; the cross-tenant service is not here, so there are none.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;

public class CtConvertMetaServiceHelper {

    public static List<CtConvertRuleElement> loadRules(String tenantId, String accountId, String sourceEntity,
            String targetTenantId, String targetAccountId, String targetEntity) {
        return new ArrayList<>();
    }

    public static List<CtConvertRuleMetadata> batchLoadMeta(String[] ruleIds, boolean onlyEnabled) {
        return new ArrayList<>();
    }
}
