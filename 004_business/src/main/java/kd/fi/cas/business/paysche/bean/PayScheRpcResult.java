/*
 * Holds three boxed Long ids that tie a schedule to a payment bill and one of its entries; each
 * stays null until its setter runs, and every getter returns the field as stored.
 */
package kd.fi.cas.business.paysche.bean;

/**
 * A payment bill row made from a schedule.
 */
public class PayScheRpcResult {
    private Long payScheId;
    private Long payBillId;
    private Long payBillEntryId;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }
}
