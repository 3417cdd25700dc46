// Stand-in for the host platform: ClosePeriodCheckExecutor (class).
package kd.bos.ext.fi.fcm;

public class ClosePeriodCheckExecutor {
}
