// Stand-in for the host platform: IOperateInfo, one message of an operation's result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();

    ErrorLevel getLevel();
}
