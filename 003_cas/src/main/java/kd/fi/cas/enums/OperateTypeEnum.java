/*
 * Two bare operation kinds, COPY and OFFSET, with no code or label attached.
 */
package kd.fi.cas.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum OperateTypeEnum {

    COPY,
    OFFSET;

}
