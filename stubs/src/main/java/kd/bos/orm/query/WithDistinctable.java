// Stand-in for the host platform: WithDistinctable, asks a primary-key query for distinct keys.
package kd.bos.orm.query;

public class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
