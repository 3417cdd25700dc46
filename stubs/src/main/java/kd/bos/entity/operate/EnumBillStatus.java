// Stand-in for the host platform: EnumBillStatus (the status of a bill; C is audited).
package kd.bos.entity.operate;

public enum EnumBillStatus {
    C
}
