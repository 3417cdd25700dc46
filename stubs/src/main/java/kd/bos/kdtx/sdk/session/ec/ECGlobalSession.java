// Stand-in for the host platform: ECGlobalSession (class).
package kd.bos.kdtx.sdk.session.ec;

public class ECGlobalSession {
}
