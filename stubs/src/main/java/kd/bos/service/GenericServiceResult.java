// Stand-in for the host platform: GenericServiceResult, the result of a service call (success, message, data).
package kd.bos.service;

public class GenericServiceResult<T> {
    private Boolean success;
    private String message;
    private T data;

    public GenericServiceResult() {
    }

    /** A result with the code: an ERROR result is not a success. */
    public GenericServiceResult(ResultCodeEnum code) {
        this.success = code != ResultCodeEnum.ERROR;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
