// Stand-in for the host platform: CheckBalanceAdjust (class).
package kd.sdk.fi.cas.extpoint.model;

public class CheckBalanceAdjust {
}
