// Stand-in for the host platform: OperateErrorInfo, an error message of an operation's result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        setErrorCode(errorCode);
        setLevel(level);
        setPkValue(pkValue);
    }
}
