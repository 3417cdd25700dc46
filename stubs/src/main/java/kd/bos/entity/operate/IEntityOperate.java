// Stand-in for the host platform: IEntityOperate (class).
package kd.bos.entity.operate;

public class IEntityOperate {
}
