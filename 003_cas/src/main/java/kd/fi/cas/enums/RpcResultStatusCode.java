/*
 * Gives the two outcome codes of a service call, success and error.
 */
package kd.fi.cas.enums;

/**
 * 服务调用结果状态码
 */
public enum RpcResultStatusCode {
    SUCCESS,
    ERROR
}
