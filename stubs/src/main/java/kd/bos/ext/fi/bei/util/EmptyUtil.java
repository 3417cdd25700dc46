// Stand-in for the host platform: EmptyUtil (class).
package kd.bos.ext.fi.bei.util;

public class EmptyUtil {
}
