// Stand-in for the host platform: AbstractColumnDesc (class).
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
}
