// Stand-in for the host platform: FilterInfo (class).
package kd.bos.entity.report;

public class FilterInfo {
}
