// Stand-in for the host platform: SourceOperateEnum (class).
package kd.bos.entity.ctbotp.constants;

public class SourceOperateEnum {
}
