// Stand-in for the host platform: Utils (class).
package kd.bos.org.utils;

public class Utils {
}
