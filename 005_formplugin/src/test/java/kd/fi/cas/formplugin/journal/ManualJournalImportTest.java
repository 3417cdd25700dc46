package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.fi.cas.formplugin.ManualJournalImportPlugin;
import kd.fi.cas.formplugin.Rows;

/** The import of manual bank journals: a row's currency must be one of its bank account's currencies. */
class ManualJournalImportTest {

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
        Rows.stored("bd_currency", "number", "USD");
        DynamicObject account = Rows.of("bd_accountbanks", "number", "6222", "bankaccountnumber", "6222");
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", Rows.stored("bd_currency", "number", "CNY"));
        DataStore.put("bd_accountbanks", account);

        assertEquals("“银行账户”中不存在该币种。", firstLog("USD"));
        assertNotEquals("“银行账户”中不存在该币种。", firstLog("CNY"));
    }
}
