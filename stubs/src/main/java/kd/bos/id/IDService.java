// Stand-in for the host platform: IDService, the platform's generator of unique long ids (increasing, in memory).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();
    private final AtomicLong next = new AtomicLong(System.currentTimeMillis() * 1000);

    public static IDService get() {
        return INSTANCE;
    }

    /** A new id, unique in this run, for the account and table. */
    public long genLongId(String accountId, String tableName) {
        return next.incrementAndGet();
    }
}
