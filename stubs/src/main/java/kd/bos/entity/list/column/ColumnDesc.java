// Stand-in for the host platform: ColumnDesc (class).
package kd.bos.entity.list.column;

public class ColumnDesc {
}
