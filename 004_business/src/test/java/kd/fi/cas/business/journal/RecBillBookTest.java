/*
 * Builds an in-memory store with an org, a bank account opened by that org, a currency, a
 * settlement type, two monthly periods and a finished cash-management init whose current period is
 * the second. The tests then drive JournalServiceAdapter over receipt bills made by receipt().
 * Booking always calls validateBook with a RecBillBookJournalbuilder before book, and cancelling
 * calls validateCancelBook before cancelBook. Results are read back as bank journal rows whose
 * sourcebillid is the bill's key.
 */
package kd.fi.cas.business.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * Booking a receipt bill to the bank journal and cancelling the booking.
 */
class RecBillBookTest {

    private DynamicObject org;
    private DynamicObject account;
    private DynamicObject currency;
    private DynamicObject settleType;

    /**
     * Picks the pattern by length. A 10-character date-only text parses as midnight, while the
     * period end texts carry 23:59:59, so each period covers its whole last day.
     */
    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    private static DynamicObject row(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        return row;
    }

    @BeforeEach
    void setUp() throws ParseException {
        // Needed because every test reuses the same ids, such as 500 for the receipt.
        DataStore.clear();
        org = row("bos_org", 1L);
        org.set("name", "Org");
        DataStore.put(org);
        currency = DataStore.put(row("bd_currency", 20L))[0];
        account = row("bd_accountbanks", 10L);
        // The opening org ties this account to the bill's org, which is what lets bill 500 pass
        // the batch check below.
        account.set("openorg", org);
        DataStore.put(account);
        settleType = row("bd_settlementtype", 30L);
        settleType.set("settlementtype", "1");
        DataStore.put(settleType);
        DynamicObject periodType = DataStore.put(row("bd_periodtype", 5L))[0];
        DynamicObject[] periods = new DynamicObject[2];
        String[][] months = {{"2026-01-01", "2026-01-31 23:59:59"}, {"2026-02-01", "2026-02-28 23:59:59"}};
        for (int i = 0; i < 2; i++) {
            DynamicObject period = row("bd_period", 201 + i);
            period.set("periodtype", periodType);
            period.set("periodyear", 2026);
            period.set("periodnumber", i + 1);
            period.set("begindate", date(months[i][0]));
            period.set("enddate", date(months[i][1]));
            period.set("isadjustperiod", false);
            periods[i] = DataStore.put(period)[0];
        }
        DynamicObject init = row("cas_cashmgtinit", 2L);
        init.set("org", org);
        init.set("periodtype", periodType);
        init.set("startperiod", periods[0]);
        // The current period is the second one, and receipt() dates its bills inside it.
        init.set("currentperiod", periods[1]);
        init.set("isfinishinit", true);
        DataStore.put(init);
        Map<String, Object> params = new HashMap<>();
        // journals are booked from bills, on the bill's business date
        params.put("cs105", "0");
        params.put("cs104", 1);
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                1L, 0L, params);
    }

    /**
     * Every call stores a bill with id 500 and number REC-1, so a test that needs a second bill
     * changes the id on the returned row and stores it again. Exchange rate 1 keeps the local
     * amount equal to the actual amount, 500, and the single entry carries the same 500 in both
     * fields.
     */
    private DynamicObject receipt() throws ParseException {
        DynamicObject bill = row("cas_recbill", 500L);
        bill.set("billno", "REC-1");
        bill.set("org", org);
        bill.set("currency", currency);
        bill.set("accountbank", account);
        bill.set("settletype", settleType);
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("actrecamt", new BigDecimal("500"));
        bill.set("localamt", new BigDecimal("500"));
        bill.set("bizdate", date("2026-02-10"));
        // The booked journal is expected to carry this payer name as its oppunit.
        bill.set("payername", "ACME");
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_actamt", new BigDecimal("500"));
        entry.set("e_localamt", new BigDecimal("500"));
        return DataStore.put(bill)[0];
    }

    private static List<DynamicObject> journalsOf(DynamicObject bill) {
        return DataStore.find("cas_bankjournal", new QFilter("sourcebillid", "=", bill.getPkValue()));
    }

    @Test
    void receiptIsBookedToTheBankJournalAndCancelled() throws ParseException {
        DynamicObject bill = receipt();
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        // Validation runs first and takes the builder; book then takes the bill alone.
        adapter.validateBook(new RecBillBookJournalbuilder(), bill);
        adapter.book(bill);

        List<DynamicObject> journals = journalsOf(bill);
        assertEquals(1, journals.size());
        DynamicObject journal = journals.get(0);
        // compareTo is used rather than equals, so a stored 500.00 still matches 500. A receipt is
        // expected on the debit side, with a zero credit.
        assertEquals(0, new BigDecimal("500").compareTo(journal.getBigDecimal("debitamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(journal.getBigDecimal("creditamount")));
        assertEquals("cas_recbill", journal.getString("sourcebilltype"));
        assertEquals("ACME", journal.getString("oppunit"));

        adapter.validateCancelBook(bill);
        adapter.cancelBook(bill);
        // Cancelling deletes the journal row, so the lookup by source bill id finds none.
        assertEquals(0, journalsOf(bill).size());
    }

    // Checked in a batch (as the pay and receive operations do), the bill's org must be one that the account's row names.
    @Test
    void aBatchIsBookedOnlyOnAnAccountTheOrgUses() throws ParseException {
        DynamicObject bill = receipt();
        DynamicObject other = row("bos_org", 3L);
        DataStore.put(other);
        DynamicObject foreign = row("bd_accountbanks", 11L);
        // This account names org 3 as company and has no opening org.
        foreign.set("company", other);
        DataStore.put(foreign);
        DynamicObject foreignBill = receipt();
        // receipt() stored id 500 again, so this copy is moved to 502 and stored once more with
        // the foreign account.
        foreignBill.set("id", 502L);
        foreignBill.set("accountbank", foreign);
        DataStore.put(foreignBill);
        // an earlier journal, so that the journal's type knows its entries
        DynamicObject earlier = row("cas_bankjournal", 900L);
        earlier.getDynamicObjectCollection("entry").addNew();
        earlier.getDynamicObjectCollection("bankcheckentity").addNew();
        DataStore.put(earlier);
        // Filled by validateBooks with one entry per failing bill, keyed by bill id.
        Map<Long, Exception> errors = new HashMap<>();
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateBooks(new RecBillBookJournalbuilder(), java.util.Arrays.asList(bill, foreignBill), errors);

        // Only bill 502 fails: bill 500's account is opened by org 1, the bill's org, while
        // account 11 belongs to org 3. The second argument of assertTrue shows the actual message
        // on failure.
        assertEquals(java.util.Collections.singleton(502L), errors.keySet());
        assertTrue(errors.get(502L).getMessage().contains("使用权"), errors.get(502L).getMessage());
    }

    // A bill is booked once only; a draft receipt (settlement type 5 or 6) books nothing.
    @Test
    void bookingRules() throws ParseException {
        DynamicObject bill = receipt();
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateBook(new RecBillBookJournalbuilder(), bill);
        adapter.book(bill);
        // The same bill, once booked, is refused with KDBizException on a second validation.
        assertThrows(KDBizException.class,
                () -> new JournalServiceAdapter().validateBook(new RecBillBookJournalbuilder(), bill));

        DynamicObject draft = row("bd_settlementtype", 31L);
        draft.set("settlementtype", "5");
        DataStore.put(draft);
        DynamicObject draftBill = receipt();
        // The draft bill is moved off id 500 so that it does not replace the booked one.
        draftBill.set("id", 501L);
        draftBill.set("settletype", draft);
        DataStore.put(draftBill);
        // Only the builder is asked for journals. With settlement type 5 it returns an empty list,
        // so no adapter call is needed.
        assertTrue(new RecBillBookJournalbuilder().getJournalList(draftBill).isEmpty());
    }
}
