package kd.fi.cas.business.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.exception.BankJournalDownIException;

/**
 * The scheduled download of bank transaction details into the bank journal.
 */
class BankJournalDownloadScheduleTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private DynamicObject company;
    private DynamicObject account;
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        company = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bos_org"))[0];
        currency = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bd_currency"))[0];
        // The account's company and open org are both this org, the one given the cash init and
        // app parameters.
        account = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        account.set("company", company);
        account.set("openorg", company);
        DataStore.put(account);

        Date now = new Date();
        DynamicObject periodType = DataStore.put(BusinessDataServiceHelper.newDynamicObject("bd_periodtype"))[0];
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("periodtype", periodType);
        // The period runs 60 days each way, so details 2 or 40 days back both fall inside it.
        period.set("begindate", new Date(now.getTime() - 60 * DAY));
        period.set("enddate", new Date(now.getTime() + 60 * DAY));
        DataStore.put(period);
        // The org has finished cash init, with this period as both start and current period.
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("cas_cashmgtinit");
        init.set("org", company);
        init.set("isfinishinit", true);
        init.set("periodtype", periodType);
        init.set("startperiod", period);
        init.set("currentperiod", period);
        init.set("standardcurrency", currency);
        DataStore.put(init);
    }

    /**
     * Only cs105 varies between tests: with "4" the detail is booked, with "1" the download
     * answers with a BankJournalDownIException.
     */
    private void tradeMixHand(String cs105) {
        Map<String, Object> params = new HashMap<>();
        params.put("cs105", cs105);
        params.put("cs095", true);
        params.put("cs1044", true);
        SystemParamServiceHelper.saveAppParameter("d2bb1733000000ac", "08", company.getLong("id"), 0L, params);
    }

    private DynamicObject detail(long daysAgo, String amount) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
        detail.set("billno", "TD-" + daysAgo);
        detail.set("company", company);
        detail.set("accountbank", account);
        detail.set("currency", currency);
        // The business date lies daysAgo days before now.
        detail.set("bizdate", new Date(System.currentTimeMillis() - daysAgo * DAY));
        detail.set("creditamount", new BigDecimal(amount));
        detail.set("debitamount", BigDecimal.ZERO);
        detail.set("isdownbankjournal", "0");
        detail.set("description", "salary");
        return DataStore.put(detail)[0];
    }

    @Test
    void detailsInTheCycleBecomeBankJournals() throws Exception {
        tradeMixHand("4");
        DynamicObject detail = detail(2, "500");

        // A 30-day cycle; the detail 2 days back lies inside it.
        List<Object> ids = BankJournalDownloadSchedule.getInstance()
                .download(Collections.singletonList(account.getLong("id")), 30);

        DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,debitamount,creditamount,bizdate,bookdate,sourcebillid", new QFilter[]{
                        new QFilter("accountbank.id", "=", account.getLong("id")),
                        new QFilter("currency.id", "=", currency.getLong("id"))});
        assertEquals(1, journals.length);
        assertEquals(Collections.singletonList((Object) journals[0].getLong("id")), ids);
        DynamicObject journal = journals[0];
        // a credit on the bank's side is a debit in the journal
        assertEquals(0, new BigDecimal("500").compareTo(journal.getBigDecimal("debitamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(journal.getBigDecimal("creditamount")));
        assertEquals(detail.getDate("bizdate"), journal.getDate("bizdate"));
        assertEquals(detail.getDate("bizdate"), journal.getDate("bookdate"));
        assertEquals(detail.getLong("id"), journal.getLong("sourcebillid"));
    }

    @Test
    void detailsBeforeTheCycleAreNotDownloaded() throws Exception {
        tradeMixHand("4");
        // 40 days back lies before the 30-day cycle, though still inside the open period.
        detail(40, "80");

        List<Object> ids = BankJournalDownloadSchedule.getInstance()
                .download(Collections.singletonList(account.getLong("id")), 30);

        assertTrue(ids.isEmpty());
        assertEquals(0, BusinessDataServiceHelper.load("cas_bankjournal", "id", null).length);
    }

    @Test
    void anOrgThatDoesNotBookTradesByHandGetsTheReasonInstead() throws Exception {
        tradeMixHand("1");
        detail(2, "500");

        List<Object> ids = BankJournalDownloadSchedule.getInstance()
                .download(Collections.singletonList(account.getLong("id")), 30);

        // In place of a journal id, the list carries the exception for the account.
        assertEquals(1, ids.size());
        assertTrue(ids.get(0) instanceof BankJournalDownIException);
        assertEquals(0, BusinessDataServiceHelper.load("cas_bankjournal", "id", null).length);
    }
}
