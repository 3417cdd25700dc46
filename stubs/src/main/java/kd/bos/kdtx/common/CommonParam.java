// Stand-in for the host platform: CommonParam (class).
package kd.bos.kdtx.common;

public class CommonParam {
}
