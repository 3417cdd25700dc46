// Stand-in for the host platform: JoinType (class).
package kd.bos.algo;

public class JoinType {
}
