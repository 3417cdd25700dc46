// Stand-in for the host platform: IClaimbillMuiltErpSelectCoreBill (class).
package kd.sdk.fi.cas.extpoint.claimbill;

public class IClaimbillMuiltErpSelectCoreBill {
}
