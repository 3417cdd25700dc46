/*
 * Builds ErrorCode objects by joining a prefix and a code with no separator added. The
 * two-argument form uses fi.cas., which turns COMMON into fi.cas.COMMON.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.exception.ErrorCode;
import kd.sdk.annotation.SdkDeprecated;

public class ErrorCodeUtils {

    private final static String PREFIX = "fi.cas.";

    @SdkDeprecated
    public static final ErrorCode create(String errorCode, String message) {
        return create(PREFIX, errorCode, message);
    }

    public static ErrorCode create(String prefix, String errorCode, String message) {
        return new ErrorCode(prefix + errorCode, message);
    }

}
