// Stand-in for the host platform: AsstActTypeEnum, the counterparty types (customer, supplier, other).
package kd.bos.ext.fi.botp.enums;

public enum AsstActTypeEnum {
    SUPPLIER("bd_supplier"), CUSTOMER("bd_customer"), OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
