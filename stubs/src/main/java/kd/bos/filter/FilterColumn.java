// Stand-in for the host platform: FilterColumn (class).
package kd.bos.filter;

public class FilterColumn {
}
