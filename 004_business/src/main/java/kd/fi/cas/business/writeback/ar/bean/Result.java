/*
 * Carries the answer of a receivable or payable call. The no-argument constructor leaves code at
 * "0" and errorInfo null, while the two-argument constructor stores both exactly as given, null
 * included.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;

/**
 * 应收/应付接口的返回结果：code 为"0"表示成功，否则 errorInfo 为失败原因
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code = "0";

    private String errorInfo;

    public Result() {
    }

    public Result(String code, String errorInfo) {
        this.code = code;
        this.errorInfo = errorInfo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
