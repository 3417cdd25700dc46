// Stand-in for the host platform: CommonFilterColumn (class).
package kd.bos.filter;

public class CommonFilterColumn {
}
