// Stand-in for the host platform: IOperateInfo (class).
package kd.bos.entity.operate.result;

public class IOperateInfo {
}
