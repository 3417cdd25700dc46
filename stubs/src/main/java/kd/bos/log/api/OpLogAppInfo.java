// Stand-in for the host platform: OpLogAppInfo (class).
package kd.bos.log.api;

public class OpLogAppInfo {
}
