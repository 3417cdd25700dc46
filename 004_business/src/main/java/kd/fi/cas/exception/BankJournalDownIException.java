/*
 * A checked exception created with no message. Its error code and description are filled through
 * setters afterwards, and each stays null until it is set.
 */
package kd.fi.cas.exception;

/**
 * 银行日记账下载失败的原因：错误码与说明；下载服务把它放在返回结果中交给调用方
 */
public class BankJournalDownIException extends Exception {

    private static final long serialVersionUID = 1L;

    private String errorCode;

    private String description;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
