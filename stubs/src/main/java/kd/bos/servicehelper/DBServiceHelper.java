// Stand-in for the host platform: DBServiceHelper (new ids).
package kd.bos.servicehelper;

public class DBServiceHelper {
    private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    public static long genGlobalLongId() {
        return host.DataStore.newId();
    }

    /** A new id, unique within this run. */
    public static String genStringId() {
        return String.valueOf(SEQ.incrementAndGet());
    }
}
