/*
 * For each receipt row whose core bill is a payment or agent payment bill with a number, checks
 * that a bill with that number exists in that entity.
 */
package kd.fi.cas.validator.receivingbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单自动退票校验：明细关联的核心单据为付款单或代发单时（退票自动生成的收款），该单据须存在。
 */
public class RecAutoRenoteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                String coreBillType = row.getString("e_corebilltype");
                String coreBillNo = row.getString("e_corebillno");
                // Rows with no core bill number, or with any other core bill type, are not checked
                // at all.
                if (EmptyUtil.isEmpty(coreBillNo) || !("cas_paybill".equals(coreBillType) || "cas_agentpaybill".equals(coreBillType))) {
                    continue;
                }
                // Runs one query per qualifying row, so a bill can get one message for each
                // missing core bill number.
                if (!QueryServiceHelper.exists(coreBillType, new QFilter("billno", "=", coreBillNo).toArray())) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("退票关联的单据“%s”不存在。",
                            "RecAutoRenoteValidator_0", "fi-cas-opplugin"), coreBillNo));
                }
            }
        }
    }
}
