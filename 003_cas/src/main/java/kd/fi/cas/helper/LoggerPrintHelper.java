/*
 * Turns collections or objects into JSON strings with fastjson for log output, using one shared
 * feature set, and keeps serialization errors from reaching the caller. The varargs overload drops
 * null arguments and delegates to the Collection overload, which also drops nulls before
 * serializing. On any exception, each method logs the error and returns an empty string.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 基于 JSON 封装的 JSON 日志打印工具
 */
public class LoggerPrintHelper {
    private static Log logger = LogFactory.getLog(LoggerPrintHelper.class);

    /**
     * 打印集合日志
     * @param collection 要打印的集合对象。
     * @return 返回打印的集合对象的字符串。
     */
    public static <T> String printCollectionLogger(Collection<T> collection) {
        String loggerStr = "";
        try {
            // A null collection gives an empty string. Null elements inside it are not filtered,
            // unlike in the object overloads.
            loggerStr = Optional.ofNullable(collection)
                    .map(o -> JSON.toJSONString(o, getSerializeFeature()))
                    .orElseGet(() -> "");
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the collection: ", e);
        }
        return loggerStr;
    }

    /**
     * 打印自定义对象日志, 不推荐, 可使用printObjectLoggerByJSON(Collection<T> objects)
     * @see #printObjectLoggerByJSON(Collection) 使用这个方法时, 您需要预先将对象列表组装成集合传入
     * @param objs 要打印的自定义对象，支持 POJO 和集合类型。
     * @return 返回打印的自定义对象的字符串。
     */
    @SdkDeprecated
    public static <T> String printObjectLoggerByJSON(T... objs) {
        String loggerStr = "";
        try {
            // Null arguments are removed first, so (a, null, b) is logged as a two-element array.
            List<T> objects = Arrays.stream(objs).filter(Objects::nonNull).collect(Collectors.toList());
            loggerStr = printObjectLoggerByJSON(objects);
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the custom object: ", e);
        }
        return loggerStr;
    }

    /**
     * 打印自定义对象日志。
     * @param objects 要打印的自定义对象集合。
     * @return 返回打印的自定义对象集合的字符串。
     */
    public static <T> String printObjectLoggerByJSON(Collection<T> objects) {
        String loggerStr = "";
        try {
            // A null collection throws inside the try, so it is logged as an error and returns an
            // empty string instead of failing the caller.
            objects = objects.stream().filter(Objects::nonNull).collect(Collectors.toList());
            loggerStr = JSON.toJSONString(objects, getSerializeFeature());
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the custom object: ", e);
        }
        return loggerStr;
    }

    /**
     * 获取序列化特征。
     * @return 返回序列化特征的数组。
     */
    private static SerializerFeature[] getSerializeFeature() {
        // Each call builds a new feature array. Class names are written for nested objects but not
        // for the root, so element types show while the top level stays a plain JSON value.
        return new SerializerFeature[]{
                // 忽略不是字段的 method get or isXxx
                SerializerFeature.IgnoreNonFieldGetter,
                // 序列化类型
                SerializerFeature.WriteClassName,
                // 最外层不需要写入类类型
                SerializerFeature.NotWriteRootClassName,
                // 将为null的字段也写入json字符串。
                SerializerFeature.WriteMapNullValue
        };
    }
}
