/*
 * Checks how Convert.toBigDecimal reads amount text and how CasHelper.formatDecimal prints an
 * amount with grouping at a fixed scale.
 */
package kd.fi.cas.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.fi.cas.helper.CasHelper;

/** Amounts read from bank statement text and shown as text. */
class AmountTextTest {

    @Test
    void statementAmountTextIsReadAsANumber() {
        // Surrounding spaces, a currency code and thousands separators are expected to be dropped,
        // while the sign and scale are kept.
        assertEquals(new BigDecimal("-1234.50"), Convert.toBigDecimal(" CNY -1,234.50 "));
        // Dash-only and empty text read as zero, while text that is not a single number, such as
        // "1.2.3", gives null.
        assertEquals(0, Convert.toBigDecimal("--").signum());
        assertEquals(0, Convert.toBigDecimal("-").signum());
        assertEquals(0, Convert.toBigDecimal("").signum());
        assertNull(Convert.toBigDecimal("1.2.3"));
    }

    @Test
    void amountIsShownGroupedWithItsScale() {
        // 1234567.891 at scale 2 prints as 1,234,567.89; 0.5 at scale 3 is padded to 0.500.
        assertEquals("1,234,567.89", CasHelper.formatDecimal(new BigDecimal("1234567.891"), 2));
        assertEquals("0.500", CasHelper.formatDecimal(new BigDecimal("0.5"), 3));
    }
}
