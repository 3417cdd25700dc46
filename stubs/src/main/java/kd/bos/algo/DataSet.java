// Stand-in for the host platform: DataSet (class).
package kd.bos.algo;

public class DataSet {
}
