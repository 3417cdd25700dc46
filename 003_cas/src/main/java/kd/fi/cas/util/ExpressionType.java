/*
 * Enumerates three expression kinds, each carrying a fixed integer code returned by getValue.
 */
package kd.fi.cas.util;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 公式控件规则表达式类型
 *
 */
@SdkDeprecated
public enum ExpressionType {

    Formula(0), Condition(1), DynamicText(2);

    private int value;

    ExpressionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
