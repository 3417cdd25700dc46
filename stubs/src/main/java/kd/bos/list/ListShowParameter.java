// Stand-in for the host platform: ListShowParameter (class).
package kd.bos.list;

public class ListShowParameter {
}
