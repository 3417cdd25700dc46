package kd.fi.cas.report.capitalreport.enums;

/**
 * Which organisation the capital reports' "queryorgtype" filter selects accounts by: the org that
 * uses the account, or the company that opened it. The values are the filter's option values.
 */
public enum QueryTypeEnum {
    ORG("org"),
    /**
     * The value is "openorg", the account's opening-org field, not "company".
     */
    COMPANY("openorg");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
