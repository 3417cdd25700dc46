// Stand-in for the host platform: DtxContext, the running compensating-transaction session (none here).
package kd.bos.kdtx.sdk.context;

public class DtxContext {

    /** The session of the running compensating transaction: the stand-in runs none, so null. */
    public static Object getDtxSession() {
        return null;
    }
}
