package kd.fi.cas.business.journal;

/**
 * Gives the bank journal downloader: the segment-locked one, where several callers share one
 * buffer, or the plain one.
 */
public class BankJournalDownFactory {

    /**
     * The factory holds no state, so one eager instance serves all callers.
     */
    private static final BankJournalDownFactory INSTANCE = new BankJournalDownFactory();

    public static BankJournalDownFactory getInstance() {
        return INSTANCE;
    }

    public IBankJournalDownload getBean(boolean segLock) {
        // true gives the segment-locked service, false the plain one.
        if (segLock) {
            return BankJournalDownSegService.getInstance();
        }
        return BankJournalDownNorService.getInstance();
    }
}
