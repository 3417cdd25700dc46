// Stand-in for the host platform: DataSetBuilder (class).
package kd.bos.algo;

public class DataSetBuilder {
}
