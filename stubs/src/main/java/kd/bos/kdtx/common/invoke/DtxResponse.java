// Stand-in for the host platform: DtxResponse, the answer of a distributed-transaction service step.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
