/*
 * Rejects payment bills that already have settlement records, found by one batched
 * ArApSettleRecordCheck.getViewSettle lookup over all bill ids. For the "invalid" operation the
 * check runs only when the "cancellation" option lookup returns true. Every other operation is
 * always checked. Each flagged bill gets an error telling the user to unsettle first.
 */
package kd.fi.cas.opplugin.arap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单结算校验器
 */
public class PaymentIsSettleValidator extends AbstractValidator {

    private static final String KEY_CANCELLATION = "cancellation";

    public void validate() {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        String operateKey = getOperateKey();
        // The boolean returned by tryGetVariableValue decides this, not the value placed in the
        // RefObject.
        boolean iscancellation = getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject<>());
        // 作废校验
        if ("invalid".equals(operateKey) && !iscancellation) {
            return;
        }

        List<Long> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The lookup is on cas_paybill through mainbillid and entry.billid; each bill's id is then
        // tested against the returned set.
        Set<Long> viewSettles = ArApSettleRecordCheck.getViewSettle(ids, "cas_paybill", "mainbillid", "entry.billid");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long id = dataEntity.getDataEntity().getLong("id");
            if (viewSettles.contains(id)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已存在结算记录，导致操作失败，如需继续执行操作，请先反结算。", "PaymentIsSettleValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
