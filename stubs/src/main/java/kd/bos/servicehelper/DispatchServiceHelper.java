// Stand-in for the host platform: DispatchServiceHelper (calls an application's service by name: this application's own, "fi"/"cas", and the answers of tmc/bei, tmc/cdm, tmc/psd, tmc/ifm, tmc/fbp, fi/ai, fi/er and fi/gl from the stored rows).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    private static final String SERVICE_FACTORY = "kd.fi.cas.servicehelper.ServiceFactory";

    /**
     * "fi"/"cas" services are resolved through the project's ServiceFactory and the method is called;
     * tmc/bei, tmc/cdm, tmc/psd, tmc/ifm, tmc/fbp, fi/ai, fi/er and fi/gl are answered by their stand-ins in package host (BeiApp,
     * CdmApp, PsdApp, IfmApp, FbpApp, AiApp, ErApp, GlApp); other applications' services reach no server here and give null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        switch (cloudId + "/" + appId) {
            case "tmc/bei":
                return (T) host.BeiApp.invoke(serviceName, methodName, params);
            case "tmc/cdm":
                return (T) host.CdmApp.invoke(serviceName, methodName, params);
            case "fi/ai":
                return (T) host.AiApp.invoke(serviceName, methodName, params);
            case "tmc/psd":
                return (T) host.PsdApp.invoke(serviceName, methodName, params);
            case "tmc/ifm":
                return (T) host.IfmApp.invoke(serviceName, methodName, params);
            case "tmc/fbp":
                return (T) host.FbpApp.invoke(serviceName, methodName, params);
            case "fi/er":
                return (T) host.ErApp.invoke(serviceName, methodName, params);
            case "fi/gl":
                return (T) host.GlApp.invoke(serviceName, methodName, params);
            case "fi/cas":
                break;
            default:
                return null;
        }
        try {
            Class<?> factory = Class.forName(SERVICE_FACTORY, true, Thread.currentThread().getContextClassLoader());
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            return (T) call(service, methodName, params == null ? new Object[0] : params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot call " + serviceName + "." + methodName + ": " + e, e);
        }
    }

    /** A service of another application (by factory prefix): no server here, null. */
    public static <T> T invokeService(String factoryPrefix, String appId, String serviceName, String methodName, Object... params) {
        return null;
    }

    private static Object call(Object service, String methodName, Object[] params) throws ReflectiveOperationException {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), params)) {
                method.setAccessible(true);
                return method.invoke(service, params);
            }
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + methodName);
    }

    private static boolean fits(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type == short.class ? Short.class : type == byte.class ? Byte.class : Float.class;
    }
}
