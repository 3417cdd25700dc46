/*
 * Runs the balance model end to end against the host's in-memory store. Each test saves bank
 * journals for one org, account and currency across three monthly periods of 2026, logs them with
 * doBalanceModelLog, and reads the resulting balances or balance rows. The balance read for a
 * range equals all debits minus all credits up to its end, so the expected values are running
 * totals. Later tests add, delete or open a balance in an earlier period and check that each later
 * period moves by the same amount.
 */
package kd.fi.cas.business.balancemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.service.BalanceCountService;

/**
 * The balance model: bank journals are logged, the log is calculated into period balances, and
 * the balance of an account is read for a date range.
 */
class BalanceModelTest {

    private static final long ORG = 1L;
    private static final long ACCOUNT = 10L;
    private static final long CURRENCY = 20L;

    private DynamicObject org;
    private DynamicObject account;
    private DynamicObject currency;
    private DynamicObject[] periods;

    /**
     * Strings longer than ten characters carry a time, so "2026-01-31 23:59:59" parses to the last
     * second of the day and "2026-01-10" to midnight.
     */
    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    /**
     * Builds an unsaved row of the given entity with a fixed id, so tests can refer to it by known
     * keys such as ORG and ACCOUNT.
     */
    private static DynamicObject row(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        return row;
    }

    @BeforeEach
    void setUp() throws ParseException {
        // Each test starts from an empty store, so rows, logs and balances left by an earlier test
        // cannot leak in.
        DataStore.clear();
        // put hands back the stored rows; the first one is kept so that journals and other rows
        // can reference it.
        org = DataStore.put(row("bos_org", ORG))[0];
        account = DataStore.put(row("bd_accountbanks", ACCOUNT))[0];
        currency = DataStore.put(row("bd_currency", CURRENCY))[0];
        DynamicObject periodType = DataStore.put(row("bd_periodtype", 5L))[0];
        periods = new DynamicObject[3];
        // a period ends at the last moment of its last day
        String[][] months = {{"2026-01-01", "2026-01-31 23:59:59"}, {"2026-02-01", "2026-02-28 23:59:59"},
                {"2026-03-01", "2026-03-31 23:59:59"}};
        for (int i = 0; i < 3; i++) {
            // Periods get ids 201 to 203 and numbers 1 to 3, so index 0 of periods is January and
            // index 2 is March.
            DynamicObject period = row("bd_period", 201 + i);
            period.set("periodtype", periodType);
            period.set("periodyear", 2026);
            period.set("periodnumber", i + 1);
            period.set("begindate", date(months[i][0]));
            period.set("enddate", date(months[i][1]));
            period.set("isadjustperiod", false);
            periods[i] = DataStore.put(period)[0];
        }
        // Links the org to the same period type that the three periods use.
        DynamicObject init = row("cas_cashmgtinit", 2L);
        init.set("org", org);
        init.set("periodtype", periodType);
        DataStore.put(init);
        DynamicObject config = row("cas_extend_config", 3L);
        config.set("number", "fi.cas.model.balance");
        config.set("enable", "1");
        config.set("configvalue", "true");
        DataStore.put(config);
    }

    /**
     * The period argument is an index into periods (0 = January). billno is "J" plus the book
     * date, so two journals on one day would share a number.
     */
    private DynamicObject journal(String bookDate, int period, String debit, String credit) throws ParseException {
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
        journal.set("billno", "J" + bookDate);
        journal.set("org", org);
        journal.set("accountbank", account);
        journal.set("currency", currency);
        journal.set("bookdate", date(bookDate));
        journal.set("period", periods[period]);
        journal.set("debitamount", new BigDecimal(debit));
        journal.set("creditamount", new BigDecimal(credit));
        return journal;
    }

    /**
     * Reads the JOURNAL balance of the single org, account and currency set up; an end such as
     * "2026-02-28" parses as midnight at the start of that day.
     */
    private BigDecimal balance(String start, String end) throws ParseException {
        return new BalanceCountService().queryByBalanceModel(BalanceType.JOURNAL, ORG, ACCOUNT, CURRENCY,
                date(start), date(end));
    }

    @Test
    void balanceOfAnAccountOverADateRange() throws ParseException {
        DynamicObject[] journals = SaveServiceHelper.save(new DynamicObject[]{
                journal("2026-01-10", 0, "100", "0"), journal("2026-02-05", 1, "0", "30"),
                journal("2026-03-03", 2, "50", "0")});
        BalanceModelLogHelper.doBalanceModelLog(journals, OperateType.ADD);

        // Through February the running total is 100 debit minus 30 credit, which is 70.
        assertEquals(0, new BigDecimal("70").compareTo(balance("2026-02-01", "2026-02-28")));
        // March adds its 50 debit, so 70 + 50 gives 120.
        assertEquals(0, new BigDecimal("120").compareTo(balance("2026-03-01", "2026-03-31")));
        // every log row was worked into the balances
        assertEquals(0, DataStore.find("cas_balancelog_occur", new QFilter("isdo", "=", "0")).size());
    }

