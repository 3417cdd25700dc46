// Stand-in for the host platform: IClosePeriodCheckPlugin (the plug-in interface of a period-close check item).
package kd.sdk.fi.fcm.extpoint.checkitem;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext checkContext) throws Throwable;
}
