package kd.fi.cas.business.journal.book.jourrnalbook.check.bill;

import java.math.BigDecimal;

/**
 * Booking rules of the cash count bill (cas_cash_verification): a surplus or deficit is booked
 * only when there is one.
 */
public class BookCheckCashVerification {

    private static final BookCheckCashVerification INSTANCE = new BookCheckCashVerification();

    public static BookCheckCashVerification getInstance() {
        return INSTANCE;
    }

    /**
     * null counts as zero, so a missing amount books nothing. 0.00 has signum 0 as well.
     */
    public boolean notZeroAmount(BigDecimal amount) {
        return amount != null && amount.signum() != 0;
    }
}
