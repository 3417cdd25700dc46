// Stand-in for the host platform: INoticeClaimSchemeInterface (class).
package kd.sdk.fi.cas.extpoint.noticeclaim;

public class INoticeClaimSchemeInterface {
}
