// Stand-in for the host platform: IClosePeriodCheckPlugin (interface).
package kd.sdk.fi.fcm.extpoint.checkitem;

public interface IClosePeriodCheckPlugin {
}
