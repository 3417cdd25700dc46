// Stand-in for the host platform: Tuple (class).
package kd.bos.dataentity;

public class Tuple<T, U> {
}