    // A journal added to an earlier period moves every later balance; a deleted journal's log is
    // reversed, so its amount leaves the balances again.
    @Test
    void laterChangesMoveTheFollowingPeriods() throws ParseException {
        DynamicObject[] journals = SaveServiceHelper.save(new DynamicObject[]{
                journal("2026-01-10", 0, "100", "0"), journal("2026-02-05", 1, "0", "30"),
                journal("2026-03-03", 2, "50", "0")});
        BalanceModelLogHelper.doBalanceModelLog(journals, OperateType.ADD);

        // A 10 debit dated 20 January lands in the first period, before both later periods.
        BalanceModelLogHelper.doBalanceModelLog(
                SaveServiceHelper.save(new DynamicObject[]{journal("2026-01-20", 0, "10", "0")}), OperateType.ADD);
        // February becomes 100 + 10 - 30 = 80, and March becomes 80 + 50 = 130.
        assertEquals(0, new BigDecimal("80").compareTo(balance("2026-02-01", "2026-02-28")));
        assertEquals(0, new BigDecimal("130").compareTo(balance("2026-03-01", "2026-03-31")));

        // The delete is logged by id while the journal row still exists; the row is removed only
        // afterwards.
        BalanceModelLogHelper.doBalanceModelLog(Collections.singleton(journals[1].getLong("id")),
                "cas_bankjournal", OperateType.DELETE);
        DeleteServiceHelper.delete("cas_bankjournal", new QFilter[]{new QFilter("id", "=", journals[1].getPkValue())});
        // With the 30 credit gone, February is 100 + 10 = 110 and March is 110 + 50 = 160.
        assertEquals(0, new BigDecimal("110").compareTo(balance("2026-02-01", "2026-02-28")));
        assertEquals(0, new BigDecimal("160").compareTo(balance("2026-03-01", "2026-03-31")));
    }

    // A journal added to the first period rebuilds the yearly totals of each later period of the
    // year from the period before it, so March keeps February's payment.
    @Test
    void laterPeriodsKeepTheYearlyTotalsOfThePeriodsBetween() throws ParseException {
        BalanceModelLogHelper.doBalanceModelLog(SaveServiceHelper.save(new DynamicObject[]{
                journal("2026-01-10", 0, "100", "0"), journal("2026-02-05", 1, "0", "30"),
                journal("2026-03-03", 2, "50", "0")}), OperateType.ADD);
        BalanceModelLogHelper.doBalanceModelLog(
                SaveServiceHelper.save(new DynamicObject[]{journal("2026-01-20", 0, "10", "0")}), OperateType.ADD);

        // month 3 selects March's balance row out of the stored journal balances.
        DynamicObject march = DataStore.find("cas_bankjournalbalance", new QFilter("month", "=", 3)).get(0);
        // The year's credits up to March are only February's 30.
        assertEquals(0, new BigDecimal("30").compareTo(march.getBigDecimal("yearpayamount")));
        // The year's debits up to March are 100 + 10 + 50, which gives 160.
        assertEquals(0, new BigDecimal("160").compareTo(march.getBigDecimal("yearrecamount")));
    }

    // An opening balance set for a period starts that period anew: its own movements stay on top
    // of it and every later period moves by the change.
    @Test
    void openingBalanceResetsItsPeriodAndMovesTheLaterOnes() throws Exception {
        BalanceModelLogHelper.doBalanceModelLog(SaveServiceHelper.save(new DynamicObject[]{
                journal("2026-01-10", 0, "100", "0"), journal("2026-02-05", 1, "0", "30")}), OperateType.ADD);
        // An opening balance of 1000 for January, stored unprocessed with isdo "0".
        DynamicObject opening = row("cas_balancelog_init", 4L);
        opening.set("org", org);
        opening.set("bankacct", account);
        opening.set("currency", currency);
        opening.set("amount", new BigDecimal("1000"));
        opening.set("balancetype", BalanceType.JOURNAL.getValue());
        opening.set("period", periods[0]);
        opening.set("creatdate", date("2026-01-01"));
        opening.set("isdo", "0");
        DataStore.put(opening);

        // Works the unprocessed opening row into the balances.
        CalculateBalanceServiceService.getInstance().doInitOrAntiInit();

        // The 1000 opening plus January's 100 debit minus February's 30 credit gives 1070.
        assertEquals(0, new BigDecimal("1070").compareTo(balance("2026-02-01", "2026-02-28")));
        // The opening row is flagged "1" once it has been worked in, the same flag the first test
        // checks as "0" on occurrence logs.
        assertEquals("1", DataStore.byId("cas_balancelog_init", 4L).getString("isdo"));
    }
}
