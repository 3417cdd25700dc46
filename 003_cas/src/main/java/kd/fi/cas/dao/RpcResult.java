/*
 * Call result holding a status code and a message; the status starts as SUCCESS.
 */
package kd.fi.cas.dao;

import kd.fi.cas.enums.RpcResultStatusCode;

/**
 * 服务调用结果，以JSON返回给调用方
 */
public class RpcResult {
    private RpcResultStatusCode statusCode = RpcResultStatusCode.SUCCESS;
    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        // Any status other than ERROR counts as success, so a new result reads as successful until
        // it is set to ERROR.
        return statusCode != RpcResultStatusCode.ERROR;
    }
}
