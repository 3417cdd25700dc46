// Stand-in for the host platform: FilterBuilder (class).
package kd.bos.entity.filter;

public class FilterBuilder {
}
