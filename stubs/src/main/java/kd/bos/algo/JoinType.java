// Stand-in for the host platform: JoinType (how two DataSets are joined).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
