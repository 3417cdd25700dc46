/*
 * Static helpers that turn query results into the shapes the upgrade code works with. getIdSet
 * collects the id column of each row into a set, and deaBillInfoByJournal groups journal rows into
 * BillInfo objects by their source bill. Both read the DataSet through to its end.
 */
package kd.fi.cas.business.upgrade.bookdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.cas.util.EmptyUtil;

/**
 * 升级辅助类
 */
public class BookDateUpHelper {

    /**
     * Repeated ids collapse into one set element.
     */
    public static Set<Long> getIdSet(DataSet billDataSet) {
        Set<Long> ids = new HashSet<>(16);
        while (billDataSet.hasNext()) {
            Row row = billDataSet.next();
            ids.add(row.getLong("id"));
        }
        return ids;
    }


    /**
     * Rows without a bookdate are skipped. Rows with a nonzero sourcebillentryid merge per
     * sourcebillid into one BillInfo holding an entry-to-date map. Every other row becomes its own
     * BillInfo with no entry map, even when a sourcebillid repeats.
     */
    public static Map<String, List<AbstractUpgradeBookDate.BillInfo>> deaBillInfoByJournal(DataSet journalDataSet) {
        List<AbstractUpgradeBookDate.BillInfo> billInfoList = new ArrayList<>(16);
        List<AbstractUpgradeBookDate.BillInfo> billInfoContainEntry = new ArrayList<>(16);
        while (journalDataSet.hasNext()){
            Row row = journalDataSet.next();
            Long sourceId = row.getLong("sourcebillid");
            Long sourceBillEntryId = row.getLong("sourcebillentryid");
            Date bookDate = row.getDate("bookdate");
            if(bookDate==null){
                continue;
            }
            if(sourceBillEntryId!=null && !sourceBillEntryId.equals(0L)){
                // The lookup is a linear indexOf scan using a probe built from the source id
                // alone, so whether it finds a match depends on how BillInfo defines equals.
                int index = billInfoContainEntry.indexOf(new AbstractUpgradeBookDate.BillInfo(sourceId));
                AbstractUpgradeBookDate.BillInfo billInfo = null;
                Map<Long,Date> entryData = null;
                if(index>=0){
                    billInfo = billInfoContainEntry.get(index);
                    entryData = billInfo.getEntryData();
                }else {
                    entryData = new HashMap<>(16);
                    billInfo = new AbstractUpgradeBookDate.BillInfo(sourceId,bookDate,entryData);
                    billInfoContainEntry.add(billInfo);
                }
                // Keeps the latest date per bill: entry rows dated t1 then t2 with t1 < t2 leave
                // the bill at t2, and a later row with an earlier date does not lower it.
                Date billDate = billInfo.getBookDate();
                if(billDate.getTime()<bookDate.getTime()){
                    billInfo.setBookDate(bookDate);
                }
                // A repeated entry id overwrites its earlier date in the map, though the bill date
                // may already have been raised by the older value.
                entryData.put(sourceBillEntryId,bookDate);
            }else{
                AbstractUpgradeBookDate.BillInfo billInfo = new AbstractUpgradeBookDate.BillInfo(sourceId, bookDate, null);
                billInfoList.add(billInfo);
            }
        }
        // A key is added only when its list is non-empty, so input with no usable rows gives an
        // empty map and callers must allow for a missing key.
        Map<String,List<AbstractUpgradeBookDate.BillInfo>> map = new HashMap<>(16);
        if(EmptyUtil.isNoEmpty(billInfoList)){
            map.put("billInfoList",billInfoList);
        }
        if(EmptyUtil.isNoEmpty(billInfoContainEntry)){
            map.put("billInfoContainEntry",billInfoContainEntry);
        }
        return map;
    }


}
