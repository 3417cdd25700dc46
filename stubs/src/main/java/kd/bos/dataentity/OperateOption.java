// Stand-in for the host platform: OperateOption (class).
package kd.bos.dataentity;

public class OperateOption {
}
