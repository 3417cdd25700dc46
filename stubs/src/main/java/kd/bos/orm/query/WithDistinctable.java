// Stand-in for the host platform: WithDistinctable (class).
package kd.bos.orm.query;

public class WithDistinctable {
}
