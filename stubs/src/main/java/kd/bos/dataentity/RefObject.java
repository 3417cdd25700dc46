// Stand-in for the host platform: RefObject (class).
package kd.bos.dataentity;

public class RefObject<T> {
}
