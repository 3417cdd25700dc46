// Stand-in for the host platform: IInterPayPlanField (class).
package kd.sdk.fi.cas.extpoint.paybill;

public class IInterPayPlanField {
}
