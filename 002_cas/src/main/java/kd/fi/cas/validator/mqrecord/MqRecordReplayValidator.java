/*
 * Refuses to replay message records that are still being processed. Each record's msgstatus is
 * compared with the REC and REP values of the message status enum, and a match adds an error to
 * that record.
 */
package kd.fi.cas.validator.mqrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.mq.MQMessageStatusEnum;

/**
 * @Description mq消息重发
 */
public class MqRecordReplayValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String msgstatus = info.getString("msgstatus");
            // Only these two statuses block a replay. Any other status, including a null one,
            // passes because the enum value is the receiver of equals.
            if(MQMessageStatusEnum.REC.getValue().equals(msgstatus) || MQMessageStatusEnum.REP.getValue().equals(msgstatus)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("消息处理中，无法重发。", "MqRecordReplayValidator_0", "fi-cas-opplugin",new Object[0]));
            }
        }
    }

}
