// Stand-in for the host platform: RowDataEntity (class).
package kd.bos.entity.datamodel;

public class RowDataEntity {
}
