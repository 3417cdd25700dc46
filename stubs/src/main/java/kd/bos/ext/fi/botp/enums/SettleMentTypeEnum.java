// Stand-in for the host platform: SettleMentTypeEnum, the settlement categories of a settlement type.
package kd.bos.ext.fi.botp.enums;

public enum SettleMentTypeEnum {
    // Settlement categories of a settlement type's "settlementtype" field.
    PROMISSORY("1"), CHECK("2"), DRAFT("4"), BUSINESS("5"), BANK("6");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
