// Stand-in for the host platform: SourceBillReport, one source bill's report in a conversion result (its failure message).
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
