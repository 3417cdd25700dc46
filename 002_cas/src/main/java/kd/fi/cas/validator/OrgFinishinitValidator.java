/*
 * Gathers the distinct org ids of the batch and asks the status helper once for all of them. It
 * then flags each bill whose org is not marked finished. A config flag picks the check:
 * initialisation setting only, or full initialisation.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 组织初始化校验：单据组织须已完成出纳/资金结算初始化（只要求初始化设置时，须已完成初始化设置）。
 */
public class OrgFinishinitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The Set removes orgs shared by many bills, so each id is queried once; bills without an
        // org are skipped here and in the loop below.
        Set<Long> orgIds = Arrays.stream(this.dataEntities)
                .map(d -> d.getDataEntity().getDynamicObject("org"))
                .filter(org -> org != null)
                .map(org -> org.getLong("id"))
                .collect(Collectors.toSet());
        // No bill carries an org, so there is nothing to check and no status query is made.
        if (orgIds.isEmpty()) {
            return;
        }
        // Orgs with no status record are missing from the map and count as not initialised.
        Map<Long, Boolean> finished = ExtendConfigHelper.isInitOnlySet()
                ? SystemStatusCtrolHelper.isFinishInitSetting(orgIds)
                : SystemStatusCtrolHelper.isFinishInit(orgIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null && !Boolean.TRUE.equals(finished.get(org.getLong("id")))) {
                // The message names the org by its localised name.
                this.addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            }
        }
    }
}
