// Stand-in for the host platform: OperateInfo (class).
package kd.bos.entity.operate.result;

public class OperateInfo {
}
