// Stand-in for the host platform: CtsyApiDispatchServiceHelper, calls to another tenant's web API, answered from the one store (the project's API controllers, query APIs on stored rows; no URL).
package kd.bos.servicehelper.ctsy;

import java.util.Map;

public class CtsyApiDispatchServiceHelper {

    public static String getUrl(String tenantId, String accountId) {
        return null;
    }

    /** The project's own open-API controllers by application: /v2/APP/MAPPING runs the method of that mapping. */
    private static final String[][] CONTROLLERS = {{"cas", "kd.fi.cas.business.xnyos.service.BillTransDoOpApiService"}};

    /**
     * A tenant's web API; the other tenant's data is the one store here. /v2/APP/MAPPING runs the
     * project's controller method of that mapping with the params named by its parameters and
     * answers its result as a map (status, message, data); /v2/APP/ENTITY/NAME, a query API, answers
     * the stored rows of ENTITY whose fields hold the values of params' "data" (a list: one of them)
     * as {"status": true, "data": {"rows": [...]}}, each row its own values (a referenced row by its pk).
     */
    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<String, Object> params) {
        String[] parts = apiUrl == null ? new String[0] : apiUrl.replaceFirst("^/", "").split("/");
        if (parts.length == 3) {
            for (String[] controller : CONTROLLERS) {
                Object answer = controller[0].equals(parts[1]) ? invoke(controller[1], "/" + parts[2], params) : null;
                if (answer != null) {
                    return answer;
                }
            }
        } else if (parts.length == 4) {
            java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
            Object data = params == null ? null : params.get("data");
            if (data instanceof Map) {
                for (Map.Entry<?, ?> field : ((Map<?, ?>) data).entrySet()) {
                    filters.add(new kd.bos.orm.query.QFilter(String.valueOf(field.getKey()),
                            field.getValue() instanceof java.util.Collection ? "in" : "=", field.getValue()));
                }
            }
            java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : host.DataStore.find(parts[2], filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
                Map<String, Object> values = new java.util.HashMap<>();
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (!(value.getValue() instanceof java.util.Collection)) {
                        values.put(value.getKey(), value.getValue() instanceof kd.bos.dataentity.entity.DynamicObject
                                ? ((kd.bos.dataentity.entity.DynamicObject) value.getValue()).getPkValue() : value.getValue());
                    }
                }
                rows.add(values);
            }
            Map<String, Object> found = new java.util.HashMap<>();
            found.put("rows", rows);
            Map<String, Object> answer = new java.util.HashMap<>();
            answer.put("status", true);
            answer.put("data", found);
            return answer;
        }
        return null;
    }

    private static Object invoke(String className, String mapping, Map<String, Object> params) {
        try {
            Class<?> type = Class.forName(className);
            for (java.lang.reflect.Method method : type.getMethods()) {
                kd.bos.openapi.common.custom.annotation.ApiPostMapping post = method.getAnnotation(kd.bos.openapi.common.custom.annotation.ApiPostMapping.class);
                if (post == null || !post.value().equals(mapping)) {
                    continue;
                }
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    for (java.lang.annotation.Annotation annotation : method.getParameterAnnotations()[i]) {
                        if (annotation instanceof kd.bos.openapi.common.custom.annotation.ApiParam && params != null) {
                            args[i] = params.get(((kd.bos.openapi.common.custom.annotation.ApiParam) annotation).value());
                        }
                    }
                }
                kd.bos.openapi.common.result.CustomApiResult<?> result = (kd.bos.openapi.common.result.CustomApiResult<?>)
                        method.invoke(type.getDeclaredConstructor().newInstance(), args);
                Map<String, Object> answer = new java.util.HashMap<>();
                answer.put("status", result == null || result.isStatus());
                answer.put("message", result == null ? null : result.getMessage());
                answer.put("data", result == null ? null : result.getData());
                return answer;
            }
            return null;
        } catch (ClassNotFoundException notDeployed) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("web API " + mapping + " of " + className + ": " + e, e);
        }
    }
}
