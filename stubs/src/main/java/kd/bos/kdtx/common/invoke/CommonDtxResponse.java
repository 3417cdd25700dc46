// Stand-in for the host platform: CommonDtxResponse (class).
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse {
}
