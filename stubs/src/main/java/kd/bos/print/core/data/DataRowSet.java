// Stand-in for the host platform: DataRowSet (class).
package kd.bos.print.core.data;

public class DataRowSet {
}
