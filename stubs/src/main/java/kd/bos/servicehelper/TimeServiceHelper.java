// Stand-in for the host platform: TimeServiceHelper (class).
package kd.bos.servicehelper;

public class TimeServiceHelper {
}
