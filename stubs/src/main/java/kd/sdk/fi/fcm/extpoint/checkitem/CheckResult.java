// Stand-in for the host platform: CheckResult (class).
package kd.sdk.fi.fcm.extpoint.checkitem;

public class CheckResult {
}
