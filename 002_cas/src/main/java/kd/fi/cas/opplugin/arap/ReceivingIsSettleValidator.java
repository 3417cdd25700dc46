/*
 * Rejects receipt bills that already have settlement records, found by one batched
 * ArApSettleRecordCheck.getViewSettle lookup on cas_recbill over all bill ids. Unlike the
 * payment-bill check, no operation or option exempts a bill.
 */
package kd.fi.cas.opplugin.arap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.util.EmptyUtil;

/**
 *  收款单结算校验器
 */
public class ReceivingIsSettleValidator  extends AbstractValidator{
    public void validate() {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Bills whose id is in this set get the same message and resource key,
        // PaymentIsSettleValidator_0, that the payment-bill validator uses.
        Set<Long> viewSettles = ArApSettleRecordCheck.getViewSettle(ids, "cas_recbill", "mainbillid", "entry.billid");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long id = dataEntity.getDataEntity().getLong("id");
            if (viewSettles.contains(id)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已存在结算记录，导致操作失败，如需继续执行操作，请先反结算。", "PaymentIsSettleValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
