// Stand-in for the host platform: ECGlobalSession, a compensating-transaction session (here it begins and registers nothing).
package kd.bos.kdtx.sdk.session.ec;

public class ECGlobalSession {
    // The stand-in runs no compensating (eventual-consistency) transactions: a session is begun
    // and services are registered, but no other application's service is reached.
    public static void begin(String scenesCode, kd.bos.db.DBRoute route, boolean reentrant) {
    }

    public static void begin(String scenesCode, kd.bos.db.DBRoute route, kd.bos.kdtx.sdk.constant.GlobalSessionType type) {
    }

    public static void setAsync(boolean async) {
    }

    public static void setBusinessType(String businessType) {
    }

    public static void setBusinessInfo(java.util.List<String> businessInfo) {
    }

    public static void register(String cloudId, String appId, String serviceName, Object param) {
    }

    public static void register(String cloudId, String appId, String serviceName, Object param, String businessKey, String extInfo) {
    }
}
