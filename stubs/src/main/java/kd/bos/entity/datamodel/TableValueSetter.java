// Stand-in for the host platform: TableValueSetter (class).
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
