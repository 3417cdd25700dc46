package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 检查属性是否一致的工具类
 */
public class PropertyEqualChecker {

    /**
     * 检查列表中所有数据的指定属性是否一致
     *
     * @param list
     *            需要检查的数据列表
     * @param attributeGetters
     *            获取属性值的函数列表
     * @param <T>
     *            数据类型
     * @return 如果列表中所有数据的所有指定属性都一致，返回true；否则返回false
     */
    public static <T> boolean areAllPropertiesEqual(List<T> list, List<Function<T, Object>> attributeGetters) {
        // 如果列表为空，则属性一致
        if (EmptyUtil.isEmpty(list)) {
            // A null or empty list counts as all-equal. attributeGetters is not read in that case.
            return true;
        }

        // 获取第一个数据的属性值列表作为基准
        List<Object> baseDataList =
            attributeGetters.stream().map(extractor -> extractor.apply(list.get(0))).collect(Collectors.toList());

        // 检查列表中所有数据的指定属性是否与第一个数据的对应属性一致
        return list.stream().allMatch(
            d -> attributeGetters.stream().allMatch(extractor -> areEqual(extractor.apply(d), baseDataList.get(attributeGetters.indexOf(extractor)))));
    }

    /**
     * 判断两个对象是否相等，包括数值类型的比较
     *
     * @param a
     *            第一个对象
     * @param b
     *            第二个对象
     * @return 如果两个对象相等，返回true；否则返回false
     */
    private static boolean areEqual(Object a, Object b) {
        // 如果两个对象都为空，则相等
        if (EmptyUtil.isEmpty(a) && EmptyUtil.isEmpty(b)) {
            // Values EmptyUtil treats as empty are equal, even if their types differ.
            return true;
        }
        // 如果两个对象都是数字类型，则比较它们的数值
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared by numeric value, so 1 and 1L are equal, but 1.2 and 1.9 are not.
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue()) == 0;
            }
        }
        // 否则，使用Objects.equals比较两个对象
        return Objects.equals(a, b);
    }
}
