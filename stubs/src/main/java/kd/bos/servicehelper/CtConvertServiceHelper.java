// Stand-in for the host platform: CtConvertServiceHelper, cross-tenant conversion (not here: a push fails).
package kd.bos.servicehelper;

public class CtConvertServiceHelper {

    /** Cross-tenant conversion: the other tenant is not reachable here, so the push fails. */
    public static kd.bos.entity.ctbotp.runtime.CtConvertOperationResult ctPush(kd.bos.entity.ctbotp.runtime.CtPushArgs args) {
        kd.bos.entity.ctbotp.runtime.CtConvertOperationResult result = new kd.bos.entity.ctbotp.runtime.CtConvertOperationResult();
        result.setSuccess(false);
        result.setMessage("cross-tenant conversion is not available");
        return result;
    }
}
