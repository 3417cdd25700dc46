// Stand-in for the host platform: AbstractValidator, a check that an operation runs on its bills before its transaction.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateResult validateResult = new ValidateResult();
    protected ErrorLevel errorLevel = ErrorLevel.Error;
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();

    public abstract void validate();

    /** Called by the host before validate, once the context is set: the operation's name is its key here. */
    public void initializeConfiguration() {
        this.operationName = operateKey;
    }

    /** The bills that this validator gave a message. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        Set<Integer> indexes = new HashSet<>();
        for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
            if (info instanceof ValidationErrorInfo) {
                indexes.add(((ValidationErrorInfo) info).getDataEntityIndex());
            }
        }
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (indexes.contains(dataEntity.getDataEntityIndex())) {
                list.add(dataEntity);
            }
        }
        return list;
    }

    /** The fields this validator reads; the host loads them with the bills. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidateContext getValidateContext() {
        return new ValidateContext(dataEntities.length);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    /** Whether the host puts the bill number in front of this validator's messages. */
    public boolean isAddBillNoForContent() {
        return true;
    }

    /** Records a message on the bill at this validator's own error level. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, errorLevel);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo(dataEntity.getBillNo(), dataEntity.getBillPkId(),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), null, operationName, message, level);
        info.setEntityKey(entityKey);
        info.setSubRowIndex(dataEntity.getSubRowIndex());
        validateResult.addErrorInfo(info);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
