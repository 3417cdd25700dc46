// Stand-in for the host platform: ListView (class).
package kd.bos.mvc.list;

public class ListView {
}
