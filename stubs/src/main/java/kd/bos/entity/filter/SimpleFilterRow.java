// Stand-in for the host platform: SimpleFilterRow (class).
package kd.bos.entity.filter;

public class SimpleFilterRow {
}
