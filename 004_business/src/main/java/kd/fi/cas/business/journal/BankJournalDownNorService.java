/*
 * Converts each row of a transaction-detail data set into a bank journal object and saves the
 * results in batches, all on the calling thread. doDownloadData loads the system-status and
 * system-parameter maps once for all selected organizations. It then calls the inherited
 * convert2BankJournal for every row, writes each non-null result into a buffer local to the call,
 * and flushes whenever the buffer reports it is ready. A last flush writes whatever remains. The
 * buffer receives this service and the shared result list on every flush, and saveWriteBack hands
 * the journals to the inherited saveAndWriteBack.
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
 * 正常流程银行日记账数据下载业务
 */
public class BankJournalDownNorService extends AbstractBankJournalDownload{

    /**
     * Holder class for the singleton: the JVM creates the instance when getInstance first touches
     * this class, and class initialization makes that creation thread-safe.
     */
    static class Singleton{
        private static BankJournalDownNorService instance = new BankJournalDownNorService();
    }

    public static BankJournalDownNorService getInstance(){
        return Singleton.instance;
    }

    @Override
    public void doDownloadData(BankJournalParameter bankJournalParameter) throws Exception {
        MainEntityType entityType = bankJournalParameter.getEntityType();
        BankJournalDownload bjd = bankJournalParameter.getBjd();
        String batchNoTime = bankJournalParameter.getBatchNoTime();
        List<Object> resultIds = bankJournalParameter.getResultIds();
        Map<String, String> extFieldMap = bankJournalParameter.getExtFieldMap();

        // Loaded once before the loop for every selected organization, so converting a row needs
        // no further lookup of this data.
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(bjd.getOrgIds()));
        DataSet dataSet = bankJournalParameter.getDataSet();
        // The buffer is created per call, so concurrent downloads through the shared singleton
        // never share buffered rows.
        BankJournalBuffer bankJournalBuffer = new BankJournalBuffer();
        // 将根据单据查询的信息放入集合中，避免循环查询
        Map<String, Map<String, Object>> systemParamsMap =  SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(bjd.getOrgIds()));
        for (Row data : dataSet) {
            DynamicObject bankStatement = super.convert2BankJournal(data, entityType, casInitMap, bjd.getBeginDate(), batchNoTime, systemParamsMap, extFieldMap);
            if (null != bankStatement) {
                bankJournalBuffer.write(bankStatement);
            }
            // Flushing in the middle of the loop bounds how many journals are held in memory; the
            // buffer decides when the threshold is reached.
            if (bankJournalBuffer.isSynToDatabase()){
                bankJournalBuffer.flushCurrentToDatabase(resultIds,this);
            }
        }
        // Writes the rows left after the last threshold flush; an empty data set writes nothing
        // here.
        if (bankJournalBuffer.getCurrentBufferSize() > 0){
            bankJournalBuffer.flushCurrentToDatabase(resultIds,this);
        }

    }

    @Override
    public void saveWriteBack(DynamicObject[] bankJournals,List<Object> resultIds) throws Exception {
        super.saveAndWriteBack(bankJournals,resultIds);
    }
}
