/*
 * Converts bank working-time settings between form entry rows and BankWorkTime objects, and
 * collects operation keys per source bill type. fillOpKeyMap adds the keys from enabled records'
 * validation entries into a map the caller supplies. entryToBankWorkTime and bankWorkTimeToEntry
 * match rows to BankWorkTimeEntry objects by workday and copy values in opposite directions,
 * keeping start and end times only for working days. getTimeString turns a count of seconds into
 * an hours, minutes and seconds string.
 */
package kd.fi.cas.helper;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cas.enums.BankWorkDateType;
import kd.fi.cas.enums.WeekDayEnum;
import kd.fi.cas.pojo.basedata.BankWorkTime;
import kd.fi.cas.pojo.basedata.BankWorkTimeEntry;
import kd.fi.cas.util.EmptyUtil;

public class BankWorkCalHelper {

    /**
     * <source_bill_type, opkey>
     */
    public static void fillOpKeyMap(Map<String, Set<String>> opKeyMap, List<DynamicObject> dataList) {
        // Results are added to whatever the map already holds; disabled records and records
        // without validation entries contribute nothing.
        for (DynamicObject data : dataList) {
            DynamicObjectCollection billValidateEntries = data.getDynamicObjectCollection("billvalientry");
            if (EmptyUtil.isEmpty(billValidateEntries) || !data.getBoolean("enable")) {
                continue;
            }
            for (DynamicObject entry : billValidateEntries) {
                String opKey = entry.getString("bve_opkey");
                if (EmptyUtil.isEmpty(opKey)) {
                    continue;
                }
                String sourceBillType = entry.getDynamicObject("bve_mainentity").getString("number");
                Set<String> opKeySet = opKeyMap.computeIfAbsent(sourceBillType, o -> new HashSet<>(8));
                // opKey is a comma-separated list and empty pieces are dropped, so "save,,submit"
                // adds save and submit to the set for that bill type's number.
                String[] opKeyArr = opKey.split(",");
                for (String op : opKeyArr) {
                    if (EmptyUtil.isNoEmpty(op)) {
                        opKeySet.add(op);
                    }
                }
            }
        }
    }

    public static BankWorkTime entryToBankWorkTime(BankWorkTime data, DynamicObjectCollection entries) {
        // Collectors.toMap throws IllegalStateException if two entries share a workday, so
        // workdays must be unique.
        Map<String, BankWorkTimeEntry> map = data.getBankWorkTimeEntries()
            .stream()
            .collect(Collectors.toMap(BankWorkTimeEntry::getWorkday, Function.identity()));
        // Only rows whose workday already has an entry are copied and other rows are ignored, so
        // no entries are added; the same data object is changed and returned.
        for (DynamicObject e : entries) {
            BankWorkTimeEntry bankWorkTimeEntry = map.get(e.getString("wse_workday"));
            if (bankWorkTimeEntry == null) {
                continue;
            }
            boolean workDay = StringUtils.equals(BankWorkDateType.WORKING_DAY.getValue(),
                e.getString("wse_datetype"));
            bankWorkTimeEntry.setSeq(e.getInt("seq"));
            bankWorkTimeEntry.setWorkday(e.getString("wse_workday"));
            bankWorkTimeEntry.setDateType(e.getString("wse_datetype"));
            // Non-working days and blank times leave start and end time null.
            bankWorkTimeEntry
                .setStartTime(workDay && EmptyUtil.isNoEmpty(e.get("starttime")) ? e.getInt("starttime") : null);
            bankWorkTimeEntry
                .setEndTime(workDay && EmptyUtil.isNoEmpty(e.get("endtime")) ? e.getInt("endtime") : null);
            bankWorkTimeEntry.setRemark(e.getString("wse_remark"));
        }
        return data;
    }
    public static void bankWorkTimeToEntry(DynamicObjectCollection entries, BankWorkTime data) {
        Map<String, BankWorkTimeEntry> map = data.getBankWorkTimeEntries()
            .stream()
            .collect(Collectors.toMap(BankWorkTimeEntry::getWorkday, Function.identity()));
        for (DynamicObject e : entries) {
            BankWorkTimeEntry time = map.get(e.getString("wse_workday"));
            if (time == null) {
                continue;
            }
            // The working-day test uses the object's date type, not the row's.
            boolean workDay = StringUtils.equals(BankWorkDateType.WORKING_DAY.getValue(), time.getDateType());
            // seq is rebuilt from the weekday value rather than taken from the entry's stored seq.
            e.set("seq", WeekDayEnum.getSeqByValue(time.getWorkday()));
            e.set("wse_datetype", time.getDateType());
            // Here the fallback is 0 instead of null, so a non-working day is written with 0 for
            // both start and end time.
            e.set("starttime", workDay && EmptyUtil.isNoEmpty(time.getStartTime()) ? time.getStartTime().intValue() : 0);
            e.set("endtime", workDay && EmptyUtil.isNoEmpty(time.getEndTime()) ? time.getEndTime().intValue() : 0);
            e.set("wse_remark", time.getRemark());
        }
    }

    // 将秒数格式化为 HH:mm:ss
    public static String getTimeString(int seconds) {
        // 使用Duration对象表示一段时间
        Duration duration = Duration.ofSeconds(seconds);

        // 获取小时、分钟和秒
        long hours = duration.toHours();
        // Hours are not reduced modulo 24, so 90061 seconds gives 25 hours, 1 minute and 1 second,
        // formatted as "25:01:01".
        long minutes = duration.toMinutes() % 60;
        long secs = duration.getSeconds() % 60;

        // 使用String.format来格式化输出
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }
}
