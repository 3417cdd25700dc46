package kd.fi.cas.business.ebservice.bean;

import kd.sdk.annotation.SdkDeprecated;

/**
 * EB接口返回结果类型
 */
@SdkDeprecated
public enum EBResultStatusCode {
    /** 成功*/
    SUCCESS,
    /** 失败*/
    ERROR,
    /** 并发锁失败*/
    ROLLBACK;
}
