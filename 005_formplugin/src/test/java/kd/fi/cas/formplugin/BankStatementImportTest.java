/*
 * Covers bank statement and receipt imports. The first test opens a BankStatementEdit form through
 * Lifecycle and calls afterImportData directly. The next two run BanksStatementImport row by row
 * and BankStatementImportNewPlugin as a batch. The rest build a ReceivingBillImportServiceNew over
 * ImportBillData rows and call its org, payer or payer-bank step. Each test clears DataStore,
 * stores the rows its step looks up, and then reads back the row JSON, the form model or the
 * ImportLogger.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.cas.formplugin.importplugin.BankStatementImportNewPlugin;
import kd.fi.cas.formplugin.importplugin.BanksStatementImport;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportServiceNew;

/** An imported bank statement row: it gets its org's period and source "import"; it is a debit or a credit; its base data are found by number; a batch needs known accounts. A receipt import finds an org by its name alone and refuses a row without one. */
class BankStatementImportTest {

    /**
     * One day in milliseconds, so 20 * DAY is a time 20 days after the epoch.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void anImportedRowGetsItsPeriodAndMustBeADebitOrACredit() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1");
        DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
        // The org's cash init names a period type, and the period of that type spans day 10 to day
        // 40, where the row's bizdate of day 20 lands.
        Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType);
        DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "begindate", new Date(10 * DAY), "enddate", new Date(40 * DAY));
        Rows.stored("cas_bankstatement", "org", org, "period", period); // an earlier statement
        // Debit 100 with credit 0 is a one-sided row; setting credit to 50 later makes both sides
        // non-zero.
        DynamicObject statement = Rows.of("cas_bankstatement", "ischeck", false, "org", org, "bizdate", new Date(20 * DAY),
                "debitamount", new BigDecimal("100"), "creditamount", BigDecimal.ZERO);
        BankStatementEdit plugin = new BankStatementEdit();
        // The form gets a BasedataEdit for accountbank and a fresh show parameter, with the
        // statement object as its data.
        FormView view = Lifecycle.openForm(plugin, "cas_bankstatement", statement,
                Collections.<String, Control>singletonMap("accountbank", new BasedataEdit()), new FormShowParameter());

        plugin.afterImportData(new ImportDataEventArgs(view.getModel()));
        // The period must be the stored one whose dates enclose the bizdate, and the source must
        // become "3".
        assertEquals(period.getPkValue(), ((DynamicObject) view.getModel().getValue("period")).getPkValue());
        assertEquals("3", view.getModel().getValue("source"));

        view.getModel().setValue("creditamount", new BigDecimal("50"));
        // With debit 100 and credit 50, the same call must throw, and the message must contain the
        // amount error text.
        KDBizException refused = assertThrows(KDBizException.class, () -> plugin.afterImportData(new ImportDataEventArgs(view.getModel())));
        assertTrue(refused.getMessage().contains("借贷金额不合法"), refused.getMessage());
    }

    @Test
    void theImportPluginTakesARowOfAKnownOrgAccountAndCurrency() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan", "enable", "1");
        DynamicObject period = Rows.stored("bd_period", "begindate", new Date(10 * DAY));
        // Init is finished with a start period beginning on day 10. The row's bizdate string is 20
        // days after the epoch, so it falls after that start.
        Rows.stored("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period);
        DynamicObject account = Rows.of("bd_accountbanks", "number", "6222", "bankaccountnumber", "6222", "name", "Main");
        // The account lists CNY in its currency collection and is then put explicitly under
        // bd_accountbanks.
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("bd_accountbanks", account);
        List<ImportLogger.ImportLog> logs = new ArrayList<>();

        JSONObject debit = importData("75.00", "0.00");
        // Debit 75.00 with credit 0.00 must pass, and the row must be given direction "1" and
        // source "3".
        assertTrue(new BanksStatementImport().beforeImportData(debit, new HashMap<>(), logs));
        assertEquals("1", debit.get("direction"));
        assertEquals("3", debit.get("source"));

        // With both amounts non-zero the call returns false and logs a message; it is read at
        // index 0 because the list started empty.
        assertFalse(new BanksStatementImport().beforeImportData(importData("75.00", "5.00"), new HashMap<>(), logs));
        assertTrue(logs.get(0).getMessage().contains("借方金额、贷方金额只能一个不为0。"), logs.get(0).getMessage());
    }

    /** A row as the import reads it: base data by number. */
    private static JSONObject importData(String debit, String credit) {
        // The org is looked up by number, the account by bank account number and the currency by
        // number; only the two amounts change between calls.
        return JSON.parseObject("{\"org\": {\"number\": \"O1\", \"importprop\": \"number\"}, \"accountbank\": {\"bankaccountnumber\": \"6222\"},"
                + " \"currency\": {\"number\": \"CNY\"}, \"bizdate\": \"1970-01-21\", \"debitamount\": \"" + debit
                + "\", \"creditamount\": \"" + credit + "\"}");
    }

