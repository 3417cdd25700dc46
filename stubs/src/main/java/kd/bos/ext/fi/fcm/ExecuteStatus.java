// Stand-in for the host platform: ExecuteStatus (class).
package kd.bos.ext.fi.fcm;

public class ExecuteStatus {
}
