// Stand-in for the host platform: FilterItemInfo (class).
package kd.bos.entity.report;

public class FilterItemInfo {
}
