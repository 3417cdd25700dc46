// Stand-in for the host platform: OperationResult, what an operation did (success, bills done, errors, validation).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private boolean needSign;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isNeedSign() {
        return needSign;
    }

    public void setNeedSign(boolean needSign) {
        this.needSign = needSign;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /** Takes in another operation's outcome: its failure, done pks, errors and validation. */
    public void mergeOperateResult(OperationResult other) {
        success = success && other.isSuccess();
        if (other.getMessage() != null) {
            message = message == null ? other.getMessage() : message + "\n" + other.getMessage();
        }
        successPkIds.addAll(other.getSuccessPkIds());
        billNos.putAll(other.getBillNos());
        allErrorInfo.addAll(other.getAllErrorInfo());
        for (kd.bos.entity.validate.ValidateResult r : other.getValidateResult().getValidateErrors()) {
            validateResult.addValidateError(r.getValidatorKey(), r);
        }
    }

    /** Who started the operation: none here. */
    public String getSponsor() {
        return null;
    }

    /** The operation's errors and then every validator's errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<IOperateInfo>(allErrorInfo);
        for (kd.bos.entity.validate.ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds
                + (message == null ? "" : ", message=" + message) + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
