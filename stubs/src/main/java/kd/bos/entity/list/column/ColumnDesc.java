// Stand-in for the host platform: ColumnDesc, the description of a list column.
package kd.bos.entity.list.column;

public class ColumnDesc {
}
