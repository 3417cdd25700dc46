// Stand-in for the host platform: ListFilterParameter (class).
package kd.bos.list;

public class ListFilterParameter {
}
