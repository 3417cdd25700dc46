/*
 * Rejects a pay purpose code record when another record with a different id already has the same
 * country, pay purpose code and pay purpose text. preparePropertys adds every property of
 * cas_pay_purpose_code so the fields read in validate are loaded. validate runs one database query
 * per data entity, and any match adds an error that names the duplicate's number.
 */
package kd.fi.cas.validator.paypurpose;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 付款用途码校验器
 */
public class PayPurposeValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = super.preparePropertys();
        selector.addAll(EntityPropertyHelper.getPropertys("cas_pay_purpose_code"));
        return selector;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Excluding the record's own id lets an existing record be saved again unchanged
            // without matching itself.
            QFilter qFilter = new QFilter("id", "!=", data.getPkValue());
            qFilter.and("country.id", "=", data.getDynamicObject("country").getPkValue());
            qFilter.and("paypurposecode", "=", data.getString("paypurposecode"));
            qFilter.and("paypurpose", "=", data.getString("paypurpose"));
            // Only the number field is fetched, because it is all the error message needs.
            DynamicObject samePayPurpose = QueryServiceHelper.queryOne("cas_pay_purpose_code", "number", new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(samePayPurpose)) {
                addMessage(dataEntity, ResManager.loadKDString("该国家或地区及付款用途码下的付款用途%1$s已经存在，详见付款用途编码%2$s。", "PayPurposeValidator_0", "fi-cas-opplugin", new Object[]{data.getString("paypurpose"), samePayPurpose.getString("number")}), ErrorLevel.Error);
            }
        }
    }
}
