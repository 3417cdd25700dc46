// Stand-in for the host platform: SummaryResult (class).
package kd.bos.entity.list;

public class SummaryResult {
}
