/*
 * Checks the manual bank journal import plugin in two ways: it refuses a row whose currency is not
 * among its bank account's currencies, and re-importing a journal by its bill number replaces that
 * journal's entry line. Each test clears the shared DataStore and seeds base data rows. It then
 * passes a JSON bill and the override import type to beforeImportData and reads the plugin's
 * verdicts from the ImportLog list it fills. The second test also calls afterImportData on the
 * same plugin instance, then loads the stored journal by its key.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.formplugin.ManualJournalImportPlugin;
import kd.fi.cas.formplugin.Rows;
import kd.fi.cas.helper.SystemParameterHelper;

/** The import of manual bank journals: a row's currency must be one of its bank account's currencies. */
class ManualJournalImportTest {

    /**
     * Runs one import of bill MJ-1 on account number 6222 with the given currency code. It returns
     * the first logged message, or an empty string when nothing was logged, so a caller can
     * compare a single message without checking the list size. Each call makes a new plugin and a
     * new log list, so no state carries over between calls.
     */
    private static String firstLog(String currency) {
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        new ManualJournalImportPlugin().beforeImportData(JSON.parseObject("{\"billno\": \"MJ-1\","
                + " \"accountbank\": {\"bankaccountnumber\": \"6222\"}, \"currency\": {\"number\": \"" + currency + "\"},"
                + " \"manualentry\": [{\"bizdate\": \"2024-05-10\", \"bookdate\": \"2024-05-10\", \"debitamount\": \"500.00\"}]}"),
                Collections.<String, Object>singletonMap("importtype", "override"), logs);
        return logs.isEmpty() ? "" : logs.get(0).getMessage();
    }

    @Test
    void aCurrencyTheAccountDoesNotHoldIsRefused() {
        DataStore.clear();
        // USD exists as a currency row but is not linked to the account, so a refusal for USD
        // comes from the account's currency list and not from an unknown currency code.
        Rows.stored("bd_currency", "number", "USD");
        DynamicObject account = Rows.of("bd_accountbanks", "number", "6222", "bankaccountnumber", "6222");
        // The account's currency entry gets one row, pointing at CNY through its fbasedataid
        // field.
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", Rows.stored("bd_currency", "number", "CNY"));
        DataStore.put("bd_accountbanks", account);

        // Same account, two imports: USD must yield the refusal as the first log. CNY must not,
        // although it may still log some other message or nothing at all.
        assertEquals("“银行账户”中不存在该币种。", firstLog("USD"));
        assertNotEquals("“银行账户”中不存在该币种。", firstLog("CNY"));
    }

    @Test
    void reImportingAJournalByItsNumberReplacesItsEntryLine() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "fisbankroll", true);
        // Saves app parameter cs105 with value "2" for the cash app, keyed by this org's primary
        // key and a zero second id, before any import call is made.
        SystemParamServiceHelper.saveAppParameter(SystemParameterHelper.CAS_APP_ID, SystemParameterHelper.viewType,
                (Long) org.getPkValue(), 0L, Collections.<String, Object>singletonMap("cs105", "2"));
        DynamicObject type = Rows.stored("bd_periodtype", "number", "month");
        // The period runs from the epoch to Long.MAX_VALUE / 2 milliseconds, so the row's
        // 2024-05-10 biz and book dates fall inside it.
        DynamicObject period = Rows.stored("bd_period", "periodtype", type, "begindate", new Date(0), "enddate", new Date(Long.MAX_VALUE / 2));
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY");
        // Cash management init for the org is marked finished, with this one period as both start
        // and current period and CNY as the standard currency.
        Rows.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period,
                "periodtype", type, "standardcurrency", cny);
        DynamicObject account = Rows.of("bd_accountbanks", "number", "6222", "bankaccountnumber", "6222", "company", org, "openorg", org, "createorg", org, "acctstatus", "normal");
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("bd_accountbanks", account);
        // The existing journal has the same bill number MJ-1 that the import carries, a manual
        // bank journal source type, and one entry line of 100.00.
        DynamicObject journal = Rows.of("cas_bankjournal", "billno", "MJ-1", "sourcebilltype", "cas_manualbankjournal", "org", org,
                "accountbank", account, "currency", cny, "debitamount", new BigDecimal("100.00"));
        journal.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal("100.00"));
        DataStore.put("cas_bankjournal", journal);
        ManualJournalImportPlugin plugin = new ManualJournalImportPlugin();
        List<ImportLogger.ImportLog> logs = new ArrayList<>();

        plugin.beforeImportData(JSON.parseObject("{\"billno\": \"MJ-1\", \"org\": {\"number\": \"O1\"},"
                + " \"accountbank\": {\"bankaccountnumber\": \"6222\"}, \"currency\": {\"number\": \"CNY\"},"
                + " \"manualentry\": [{\"bizdate\": \"2024-05-10\", \"bookdate\": \"2024-05-10\", \"debitamount\": \"500.00\"}]}"),
                Collections.<String, Object>singletonMap("importtype", "override"), logs);
        // afterImportData gets null as its first argument and the same log list; the replacement
        // is checked only after both steps have run.
        plugin.afterImportData(null, logs);

        List<DynamicObject> entry = DataStore.byId("cas_bankjournal", journal.getPkValue()).getDynamicObjectCollection("entry");
        // Exactly one entry line must remain, so the 100.00 line was replaced and not joined by a
        // second line; on failure the logs are printed as the message.
        assertEquals(1, entry.size(), logs.toString());
        // compareTo ignores scale, so a stored 500 or 500.000 still matches 500.00.
        assertEquals(0, new BigDecimal("500.00").compareTo(entry.get(0).getBigDecimal("e_amount")));
    }
}
