/*
 * Builds ErrorCode objects under the cashier namespace by adding a fixed prefix, so
 * create("COMMON", msg) gives the code "fi.cas.COMMON".
 */
package kd.fi.cas.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 出纳错误码的创建：错误码加前缀 fi.cas.，如 fi.cas.COMMON
 */
public class ErrorCodeUtils {
    private static final String PREFIX = "fi.cas.";

    public static ErrorCode create(String errorCode, String message) {
        return new ErrorCode(PREFIX + errorCode, message);
    }
}
