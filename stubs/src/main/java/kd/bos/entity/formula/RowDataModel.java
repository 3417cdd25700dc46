// Stand-in for the host platform: RowDataModel (class).
package kd.bos.entity.formula;

public class RowDataModel {
}
