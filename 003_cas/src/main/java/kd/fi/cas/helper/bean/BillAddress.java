/*
 * Holds a bill name together with an address string; both are set once in the constructor and read
 * back only through the getters.
 */
package kd.fi.cas.helper.bean;

public class BillAddress {
    private String billName;
    private String address;

    public BillAddress(String billName, String address) {
        this.billName = billName;
        this.address = address;
    }

    public String getBillName() {
        return billName;
    }

    public String getAddress() {
        return address;
    }
}
