// Stand-in for the host platform: ECSession (class).
package kd.bos.kdtx.sdk.session.ec;

public class ECSession {
}
