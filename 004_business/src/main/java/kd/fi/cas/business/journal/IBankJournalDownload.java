package kd.fi.cas.business.journal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.pojo.BankJournalParameter;

/**
 * Downloads the bank transaction details of the bank-enterprise interface into the bank journal.
 */
public interface IBankJournalDownload {

    /**
     * Turns the parameter's transaction rows into bank journals and saves them.
     */
    void doDownloadData(BankJournalParameter bankJournalParameter) throws Exception;

    /**
     * Saves the journals, marks their transaction details as downloaded and adds the saved ids to
     * resultIds.
     */
    void saveWriteBack(DynamicObject[] bankJournals, List<Object> resultIds) throws Exception;
}
