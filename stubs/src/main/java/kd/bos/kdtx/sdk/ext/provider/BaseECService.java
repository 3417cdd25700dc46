// Stand-in for the host platform: BaseECService (class).
package kd.bos.kdtx.sdk.ext.provider;

public class BaseECService {
}
