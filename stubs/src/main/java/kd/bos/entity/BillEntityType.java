// Stand-in for the host platform: BillEntityType (the type of a bill: bill number "billno", status "billstatus").
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }

    /** The bill type field. */
    public String getBillType() {
        return "billtype";
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
