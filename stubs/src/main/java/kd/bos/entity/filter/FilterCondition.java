// Stand-in for the host platform: FilterCondition (class).
package kd.bos.entity.filter;

public class FilterCondition {
}
