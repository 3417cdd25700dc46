/*
 * Groups the bills by source bill type and runs one batch write-back per group through the
 * write-back service, in the mode given by the operation. The operation also picks the consumer
 * class that does the write-back. Errors in the returned result are matched back by pk to the bill
 * that caused them, so each message lands on that bill and not on the whole batch.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单操作回写校验器：按源单类型校验上游单据能否接受本操作的回写，上游的错误记在对应单据上。
 */
public class PayBillWriteValidator extends AbstractValidator {

    /**
     * Passed to the write-back service and also used to choose the consumer class.
     */
    protected final WriteBackOperateEnum writeBackOp;

    public PayBillWriteValidator(WriteBackOperateEnum writeBackOp) {
        this.writeBackOp = writeBackOp;
    }

    /**
     * Save and submit validation use the save/submit consumer; every other operation the dispose
     * consumer.
     */
    protected Class<? extends WriteBackTaskConsumer> getConsumerClass() {
        if (WriteBackOperateEnum.SAVEVALIDATE == writeBackOp || WriteBackOperateEnum.SUBMITVALIDATE == writeBackOp) {
            return PaymentSaveOrSubmitWriteBackConsumer.class;
        }
        return PaymentDisposeConsumer.class;
    }

    @Override
    public void validate() {
        // Bills with an empty source bill type have no upstream and are left out; groupingBy keeps
        // one list per type, so each type gets exactly one service call.
        Map<String, List<ExtendedDataEntity>> bySourceType = Arrays.stream(this.dataEntities)
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getString("sourcebilltype")))
                .collect(Collectors.groupingBy(d -> d.getDataEntity().getString("sourcebilltype")));
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : bySourceType.entrySet()) {
            List<ExtendedDataEntity> entities = entry.getValue();
            List<DynamicObject> bills = entities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            // The group's type key tells the service which upstream entity the bills write back
            // to.
            OperationResult result = (OperationResult) WriteBackServiceImpl.getInstance()
                    .batchWriteBack(bills, writeBackOp, getConsumerClass(), entry.getKey());
            // A null result or one with no error or validate info means the whole group passed.
            if (result == null || EmptyUtil.isEmpty(result.getAllErrorOrValidateInfo())) {
                continue;
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                // Errors with no pk cannot be tied to a bill of this batch.
                if (info.getPkValue() == null) {
                    continue;
                }
                String pk = info.getPkValue().toString();
                // The pk text is compared with each bill's id read as a string; a pk that matches
                // no bill of this group is dropped, and only the first matching bill gets the
                // message.
                entities.stream().filter(d -> pk.equals(d.getDataEntity().getString("id"))).findFirst()
                        .ifPresent(d -> this.addErrorMessage(d, info.getMessage()));
            }
        }
    }
}
