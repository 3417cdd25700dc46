/*
 * Before saving, pushes each payment-processing bill that passed the earlier validators down to an
 * internal-settlement payment acceptance bill (ifm_payacceptancebill). It then runs that target's
 * save operation with the onlyvalidate variable set. Failures from push or save are reported as
 * messages on the source bills. Target bills that pass are appended to the list passed in by the
 * caller, which the caller reads after validate has run.
 */
package kd.fi.cas.validator.pay;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 内部结算 付款处理 校验 付承兑  {ifm_payacceptancebill}
 */
public class IfmPayTanBillSaveValidator extends AbstractValidator {

    private List<DynamicObject> payTanBills;
    private List<AbstractValidator> validators;

    /**
     * Both lists come from the caller. validators gives the entities to exclude, and payTanBills
     * receives the results, so it must be a mutable list.
     */
    public IfmPayTanBillSaveValidator(List<AbstractValidator> validatorList, List<DynamicObject> payTanBillList) {
        this.validators = validatorList;
        this.payTanBills = payTanBillList;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] validateDataEntities;
        if (EmptyUtil.isNoEmpty(this.validators)) {
            // Ids of entities that any earlier validator rejected. Those entities are left out, so
            // they are neither pushed nor reported twice.
            Set<Long> validateErrorIdSet = this.validators.stream()
                    .map(AbstractValidator::getFalseDataEntities)
                    .flatMap(Collection::stream)
                    .map(data -> data.getDataEntity().getLong("id"))
                    .collect(Collectors.toSet());
            validateDataEntities = Arrays.stream(dataEntities)
                    .filter(dataEntity -> !validateErrorIdSet.contains(dataEntity.getDataEntity().getLong("id")))
                    .toArray(ExtendedDataEntity[]::new);
        } else {
            validateDataEntities = dataEntities;
        }

        // If no entities remain, the method returns before pushing and payTanBills is left as it
        // was.
        if (EmptyUtil.isEmpty(validateDataEntities)) {
            return;
        }

        // Maps each source id to its entity, keeping the first on duplicate ids, so that save
        // errors can be routed back to it.
        Map<Long, ExtendedDataEntity> idAndExtendedDataMap = Arrays.stream(validateDataEntities)
                .collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), Function.identity(), (o1, o2) -> o1, HashMap::new));
        // 1.下推生成付承兑处理
        DynamicObject[] payTanBillArray = CasBotpHelper.pushs(Arrays.stream(validateDataEntities).map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new), "ifm_payacceptancebill");
        // Pushed bills are keyed by sourcebillid to find sources that produced no bill, and by
        // their own id to match save errors.
        Map<Long, DynamicObject> payIdAndIfmPayTanBillMap = EmptyUtil.isNoEmpty(payTanBillArray)
                ? Arrays.stream(payTanBillArray).collect(Collectors.toMap(o -> o.getLong("sourcebillid"), Function.identity(), (o1, o2) -> o1, HashMap::new))
                : new HashMap<>(8);
        Map<Long, DynamicObject> ifmPayTanBillIdAndDyMap = EmptyUtil.isNoEmpty(payTanBillArray)
                ? Arrays.stream(payTanBillArray).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (o1, o2) -> o1, HashMap::new))
                : new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : validateDataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // A source with no pushed bill gets a push-failed message but does not stop the
            // others.
            if (!payIdAndIfmPayTanBillMap.containsKey(info.getLong("id"))) {
                this.addMessage(dataEntity, ResManager.loadKDString("收款处理下推内部结算受理单失败。", "IfmPayTanBillSaveValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
        // 2.校验付承兑处理单
        OperateOption option = OperateOption.create();
        option.setVariableValue("onlyvalidate", "true");
        // The save is run without throwing, so validation failures come back in the result rather
        // than as an exception.
        OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", "ifm_payacceptancebill", payTanBillArray, option);
        Set<Long> errorIdSet = new HashSet<>(16);
        // On failure, the bills whose ids appear in the error list are left out of payTanBills and
        // the rest are added. For example, two pushed bills with one error give one added bill and
        // one message on its source.
        if (!operationResult.isSuccess()) {
            // 3.返回错误对象
            List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfoList.isEmpty()) {
                allErrorOrValidateInfoList.forEach(errInfo -> {
                    // 获取付承兑处理单
                    DynamicObject ifmPayTanBill = ifmPayTanBillIdAndDyMap.get(Long.parseLong(errInfo.getPkValue().toString()));
                    if (EmptyUtil.isNoEmpty(ifmPayTanBill)) {
                        long payId = ifmPayTanBill.getLong("sourcebillid");
                        // 获取付款处理
                        ExtendedDataEntity extendedDataEntity = idAndExtendedDataMap.get(payId);
                        if (EmptyUtil.isNoEmpty(extendedDataEntity)) {
                            this.addMessage(extendedDataEntity, errInfo.getMessage());
                        }
                    }
                    // 存储校验失败的付承兑处理单ID，便于后续过滤掉
                    errorIdSet.add(Long.parseLong(errInfo.getPkValue().toString()));
                });
            }
            // 过滤掉校验失败的付承兑处理单
            this.payTanBills.addAll(Arrays.stream(payTanBillArray)
                    .filter(payTanBill -> !errorIdSet.contains(payTanBill.getLong("id")))
                    .collect(Collectors.toList()));
        } else {
            // 校验全部通过，收集全部付承兑处理单
            this.payTanBills.addAll(Arrays.stream(payTanBillArray).collect(Collectors.toList()));
        }
    }
}
