// Stand-in for the host platform: CtConvertOperationResult, the outcome of a cross-tenant conversion.
package kd.bos.entity.ctbotp.runtime;

public class CtConvertOperationResult {

    private boolean success;
    private String message;
    private final CtReportManager reporter = new CtReportManager();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CtReportManager getReporter() {
        return reporter;
    }
}
