// Stand-in for the host platform: ECGlobalSession, a compensating-transaction session (a "fi"/"cas" step registered in it runs after the transaction commits).
package kd.bos.kdtx.sdk.session.ec;

public class ECGlobalSession {

    private static final kd.bos.logging.Log LOG = kd.bos.logging.LogFactory.getLog(ECGlobalSession.class);

    // A session is begun and its settings are kept by no one. A step registered for "fi"/"cas" is
    // resolved through the project's ServiceFactory and run with its parameter (execute), in a
    // transaction of its own, once the outermost transaction commits (at once outside any); it is
    // dropped when that rolls back. A failing step is logged and what committed stands; other
    // applications' steps reach no server.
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
        if ("fi".equals(cloudId) && "cas".equals(appId)) {
            kd.bos.db.tx.TX.addCommitListener(new kd.bos.db.tx.CommitListener() {
                @Override
                public void onCommitted() {
                    runStep(serviceName, param);
                }
            });
        }
    }

    public static void register(String cloudId, String appId, String serviceName, Object param, String businessKey, String extInfo) {
        register(cloudId, appId, serviceName, param);
    }

    private static void runStep(String serviceName, Object param) {
        Object service;
        try {
            Class<?> factory = Class.forName("kd.fi.cas.servicehelper.ServiceFactory", true, Thread.currentThread().getContextClassLoader());
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            LOG.error("compensating step {} unresolved: {}", serviceName, cause);
            return;
        }
        kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.requiresNew();
        try {
            Object response = service instanceof kd.bos.kdtx.sdk.ext.provider.BaseECService
                    ? ((kd.bos.kdtx.sdk.ext.provider.BaseECService) service).execute(param, null)
                    : ((kd.bos.kdtx.sdk.api.EventualConsistencyService) service).execute(param, null);
            LOG.info("compensating step {} done: {}", serviceName, response);
        } catch (Exception e) {
            tx.markRollback();
            LOG.error("compensating step {} failed:", serviceName, e);
        } finally {
            tx.close();
        }
    }
}
