package kd.fi.cas.business.journal;

/**
 * The source numbers shown for a journal: its source bill type, the related vouchers (type and
 * number) and the source bill number.
 */
public class SourceNumber {
    /**
     * A plain holder. Every field is null until set.
     */
    private String sourceType;
    /**
     * One string holds the related vouchers' types and numbers.
     */
    private String voucherNo;
    private String billno;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }
}
