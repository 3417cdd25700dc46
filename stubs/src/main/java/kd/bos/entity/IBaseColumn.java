// Stand-in for the host platform: IBaseColumn, a column of a list or report.
package kd.bos.entity;

public interface IBaseColumn {
    String getFieldKey();
}
