// Stand-in for the host platform: ValidateResultCollection, the results of all validators of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private final Set<Integer> errorDataIndexs = new LinkedHashSet<>();
    private final java.util.HashSet<Object> errorPkIds = new java.util.LinkedHashSet<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        validateErrors.add(result);
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info instanceof ValidationErrorInfo) {
                errorDataIndexs.add(((ValidationErrorInfo) info).getDataEntityIndex());
            }
            if (info.getPkValue() != null) {
                errorPkIds.add(info.getPkValue());
            }
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<ValidateResult> getValidateErrors(String validatorKey) {
        if (validatorKey == null || validatorKey.isEmpty()) {
            return validateErrors;
        }
        List<ValidateResult> list = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            if (validatorKey.equals(r.getValidatorKey())) {
                list.add(r);
            }
        }
        return list;
    }

    public int errorSize() {
        int n = 0;
        for (ValidateResult r : validateErrors) {
            n += r.getAllErrorInfo().size();
        }
        return n;
    }

    public Set<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }

    public java.util.HashSet<Object> getErrorPkIds() {
        return errorPkIds;
    }

    public boolean isSuccess() {
        return errorSize() == 0;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (ValidateResult r : validateErrors) {
            String m = r.getMessage();
            if (!m.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "\n").append(m);
            }
        }
        return sb.toString();
    }
}
