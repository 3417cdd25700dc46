// Stand-in for the host platform: EnumBillStatus (class).
package kd.bos.entity.operate;

public class EnumBillStatus {
}
