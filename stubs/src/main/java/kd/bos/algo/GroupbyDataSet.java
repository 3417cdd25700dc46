// Stand-in for the host platform: GroupbyDataSet (class).
package kd.bos.algo;

public class GroupbyDataSet {
}
