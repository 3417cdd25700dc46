// Stand-in for the host platform: IHotRecField (class).
package kd.sdk.fi.cas.extpoint.recbill;

public class IHotRecField {
}
