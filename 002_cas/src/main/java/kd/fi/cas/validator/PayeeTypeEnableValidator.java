/*
 * Checks that the counterparty chosen on each bill is still enabled by loading its base data by
 * id. The entity key given to the constructor decides which pair of fields is read: the payer
 * fields for cas_recbill, the payee fields for any other key. The type field holds the name of the
 * base-data entity that is queried.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 往来户启用校验：单据的收款人（收款单为付款人）须为启用状态的基础资料。
 */
public class PayeeTypeEnableValidator extends AbstractValidator {

    private final String entityKey;

    public PayeeTypeEnableValidator(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public void validate() {
        // Any key other than cas_recbill, null included, falls through to the payee fields.
        boolean isRec = "cas_recbill".equals(entityKey);
        String typeField = isRec ? "payertype" : "payeetype";
        String idField = isRec ? "payer" : "payee";
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bills whose form has no such type field are skipped rather than failed.
            if (!bill.containsProperty(typeField)) {
                continue;
            }
            String type = bill.getString(typeField);
            long id = bill.getLong(idField);
            // "other" payees are typed in by hand and have no base data to check.
            if (EmptyUtil.isEmpty(type) || "other".equals(type) || id == 0L) {
                continue;
            }
            // Runs one query per bill; a record that is not found passes, and only an enable value
            // of "0" is an error.
            DynamicObject payee = QueryServiceHelper.queryOne(type, "id,enable", new QFilter("id", "=", id).toArray());
            if (payee != null && "0".equals(payee.getString("enable"))) {
                String msg = isRec ? ResManager.loadKDString("付款人已禁用，请重新选择。", "PayeeTypeEnableValidator_1", "fi-cas-opplugin")
                        : ResManager.loadKDString("收款人已禁用，请重新选择。", "PayeeTypeEnableValidator_0", "fi-cas-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
