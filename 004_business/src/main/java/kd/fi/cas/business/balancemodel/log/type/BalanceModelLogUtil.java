/*
 * Stateless static helpers: one packs its arguments into an OccurDataInfo, the other steps a date
 * forward by one day.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;

/**
 * Builds occurrence records and the dates the balance log works with.
 */
public class BalanceModelLogUtil {

    /**
     * One occurrence record; null amounts count as zero.
     */
    public static OccurDataInfo buildDataInfo(long billId, String billNo, long orgId, long acctId, long currencyId,
            BigDecimal debitAmount, BigDecimal creditAmount, Date bookDate, boolean isAdd, Date startDate,
            Date endDate, int count) {
        OccurDataInfo info = new OccurDataInfo();
        info.setBillid(billId);
        info.setBillno(billNo);
        info.setOrgid(orgId);
        info.setAcctid(acctId);
        info.setCurrencyid(currencyId);
        info.setDebitamount(debitAmount == null ? BigDecimal.ZERO : debitAmount);
        info.setCreditamount(creditAmount == null ? BigDecimal.ZERO : creditAmount);
        info.setBookdate(bookDate);
        info.setAdd(isAdd);
        info.setStartDate(startDate);
        info.setEndDate(endDate);
        info.setCount(count);
        // type is not a parameter, so the returned record has it null.
        return info;
    }

    /**
     * The same time of the next day.
     */
    public static Date getNextDay(Date date) {
        // Uses the default time zone and locale; adding to DAY_OF_MONTH carries over, so the last
        // day of a month moves to the first of the next at the same clock time. date must not be
        // null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
