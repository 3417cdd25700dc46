package kd.fi.cas.business.balancemodel.service.balance;

/**
 * What a balance query asks for: the opening balance at the start date, the balance at the end
 * date, or the opening balance with the occurrences up to the end date.
 */
public enum BalanceQueryType {
    /**
     * The ints are the codes a report passes as balanceQueryType.
     */
    BEGINDATE(1), ENDDATE(2), BEGINDATE_ENDOCCUR(3);

    private final int value;

    BalanceQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type of a value, null for an unknown one.
     */
    public static BalanceQueryType getEnum(int value) {
        for (BalanceQueryType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // buildParam passes this null on into BalanceQueryParam as it is.
        return null;
    }
}
