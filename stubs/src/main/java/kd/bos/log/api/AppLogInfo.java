// Stand-in for the host platform: AppLogInfo (class).
package kd.bos.log.api;

public class AppLogInfo {
}
