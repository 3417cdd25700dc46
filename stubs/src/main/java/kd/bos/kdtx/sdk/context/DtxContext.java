// Stand-in for the host platform: DtxContext (class).
package kd.bos.kdtx.sdk.context;

public class DtxContext {
}
