// Stand-in for the host platform: IBatchClaimBillInterface (class).
package kd.sdk.fi.cas.extpoint.claimbill;

public class IBatchClaimBillInterface {
}
