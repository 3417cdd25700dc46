// Stand-in for the host platform: CustomApiResult, the result of an open-API call (data, message, status).
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private T data;
    private String message;
    private boolean status;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
