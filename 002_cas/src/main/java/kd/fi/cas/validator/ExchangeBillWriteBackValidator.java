/*
 * Keeps every check of PayBillWriteValidator for the given operation and supplies
 * PaymentSaveOrSubmitWriteBackConsumer as its consumer class, so exchange bills are checked the
 * way payment bills are for that consumer.
 */
package kd.fi.cas.validator;

import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 外币兑换单操作回写校验器：保存、提交与兑换都由付款单的保存/提交回写消费者校验。
 */
public class ExchangeBillWriteBackValidator extends PayBillWriteValidator {

    public ExchangeBillWriteBackValidator(WriteBackOperateEnum writeBackOp) {
        super(writeBackOp);
    }

    @Override
    protected Class<? extends WriteBackTaskConsumer> getConsumerClass() {
        return PaymentSaveOrSubmitWriteBackConsumer.class;
    }
}
