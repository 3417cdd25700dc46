/*
 * Validates saving receipt bills pushed down from a claim notice. Each entity is rejected when the
 * operation option lacks the "confirm" variable, which the message reports as unsupported for
 * intelligent accounting. It is also rejected when TxCheckUtil reports its sourceid as locked by a
 * distributed transaction, which the message reports as the notice still being in the claim flow.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能：【下推收款单】保存前校验
 */
public class RecClaimPushSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            //不支持智能核算
            if(!getOption().containsVariable("confirm")) {
                this.addMessage(dataEntity, ResManager.loadKDString("操作“下推收款单”不支持智能核算。", "RecClaimPushSaveValidator_0", "fi-cas-opplugin"), ErrorLevel.Error);
            }
            // 通知单是否被分布式事务锁定
            String sourceId = dataEntity.getDataEntity().getString("sourceid");
            // An empty sourceid skips the lock check entirely.
            if (EmptyUtil.isNoEmpty(sourceId)) {
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()){
                    this.addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试。",  "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin"), ErrorLevel.Error);
                }
            }
        }
    }
}
