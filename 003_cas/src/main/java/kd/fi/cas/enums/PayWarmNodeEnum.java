/*
 * Pairs each payment-warning node's pre-operation key (value) with its node in the warning
 * settings (name). For both constants the two strings are the same.
 */
package kd.fi.cas.enums;

/**
 * 付款预警节点：value为操作前的操作标识，name为预警设置中的节点
 */
public enum PayWarmNodeEnum {
    /** 提交 */
    SUBMIT("submit", "submit"),
    /** 提交银企 */
    COMMITBE("commitbe", "commitbe");

    private final String value;
    private final String name;

    PayWarmNodeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 根据操作前的节点取得操作后的节点，未知节点返回null
     */
    public static String getName(String value) {
        // Does a linear scan over all constants and returns the first one whose value equals the
        // argument.
        for (PayWarmNodeEnum node : values()) {
            if (node.value.equals(value)) {
                return node.name;
            }
        }
        // Unlike the other lookups, an unknown or null value returns null rather than the empty
        // string, so callers must null-check.
        return null;
    }
}
