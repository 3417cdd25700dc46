package kd.fi.cas.business.balancemodel.calculate.util;

import java.math.BigDecimal;
import java.util.Locale;

import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * Helpers of the balance calculation.
 */
public class BalanceUtil {

    /**
     * A missing amount counts as zero.
     */
    public static BigDecimal dealBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Whether the table holds bank statement balances, whose credit is income and debit is
     * payment (the other way round from the journals).
     */
    public static boolean isState(String tableName) {
        // Matches case-insensitively on the table name, so "cas_statementbalance" counts as a
        // statement table; a null name never does.
        return tableName != null && tableName.toLowerCase(Locale.ROOT).contains("statement");
    }

    /**
     * Whether the balance entity holds cash balances.
     */
    public static boolean isCash(String entityName) {
        // A null or unknown entity name gives false.
        return getBalanceEntity(BalanceType.CASH.getValue()).equals(entityName);
    }

    /**
     * The entity holding the period balances of a balance type (a BalanceType value).
     */
    public static String getBalanceEntity(String type) {
        if (BalanceType.CASH.getValue().equals(type)) {
            return "cas_cashbalance";
        }
        if (BalanceType.STATE.getValue().equals(type)) {
            return "cas_statementbalance";
        }
        // Any other type, including JOURNAL, BEI and null, falls back to the bank journal
        // balances.
        return "cas_bankjournalbalance";
    }
}
