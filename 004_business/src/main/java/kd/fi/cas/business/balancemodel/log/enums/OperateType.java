package kd.fi.cas.business.balancemodel.log.enums;

/**
 * The change a balance log records for a bill: added or deleted.
 */
public enum OperateType {
    /**
     * The value is stored in a log row's operatetype field.
     */
    ADD("1"), DELETE("2");

    private final String value;

    OperateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
