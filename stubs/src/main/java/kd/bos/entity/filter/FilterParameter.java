// Stand-in for the host platform: FilterParameter (class).
package kd.bos.entity.filter;

public class FilterParameter {
}
