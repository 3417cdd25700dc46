/*
 * Runs the write-back to source bills during a receipt bill operation and turns write-back
 * failures into validation errors on the matching receipts. Receipts that have a source bill type
 * are grouped by that type. Each group goes to the write-back service with the operation given to
 * the constructor. Every returned error or validate info that carries a primary key is attached to
 * the entity whose id equals that key. Save and submit validation use a dedicated consumer class,
 * and every other operation uses the general receipt consumer.
 */
package kd.fi.cas.validator.rec;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 收款单操作回写校验器
 */
public class RecBillWriteBackValidator extends AbstractValidator {

    /**
     * Fixed per instance, it decides both the consumer class and the operation the write-back
     * service performs.
     */
    private final WriteBackOperateEnum writeBackOp;

    public RecBillWriteBackValidator(WriteBackOperateEnum writeBackOp) {
        this.writeBackOp = writeBackOp;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();

        // 按源头类型分组
        Map<String, List<DynamicObject>> recBillsBySourceType = Arrays.stream(entities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(b -> EmptyUtil.isNoEmpty(b.getString("sourcebilltype")))
                .collect(Collectors.groupingBy(b -> b.getString("sourcebilltype")));

        // Receipts with no source bill type are never written back, so if none has one there is
        // nothing to check.
        if (recBillsBySourceType.isEmpty()) {
            return;
        }

        // 获取回写消费者类
        Class<? extends WriteBackTaskConsumer> consumerClass;
        // Compared by getValue, so any operation whose value equals SAVEVALIDATE's or
        // SUBMITVALIDATE's selects the save/submit consumer.
        if (WriteBackOperateEnum.SAVEVALIDATE.getValue().equals(writeBackOp.getValue()) || WriteBackOperateEnum.SUBMITVALIDATE.getValue().equals(writeBackOp.getValue())) {
            consumerClass = RecBillSaveOrSubmitWriteBackConsumer.class;
        } else {
            consumerClass = RecWriteBackConsumer.class;
        }

        for (Map.Entry<String, List<DynamicObject>> mapEntry : recBillsBySourceType.entrySet()) {
            String sourceBillType = mapEntry.getKey();
            List<DynamicObject> recBills = mapEntry.getValue();

            // 回写
            OperationResult result = (OperationResult) WriteBackServiceImpl.getInstance().batchWriteBack(recBills, writeBackOp, consumerClass, sourceBillType);

            // A null result is treated as success for that source type group.
            if (result != null) {
                List<IOperateInfo> operateInfos = result.getAllErrorOrValidateInfo();
                if (EmptyUtil.isEmpty(operateInfos)) {
                    continue;
                }

                for (IOperateInfo operateInfo : operateInfos) {
                    // Infos without a primary key cannot be tied to a receipt, so they are
                    // dropped.
                    if (operateInfo.getPkValue() == null) {
                        continue;
                    }
                    // The key is parsed from its string form; for example, a pk of 1024 becomes
                    // the long 1024. The first entity with that id gets the message, and a key
                    // that matches no entity is ignored.
                    long errorPk = Long.parseLong(operateInfo.getPkValue().toString());

                    // 根据错误信息中的ID定位错误的数据包
                    Optional<ExtendedDataEntity> errorOp = Arrays.stream(entities)
                            .filter(en -> en.getDataEntity().getLong("id") == errorPk)
                            .findFirst();
                    errorOp.ifPresent(extendedDataEntity -> addErrorMessage(extendedDataEntity, operateInfo.getMessage()));
                }
            }
        }
    }
}
