// Stand-in for the host platform: SourceBillReport (class).
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private String failMessage;

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
