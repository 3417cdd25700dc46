// Stand-in for the host platform: ValidateResult, the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private boolean success = true;
    private String validatorKey;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo info : allErrorInfo) {
            sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return sb.toString();
    }
}
