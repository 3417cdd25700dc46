// Stand-in for the host platform: ECSession, a compensating-transaction session.
package kd.bos.kdtx.sdk.session.ec;

public class ECSession {

    private String scenesCode;

    public String getScenesCode() {
        return scenesCode;
    }
}
