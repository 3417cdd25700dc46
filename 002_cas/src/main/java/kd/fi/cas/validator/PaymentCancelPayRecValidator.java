/*
 * Finds, with one batch link lookup, the receipts pushed downstream from each payment bill. It
 * then checks for each bill whether any of those receipts is already paid, and if so refuses the
 * cancel.
 */
package kd.fi.cas.validator;

import java.util.Map;
import java.util.Set;
import java.util.Arrays;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单取消付款校验：下游收款单已收款的付款单不能取消付款。
 */
public class PaymentCancelPayRecValidator extends AbstractValidator {

    @Override
    public void validate() {
        Long[] ids = Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getLong("id")).toArray(Long[]::new);
        // The result may be null or lack a bill's key; both cases count as having no downstream
        // receipts.
        Map<Long, Set<Long>> recIdMap = CasBotpHelper.batchGetDestBillBySrcBill("cas_paybill", ids, "cas_recbill");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Set<Long> recIds = recIdMap == null ? null : recIdMap.get(dataEntity.getDataEntity().getLong("id"));
            if (EmptyUtil.isEmpty(recIds)) {
                continue;
            }
            // One exists query per bill with receipts; e.g. receipts {5, 9} where 9 is paid block
            // the cancel of that payment bill.
            QFilter filter = new QFilter("id", "in", recIds).and("billstatus", "=", BillStatusEnum.PAY.getValue());
            if (QueryServiceHelper.exists("cas_recbill", filter.toArray())) {
                this.addErrorMessage(dataEntity, new PaymentErrorCode().DESTBILL_CANNOT_CANCELPAY().getMessage());
            }
        }
    }
}
