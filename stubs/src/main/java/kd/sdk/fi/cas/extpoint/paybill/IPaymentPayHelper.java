// Stand-in for the host platform: IPaymentPayHelper (class).
package kd.sdk.fi.cas.extpoint.paybill;

public class IPaymentPayHelper {
}
