package kd.fi.cas.enums;

/**
 * 调用结果的错误级别
 */
public enum ErrorLevelEnum {
    /** 错误 */
    ERROR,
    /** 警告 */
    WARNING,
    /** 提示 */
    TIPS
}