    @Test
    void aBatchImportRefusesRowsOfUnknownAccountsAndNumbersTheOthers() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1");
        DynamicObject period = Rows.stored("bd_period", "begindate", new Date(0));
        // The org's init is finished and both its start and current period begin at time 0, so the
        // rows' business date lies after them.
        Rows.stored("cas_cashmgtinit", "org", org, "startperiod", period, "currentperiod", period, "isfinishinit", true);
        Rows.stored("bd_currency", "number", "CNY");
        // Only account 6222 is stored, with O1 as both company and opening org; row 1 asks for
        // 9999.
        Rows.stored("bd_accountbanks", "bankaccountnumber", "6222", "company", org, "openorg", org);
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> rows = Arrays.asList(importRow(0, "6222"), importRow(1, "9999"));

        // Row 0 must pass and get a non-empty sortno. Row 1 must fail, with the not-found message
        // in its own log slot, index 1.
        new BankStatementImportNewPlugin().importBatch(rows, logger);

        assertFalse(logger.isFailed(0));
        assertTrue(rows.get(0).getData().getString("sortno").length() > 0);
        assertTrue(logger.isFailed(1));
        assertEquals("未找到对应组织、账户、币种。", logger.getLogCache().get(1).get(0).getMessage());
    }

    private static ImportBillData importRow(int index, String account) {
        // Built from one JSON template in which only the account number differs; the index is
        // passed twice to ImportBillData.
        JSONObject row = JSON.parseObject("{\"org\": {\"number\": \"O1\"}, \"accountbank\": {\"bankaccountnumber\": \"" + account
                + "\"}, \"currency\": {\"number\": \"CNY\"}, \"bizdate\": \"2024-03-12\", \"debitamount\": \"75.00\"}");
        return new ImportBillData(row, index, index, null);
    }

    @Test
    void aReceiptImportFindsItsOrgByNameAlone() {
        DataStore.clear();
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        Rows.of("cas_recbill", "org", org, "receivingtype", Rows.of("cas_receivingtype"));
        // The row names its org only by "Head", and building the service alone must fill in the
        // org's id.
        ImportBillData row = new ImportBillData(JSON.parseObject("{\"org\": {\"name\": \"Head\"}}"), 0, 0, null);

        new ReceivingBillImportServiceNew(Collections.singletonList(row), new ImportLogger(), new HashMap<>());

        assertEquals(org.getPkValue(), row.getData().getJSONObject("org").getLong("id"));
    }

    @Test
    void aReceiptImportRowWithoutOrgIsRefusedAlone() throws Exception {
        DataStore.clear();
        Rows.of("cas_recbill", "org", Rows.stored("bos_org", "number", "O1", "name", "Head"), "receivingtype", Rows.of("cas_receivingtype"));
        ImportLogger logger = new ImportLogger();
        // Row 0 names org O1 by number and row 1 is empty JSON, so checkOrg must log its message
        // against index 1.
        List<ImportBillData> rows = Arrays.asList(new ImportBillData(JSON.parseObject("{\"org\": {\"number\": \"O1\"}}"), 0, 0, null),
                new ImportBillData(new JSONObject(), 1, 1, null));

        new ReceivingBillImportServiceNew(rows, logger, new HashMap<>()).checkOrg(rows, logger);

        assertEquals("org不能为空。", logger.getLogCache().get(1).get(0).getMessage());
    }

    @Test
    void aReceiptImportTakesAnEmployeePayersBankFromThePayeeOfItsAccount() {
        DataStore.clear();
        Rows.of("cas_recbill", "org", Rows.stored("bos_org", "number", "O1", "name", "Head"), "receivingtype", Rows.of("cas_receivingtype"), "f7_payerbank", Rows.of("bd_bebank"));
        DynamicObject bank = Rows.stored("bd_bebank", "name", "ICBC", "enable", "1", "status", "C");
        DynamicObject employee = Rows.stored("bos_user", "number", "E1");
        // The payee record ties employee E1 to the bank named ICBC and to account 6222, both
        // enabled with status C.
        Rows.stored("er_payeer", "payer", employee, "payerbank", bank, "payeraccount", "6222", "enable", "1", "status", "C");
        // Row 0 gives a bank name directly. Row 1 gives only the employee payer type and account
        // 6222, and its payer id is put into the JSON on the next line.
        List<ImportBillData> rows = Arrays.asList(new ImportBillData(JSON.parseObject("{\"org\": {\"number\": \"O1\"}, \"payerbankname\": \"ICBC\"}"), 0, 0, null),
                new ImportBillData(JSON.parseObject("{\"org\": {\"number\": \"O1\"}, \"payertype\": \"bos_user\", \"payeracctbanknum\": \"6222\"}"), 1, 1, null));
        rows.get(1).getData().put("payer", employee.getPkValue());

        // setPayerBankInfo must fill row 1's payerbankname from that payee record.
        new ReceivingBillImportServiceNew(rows, new ImportLogger(), new HashMap<>()).setPayerBankInfo(rows, new ImportLogger());

        assertEquals("ICBC", rows.get(1).getData().get("payerbankname"));
    }

    @Test
    void aReceiptImportFindsItsPayerByNumberAlone() {
        DataStore.clear();
        Rows.of("cas_recbill", "org", Rows.stored("bos_org", "number", "O1", "name", "Head"), "receivingtype", Rows.of("cas_receivingtype"));
        DynamicObject customer = Rows.stored("bd_customer", "number", "C001", "name", "Acme", "status", "C", "enable", "1");
        List<ImportBillData> rows = Collections.singletonList(new ImportBillData(JSON.parseObject("{\"org\": {\"number\": \"O1\"}, \"payertype\": \"bd_customer\", \"payernumber\": \"C001\"}"), 0, 0, null));

        // The payer is found by number C001 with no name given, and its primary key must be
        // written into payer.
        new ReceivingBillImportServiceNew(rows, new ImportLogger(), new HashMap<>()).setPayerInfo(rows, new ImportLogger());

        assertEquals(customer.getPkValue(), rows.get(0).getData().get("payer"));
    }

    @Test
    void aReceiptImportFindsItsPayerAmongNamesakesByNumber() {
        DataStore.clear();
        Rows.of("cas_recbill", "org", Rows.stored("bos_org", "number", "O1", "name", "Head"), "receivingtype", Rows.of("cas_receivingtype"));
        Rows.stored("bd_customer", "number", "C001", "name", "Acme", "status", "C", "enable", "1");
        // Two customers share the name Acme. The row also gives number C002, so the second must be
        // chosen.
        DynamicObject customer = Rows.stored("bd_customer", "number", "C002", "name", "Acme", "status", "C", "enable", "1");
        List<ImportBillData> rows = Collections.singletonList(new ImportBillData(JSON.parseObject(
                "{\"org\": {\"number\": \"O1\"}, \"payertype\": \"bd_customer\", \"payernumber\": \"C002\", \"payername\": \"Acme\"}"), 0, 0, null));

        new ReceivingBillImportServiceNew(rows, new ImportLogger(), new HashMap<>()).setPayerInfo(rows, new ImportLogger());

        assertEquals(customer.getPkValue(), rows.get(0).getData().get("payer"));
    }
}
