package kd.fi.cas.business.journal.book.cancelbook;

import java.util.List;

import kd.fi.cas.business.journal.JournalServiceAdapter;

/**
 * 业务单据取消登账
 */
public class CancelBookService {

    private static final CancelBookService INSTANCE = new CancelBookService();

    public static CancelBookService getInstance() {
        return INSTANCE;
    }

    /**
     * Anti-books the journals that the adapter's cancel validation recorded for these bills.
     */
    public void cancelBooks(List<Long> bizBillIds, JournalServiceAdapter journalServiceAdapter) {
        // A null or empty list returns before the adapter is called.
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return;
        }
        // This relies on the adapter's cancel validation having run for these bills first.
        journalServiceAdapter.cancelBooks(bizBillIds);
    }
}
