/*
 * Keeps one instance per class for the whole process, made on first request with the class's
 * no-argument constructor.
 */
package kd.fi.cas.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 简单的单例工厂：每个类以无参构造创建一个实例
 */
public class SimpleBeanFactory {
    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> clazz) {
        // computeIfAbsent makes the map create at most one instance per class even when threads
        // call at the same time.
        return (T) BEANS.computeIfAbsent(clazz, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Reflection failures, such as a missing or private no-argument constructor, are
                // rethrown unchecked, and no entry is stored for that class.
                throw new IllegalStateException(e);
            }
        });
    }
}
