package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单退款退票校验：只有已收款的收款单可以退款退票
 * <p>
 * The operation's data entities are the refund dialog or the payment bills that take the refund;
 * the receipt that is refunded is the one named by the option rebillid.
 */
public class ReceivingBillRefundValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The refunded receipt is loaded once for the whole operation.
        String rebillid = this.getOption().getVariableValue("rebillid", null);
        DynamicObject recbill = EmptyUtil.isBlank(rebillid) ? null
                : BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill", "id,billstatus");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // If no receipt is loaded, or it is not paid, every data entity in the operation gets
            // the same error.
            if (recbill == null || !BillStatusEnum.PAY.getValue().equals(recbill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已收款的收款单才能退款退票。", "ReceivingBillRefundValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
