/*
 * Rejects each bill whose organization has no cas_checkscheme record. It runs one existence query
 * per data entity, keyed by the org id, and the error message names the organization.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BankVCAutoCheckValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] data = dataEntities;
        for (int i = 0; i < data.length; i++) {

            DynamicObject check = data[i].getDataEntity();
            long orgId = check.getLong("org.id");
            // exists only checks for any row matching the org filter, so one scheme of any kind is
            // enough to pass.
            if (!QueryServiceHelper.exists("cas_checkscheme", new QFilter[]{new QFilter("org","=",orgId)})){
                String message = String.format(ResManager.loadKDString("%s组织未设置对账方案。",
                        "BankVCAutoCheckValidator_0", "fi-cas-opplugin"), check.getString("org.name"));
                this.addMessage(data[i], message, ErrorLevel.Error);
            }
        }
    }
}
