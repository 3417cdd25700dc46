// Stand-in for the host platform: Pair (class).
package kd.bos.util;

public class Pair<T, U> {
}
