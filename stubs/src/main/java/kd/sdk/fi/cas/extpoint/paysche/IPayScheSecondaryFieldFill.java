// Stand-in for the host platform: IPayScheSecondaryFieldFill (class).
package kd.sdk.fi.cas.extpoint.paysche;

public class IPayScheSecondaryFieldFill {
}
