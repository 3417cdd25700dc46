// Stand-in for the host platform: ICheckBalanceAdjust (class).
package kd.sdk.fi.cas.extpoint.journal;

public class ICheckBalanceAdjust {
}
