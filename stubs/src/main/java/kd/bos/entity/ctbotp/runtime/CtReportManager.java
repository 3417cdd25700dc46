// Stand-in for the host platform: CtReportManager, the failures of a cross-tenant conversion.
package kd.bos.entity.ctbotp.runtime;

public class CtReportManager {

    /** Bills that failed to convert, with the reason, and an overall error text. */
    private final java.util.Map<Object, String> failIds = new java.util.HashMap<>();
    private String errorMsg;

    public java.util.Map<Object, String> getFailIds() {
        return failIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
