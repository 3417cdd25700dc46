// Stand-in for the host platform: IClaimbillFilter (class).
package kd.sdk.fi.cas.extpoint.claimbill;

public class IClaimbillFilter {
}
