// Stand-in for the host platform: INoticeClaimSchemeInterface, the extension point through which a customer's extension changes who a claim notice goes to.
package kd.sdk.fi.cas.extpoint.noticeclaim;

import java.util.Map;

public interface INoticeClaimSchemeInterface {

    default Map<String, Object> noticeObjectExt(Map<String, Object> data) {
        return data;
    }
}
