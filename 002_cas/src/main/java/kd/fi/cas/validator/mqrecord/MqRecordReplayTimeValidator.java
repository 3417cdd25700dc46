package kd.fi.cas.validator.mqrecord;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.login.utils.DateUtils;

/**
 * Refuses to replay a message record that was created too recently. The minutes elapsed since its
 * createtime are measured, and while that value is 1 or less the record counts as still being
 * processed, so it gets an error.
 */
public class MqRecordReplayTimeValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Date createtime = info.getDate("createtime");
            long miniter = DateUtils.pastMinutes(createtime);
            // For example, a pastMinutes result of 0 or 1 blocks the replay, while 2 or more lets
            // it pass.
            if (miniter <= 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("消息处理中，无法重发。", "MqRecordReplayValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
