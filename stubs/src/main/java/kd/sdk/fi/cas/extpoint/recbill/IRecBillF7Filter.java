// Stand-in for the host platform: IRecBillF7Filter (class).
package kd.sdk.fi.cas.extpoint.recbill;

public class IRecBillF7Filter {
}
