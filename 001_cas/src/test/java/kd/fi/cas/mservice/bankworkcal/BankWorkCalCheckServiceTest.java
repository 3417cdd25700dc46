/*
 * Tests BankWorkCalCheckService.check on a payment bill against data held in the DataStore test
 * store. Before each test, store rebuilds a country with a time zone, a bank of that country and
 * category, a cross-transaction type, and an enabled calendar. The calendar runs from a year
 * before today to a year after, has one strict rule for the pay operation of cas_paybill, and has
 * working hours every day. Each test stores the calendar after any change of its own and then
 * reads the result. The part of the result before "##" names the control strategy, and it is
 * "none" when the bill is not refused.
 */
package kd.fi.cas.mservice.bankworkcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The bank work-calendar check of a payment bill: a calendar of the bill's bank country and
 * category that works all day every day, and strictly refuses a bill outside bank working time.
 */
class BankWorkCalCheckServiceTest {

    /**
     * The time zone number of the bank's country; the holiday test takes today in this zone as its
     * rest day.
     */
    private static final String ZONE = "Asia/Shanghai";

    private DynamicObject country;
    private DynamicObject bankCate;
    private DynamicObject bank;
    private DynamicObject crossTranType;
    private DynamicObject calendar;

    /**
     * The number is the entity name plus the id, for example "bd_country2", so every row has a
     * distinct number.
     */
    private static DynamicObject row(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        row.set("number", entity + id);
        return row;
    }

    /**
     * Midnight of the day in the JVM default zone, which is the form the calendar's date fields
     * are given in.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @BeforeEach
    void store() {
        DataStore.clear();
        DynamicObject timezone = row("inte_timezone", 1L);
        timezone.set("number", ZONE);
        country = row("bd_country", 2L);
        country.set("timezone", timezone);
        bankCate = row("bd_bankcgsetting", 3L);
        bank = row("bd_finorginfo", 4L);
        bank.set("country", country);
        bank.set("bank_cate", bankCate);
        crossTranType = row("cas_crosstrantype", 5L);
        // The calendar is not stored here but by each test, so a test can first add exception
        // entries or change the bank.
        DataStore.put(country, bank);

        calendar = row("cas_bank_work_calendar", 6L);
        calendar.set("enable", "1");
        calendar.set("country", country);
        calendar.set("bankcg", bankCate);
        calendar.set("startdate", date(LocalDate.now().minusYears(1)));
        calendar.set("enddate", date(LocalDate.now().plusYears(1)));
        // The rule's main entity carries the string id "cas_paybill" in place of the 0L that row()
        // gave it.
        DynamicObject mainEntity = row("bos_entityobject", 0L);
        mainEntity.set("id", "cas_paybill");
        mainEntity.set("number", "cas_paybill");
        DynamicObject validate = calendar.getDynamicObjectCollection("billvalientry").addNew();
        validate.set("bve_mainentity", mainEntity);
        validate.set("bve_opkey", "pay");
        validate.set("bve_controlstrategy", "strict");
        validate.set("bve_datefieldkey", "bizdate");
        validate.set("bve_bankfieldkey", "payerbank");
        validate.set("bve_cttypefieldkey", "crosstrantype");
        DynamicObject work = calendar.getDynamicObjectCollection("workentry").addNew();
        work.set("we_crosstrantype", crossTranType);
        DynamicObjectCollection days = work.getDynamicObjectCollection("worktimesubentry");
        for (DayOfWeek day : DayOfWeek.values()) {
            DynamicObject time = days.addNew();
            time.set("wse_workday", day.name());
            time.set("wse_datetype", "work");
            // 0 to 86399 seconds is 00:00:00 to 23:59:59 (24 × 3600 − 1 = 86399), so any time of
            // any weekday is working time.
            time.set("starttime", 0);
            time.set("endtime", 86399);
        }
    }

    private DynamicObject payBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("id", 7L);
        bill.set("billno", "FK-0001");
        bill.set("bizdate", new Date());
        bill.set("payerbank", bank);
        bill.set("crosstrantype", crossTranType);
        return bill;
    }

    @Test
    void aBillOnAWorkingDayPasses() {
        DataStore.put(calendar);

        String result = BankWorkCalCheckService.check(payBill());

        assertTrue(result.startsWith("none##"), result);
    }

    @Test
    void aBillOnAHolidayIsRefused() {
        DynamicObject holiday = calendar.getDynamicObjectCollection("exceptionentry").addNew();
        LocalDate today = LocalDate.now(ZoneId.of(ZONE));
        holiday.set("ee_startdate", date(today));
        holiday.set("ee_enddate", date(today));
        holiday.set("ee_datetype", "rest");
        DataStore.put(calendar);

        String[] result = BankWorkCalCheckService.check(payBill()).split("##");

        assertEquals("strict", result[0]);
        assertTrue(result[1].startsWith("当前非该付款银行的工作时间段"), result[1]);
    }

    @Test
    void aBillOfABankInAnotherCountryIsNotChecked() {
        // Moves the bank to country 8, for which no calendar exists; the bank is stored again so
        // the check sees the new country.
        bank.set("country", row("bd_country", 8L));
        DataStore.put(calendar, bank);

        assertTrue(BankWorkCalCheckService.check(payBill()).startsWith("none##"));
    }

    @Test
    void noBillGivesNoResult() {
        assertNull(BankWorkCalCheckService.check(null));
    }
}
