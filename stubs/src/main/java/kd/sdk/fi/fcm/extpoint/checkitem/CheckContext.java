// Stand-in for the host platform: CheckContext (class).
package kd.sdk.fi.fcm.extpoint.checkitem;

public class CheckContext {
}
