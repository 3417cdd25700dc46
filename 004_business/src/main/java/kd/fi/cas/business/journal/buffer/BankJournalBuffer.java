package kd.fi.cas.business.journal.buffer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.journal.BankJournalDownNorService;
import kd.fi.cas.business.journal.BankJournalDownSegService;

/**
 * Buffers downloaded bank journals so they are saved in batches. Journals are written to the
 * current buffer; once it holds a batch it asks to be saved. The segment-locked download moves the
 * current buffer to a sync buffer and saves that one while writing goes on.
 */
public class BankJournalBuffer {

    /** The number of journals saved in one batch. */
    static final int BATCH_SIZE = 500;

    /**
     * Writing goes to current. Only the segment-locked download uses sync. Both are swapped for
     * new lists, not cleared, so a list handed to saving is never changed by later writes.
     */
    private List<DynamicObject> current = new ArrayList<>(BATCH_SIZE);
    private List<DynamicObject> sync = new ArrayList<>(BATCH_SIZE);

    /**
     * Adds a journal to the current buffer; null (a row that made no journal) is left out.
     */
    public void write(DynamicObject bankJournal) {
        if (bankJournal != null) {
            current.add(bankJournal);
        }
    }

    /**
     * Whether the current buffer holds a batch to save.
     */
    public boolean isSynToDatabase() {
        // At 500 or more journals a batch is due. The buffer may hold fewer at the end of a
        // download.
        return current.size() >= BATCH_SIZE;
    }

    public int getCurrentBufferSize() {
        return current.size();
    }

    /**
     * Saves the current buffer and empties it.
     */
    public void flushCurrentToDatabase(List<Object> resultIds, BankJournalDownNorService service) throws Exception {
        List<DynamicObject> journals = current;
        // The buffer is swapped before saving, so when saveWriteBack throws, these journals are
        // already out of the buffer and are not saved again.
        current = new ArrayList<>(BATCH_SIZE);
        service.saveWriteBack(journals.toArray(new DynamicObject[0]), resultIds);
    }

    /**
     * Moves the current buffer's journals to the sync buffer.
     */
    public void currentToSyncBuffer() {
        // addAll appends, so sync holds more than one batch if it is not flushed between moves.
        sync.addAll(current);
        current = new ArrayList<>(BATCH_SIZE);
    }

    /**
     * Saves the sync buffer and empties it.
     */
    public void flushToDatabase(List<Object> resultIds, BankJournalDownSegService service) throws Exception {
        List<DynamicObject> journals = sync;
        sync = new ArrayList<>(BATCH_SIZE);
        service.saveWriteBack(journals.toArray(new DynamicObject[0]), resultIds);
    }
}
