package kd.fi.cas.business.balancemodel.log.enums;

/**
 * Where a balance calculation comes from; a reset of the opening balance keeps the yearly figures
 * it is given.
 */
public enum FromType {
    /**
     * getValue gives the lower-case code, not the constant name.
     */
    RESET("reset");

    private final String value;

    FromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
