// Stand-in for the host platform: FilterContainer (class).
package kd.bos.filter;

public class FilterContainer {
}
