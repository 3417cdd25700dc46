// Stand-in for the host platform: ListDataProvider (class).
package kd.bos.mvc.list;

public class ListDataProvider {
}
