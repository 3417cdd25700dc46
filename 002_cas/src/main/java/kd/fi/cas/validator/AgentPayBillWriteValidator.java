/*
 * Keeps every check of PayBillWriteValidator for the given write-back operation and changes only
 * the consumer class it works with, to AgentWriteBackConsumer.
 */
package kd.fi.cas.validator;

import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 代发单操作回写校验器
 */
public class AgentPayBillWriteValidator extends PayBillWriteValidator {

    public AgentPayBillWriteValidator(WriteBackOperateEnum writeBackOp) {
        super(writeBackOp);
    }

    @Override
    protected Class<? extends WriteBackTaskConsumer> getConsumerClass() {
        return AgentWriteBackConsumer.class;
    }
}
