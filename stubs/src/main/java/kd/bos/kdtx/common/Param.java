// Stand-in for the host platform: Param (interface).
package kd.bos.kdtx.common;

public interface Param {
}
