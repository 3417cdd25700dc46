// Stand-in for the host platform: GlobalSessionType (class).
package kd.bos.kdtx.sdk.constant;

public class GlobalSessionType {
}
