// Stand-in for the host platform: AmountColumnDesc (class).
package kd.bos.entity.list.column;

public class AmountColumnDesc {
}
