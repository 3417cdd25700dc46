// Stand-in for the host platform: DataType (class).
package kd.bos.algo;

public class DataType {
}
