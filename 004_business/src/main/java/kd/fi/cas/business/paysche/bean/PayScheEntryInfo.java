package kd.fi.cas.business.paysche.bean;

/**
 * A payment bill row of a schedule and whether it still waits for scheduling.
 */
public class PayScheEntryInfo {
    private Long payId;
    private Long payEntryId;
    /**
     * waitSche is false in a new instance until it is set.
     */
    private boolean waitSche;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getPayEntryId() {
        return payEntryId;
    }

    public void setPayEntryId(Long payEntryId) {
        this.payEntryId = payEntryId;
    }

    public boolean isWaitSche() {
        return waitSche;
    }

    public void setWaitSche(boolean waitSche) {
        this.waitSche = waitSche;
    }
}
