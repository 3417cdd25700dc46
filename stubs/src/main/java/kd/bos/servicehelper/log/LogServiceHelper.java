// Stand-in for the host platform: LogServiceHelper (class).
package kd.bos.servicehelper.log;

public class LogServiceHelper {
}
