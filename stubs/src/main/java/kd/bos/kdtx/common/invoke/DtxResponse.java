// Stand-in for the host platform: DtxResponse (class).
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
