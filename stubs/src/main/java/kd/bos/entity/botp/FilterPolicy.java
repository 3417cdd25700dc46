// Stand-in for the host platform: FilterPolicy (class).
package kd.bos.entity.botp;

public class FilterPolicy {
}
