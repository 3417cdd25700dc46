// Stand-in for the host platform: ServiceFactory, the platform's services by interface (the code rule service numbers bills; the others are do-nothing implementations).
package kd.bos.service;

public class ServiceFactory {
    /**
     * The platform's service of the given interface. The code rule service numbers bills as
     * CodeRuleServiceHelper does; the other services are not here: the stand-in is an
     * implementation that does nothing and answers null (false, 0 for primitives).
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == kd.bos.coderule.api.ICodeRuleService.class) {
            // the code rule service numbers bills as CodeRuleServiceHelper does
            return type.cast((kd.bos.coderule.api.ICodeRuleService) kd.bos.servicehelper.coderule.CodeRuleServiceHelper::getNumber);
        }
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0] : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : type.getName();
            }
            if (r == boolean.class) {
                return false;
            }
            if (r.isPrimitive() && r != void.class) {
                return r == char.class ? (Object) '\0' : r == long.class ? (Object) 0L : r == double.class ? (Object) 0d : r == float.class ? (Object) 0f : r == short.class ? (Object) (short) 0 : r == byte.class ? (Object) (byte) 0 : (Object) 0;
            }
            return null;
        });
    }
}
