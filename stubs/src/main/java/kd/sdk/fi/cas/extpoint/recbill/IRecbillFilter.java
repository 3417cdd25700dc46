// Stand-in for the host platform: IRecbillFilter (class).
package kd.sdk.fi.cas.extpoint.recbill;

public class IRecbillFilter {
}
