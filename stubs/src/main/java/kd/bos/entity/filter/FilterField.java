// Stand-in for the host platform: FilterField (class).
package kd.bos.entity.filter;

public class FilterField {
}
