// Stand-in for the host platform: GlobalSessionType, how a compensating-transaction session is begun.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    REENTRANT, COMBINATION
}
