// Stand-in for the host platform: OperateErrorInfo (class).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
