// Stand-in for the host platform: CtConvertMetaServiceHelper, the cross-tenant conversion rules: the stored botp_ctcrlist rows (host.Convert).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;

public class CtConvertMetaServiceHelper {

    /** The stored rules of the pair from the source tenant and account to the target tenant and account. */
    public static List<CtConvertRuleElement> loadRules(String tenantId, String accountId, String sourceEntity,
            String targetTenantId, String targetAccountId, String targetEntity) {
        List<CtConvertRuleElement> rules = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject rule : host.Convert.rules(host.Convert.CT_RULES, sourceEntity, targetEntity)) {
            if (java.util.Objects.equals(tenantId, rule.getString("sourcetenant")) && java.util.Objects.equals(accountId, rule.getString("sourceaccount"))
                    && java.util.Objects.equals(targetTenantId, rule.getString("targettenant"))
                    && java.util.Objects.equals(targetAccountId, rule.getString("targetaccount"))) {
                rules.add(element(rule));
            }
        }
        return rules;
    }

    /** The stored rules of the given ids (only the enabled ones when asked), with their create dates. */
    public static List<CtConvertRuleMetadata> batchLoadMeta(String[] ruleIds, boolean onlyEnabled) {
        List<CtConvertRuleMetadata> metas = new ArrayList<>();
        List<String> ids = java.util.Arrays.asList(ruleIds);
        for (kd.bos.dataentity.entity.DynamicObject rule : host.Convert.rules(host.Convert.CT_RULES, null, null)) {
            if (ids.contains(String.valueOf(rule.getPkValue())) && (!onlyEnabled || host.Convert.enabled(rule))) {
                CtConvertRuleMetadata meta = new CtConvertRuleMetadata();
                meta.setCreateDate(rule.getDate("createdate"));
                meta.setRuleElement(element(rule));
                metas.add(meta);
            }
        }
        return metas;
    }

    private static CtConvertRuleElement element(kd.bos.dataentity.entity.DynamicObject rule) {
        CtConvertRuleElement element = new CtConvertRuleElement();
        element.setId(String.valueOf(rule.getPkValue()));
        element.setSourceTenant(rule.getString("sourcetenant"));
        element.setSourceAccountNumber(rule.getString("sourceaccount"));
        element.setTargetTenant(rule.getString("targettenant"));
        element.setTargetDataCenter(rule.getString("targetaccount"));
        element.setNormual(host.Convert.enabled(rule));
        return element;
    }
}
