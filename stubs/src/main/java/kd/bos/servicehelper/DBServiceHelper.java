// Stand-in for the host platform: DBServiceHelper (class).
package kd.bos.servicehelper;

public class DBServiceHelper {
}
