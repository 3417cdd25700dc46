/*
 * Downloads bank journals like the normal flow, but all callers of the singleton fill one shared
 * buffer, and the threads coordinate through the instance monitor and two volatile flags.
 * segLockDealData converts and buffers one row under the lock. When the buffer reports it is
 * ready, segLockDealData sets isChangeBuffer, which makes other writers wait in
 * waiteFlushToDatabase. flushToDatabase then moves the current contents into the buffer's sync
 * area, clears the flag, wakes the waiting writers and writes outside the lock. isSyncRunning lets
 * only one database write run at a time, and doDownloadData ends with a flush that is not
 * conditional.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.fi.cas.business.journal.buffer.BankJournalBuffer;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.BankJournalDownload;
import kd.fi.cas.pojo.BankJournalParameter;

/**
 * 分段锁模式，串行模式银行流水日记账下载
 */
public class BankJournalDownSegService extends AbstractBankJournalDownload{

    /**
     * True from the moment the current buffer is moved to the sync area until the database write
     * ends, including a failed write; only read and changed while holding the monitor.
     */
    private volatile Boolean isSyncRunning = false;
    /**
     * True from when the buffer reports it is full until its contents are moved, so no thread adds
     * rows to a buffer that is about to be swapped.
     */
    private volatile Boolean isChangeBuffer = false;
    /**
     * Shared by every download because the service is a singleton; current rows and syncing rows
     * live in separate areas of this buffer.
     */
    private BankJournalBuffer bankJournalBuffer = new BankJournalBuffer();


    static class Singleton{
        private static BankJournalDownSegService instance = new BankJournalDownSegService();
    }

    public static BankJournalDownSegService getInstance(){
        return Singleton.instance;
    }



    @Override
    public void doDownloadData(BankJournalParameter bankJournalParameter) throws Exception {
        DataSet dataSet = bankJournalParameter.getDataSet();

        for (Row data : dataSet) {
            segLockDealData(bankJournalParameter, data);
        }
        flushToDatabase( bankJournalParameter.getResultIds());
    }


    @Override
    public void saveWriteBack(DynamicObject[] bankJournals,List<Object> resultIds) throws Exception {
        super.saveAndWriteBack(bankJournals,resultIds);
    }

    public void segLockDealData(BankJournalParameter bankJournalParameter, Row data) throws Exception {
        MainEntityType entityType = bankJournalParameter.getEntityType();
        BankJournalDownload bjd = bankJournalParameter.getBjd();
        String batchNoTime = bankJournalParameter.getBatchNoTime();
        List<Object> resultIds = bankJournalParameter.getResultIds();
        Map<String, String> extFieldMap = bankJournalParameter.getExtFieldMap();

        synchronized (this){
            // Waits while a swap is pending; wait releases the reentrant monitor, so the flushing
            // thread can enter and clear the flag.
            waiteFlushToDatabase();
            Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(bjd.getOrgIds()));
            // 将根据单据查询的信息放入集合中，避免循环查询
            Map<String, Map<String, Object>> systemParamsMap =  SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(bjd.getOrgIds()));
            DynamicObject bankStatement = super.convert2BankJournal(data, entityType,casInitMap, bjd.getBeginDate(), batchNoTime, systemParamsMap, extFieldMap);
            bankJournalBuffer.write(bankStatement);
            if (!bankJournalBuffer.isSynToDatabase()){
                return;
            }else {
                isChangeBuffer = true;

            }
        }

        // Called outside the synchronized block because flushToDatabase takes the monitor itself
        // and must be able to wait on it.
        flushToDatabase(resultIds);
    }

    public void flushToDatabase(List<Object> resultIds) throws Exception {

        synchronized (this) {
            // The 200 ms timed wait releases the monitor and rechecks the flag, even if a notify
            // is missed, until the previous write finishes.
            while (isSyncRunning){
                wait(200);
            }
            bankJournalBuffer.currentToSyncBuffer();
            // Cleared right after the swap, and notifyAll then wakes the writers blocked in
            // waiteFlushToDatabase so they can fill the emptied current buffer.
            isChangeBuffer = false;
            notifyAll();
            isSyncRunning = true;
        }
        try {
            // Runs without the monitor, so other threads keep converting rows into the current
            // buffer while this batch is written.
            bankJournalBuffer.flushToDatabase(resultIds,this);
        } finally {
            // Clears the running flag after the write so the next flush can proceed, also when
            // the write throws.
            synchronized (this){
                isSyncRunning = false;
                notifyAll();
            }
        }
    }

    /**
     * Synchronized because wait requires the monitor; the one-second timed wait makes the loop
     * recheck the flag even without a notify.
     */
    private synchronized void waiteFlushToDatabase() throws Exception{
        try {
            while (isChangeBuffer){
                wait(1000);
            }
        }catch (Exception e){
            throw e;
        }
    }
}
