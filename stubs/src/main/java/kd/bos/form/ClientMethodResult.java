// Stand-in for the host platform: ClientMethodResult, what a call on the user's client answered.
package kd.bos.form;

public class ClientMethodResult {

    private boolean success;
    private Object result;

    public ClientMethodResult() {
    }

    public ClientMethodResult(boolean success, Object result) {
        this.success = success;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }
}
