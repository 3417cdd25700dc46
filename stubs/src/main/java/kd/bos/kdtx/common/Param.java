// Stand-in for the host platform: Param, a parameter carried by a compensating (eventual-consistency) transaction.
package kd.bos.kdtx.common;

public interface Param extends java.io.Serializable {
}
