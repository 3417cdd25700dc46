// Stand-in for the host platform: CtsyApiDispatchServiceHelper, calls to another tenant's web API; the cross-tenant service is not here, so no call reaches a server (no URL, null answer).
package kd.bos.servicehelper.ctsy;

import java.util.Map;

public class CtsyApiDispatchServiceHelper {

    public static String getUrl(String tenantId, String accountId) {
        return null;
    }

    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<String, Object> params) {
        return null;
    }
}
