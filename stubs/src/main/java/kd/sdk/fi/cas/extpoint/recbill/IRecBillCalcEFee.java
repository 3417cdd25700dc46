// Stand-in for the host platform: IRecBillCalcEFee (class).
package kd.sdk.fi.cas.extpoint.recbill;

public class IRecBillCalcEFee {
}
