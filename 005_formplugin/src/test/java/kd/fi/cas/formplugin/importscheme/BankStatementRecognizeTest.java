/*
 * Feeds two in-memory statement pages to BankStatementImportService.distinguishFile, using a
 * BankStatementAutoRecognize set up from a scheme that maps four column headers to bill fields.
 * Each page starts with the header row that the scheme's columnname values must match. Every page
 * is expected to be recognised with rows in file order and amounts as BigDecimal. A negative
 * credit is expected to move to the debit side as a positive amount.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.formplugin.Rows;
import kd.fi.cas.formplugin.importscheme.importhelper.AcctBankStatement;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementAutoRecognize;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportFileDataPage;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportService;

/** Recognising statement files: rows keep their order and amounts, so opening balance + credits - debits gives the last balance. */
class BankStatementRecognizeTest {

    /**
     * Each row becomes a map from column index to cell text, and the page is named statement.csv.
     */
    private static BankStatementImportFileDataPage page(String[]... rows) {
        List<Map<Integer, String>> dataRows = new ArrayList<>();
        for (String[] row : rows) {
            Map<Integer, String> cells = new HashMap<>();
            for (int i = 0; i < row.length; i++) {
                cells.put(i, row[i]);
            }
            dataRows.add(cells);
        }
        BankStatementImportFileDataPage page = new BankStatementImportFileDataPage();
        page.setFileName("statement.csv");
        page.setDataRows(dataRows);
        return page;
    }

    @Test
    void aStatementKeepsItsOrderOnEqualBalancesAndANegativeCreditBecomesADebit() {
        DataStore.clear();
        DynamicObject scheme = Rows.of("cas_bankstaimpsche");
        // Each triple is bill field, column header and mustrecord flag; only bizdate is marked 1.
        String[][] fields = {{"bizdate", "交易日期", "1"}, {"debitamount", "借方金额", "0"}, {"creditamount", "贷方金额", "0"}, {"balanceamt", "余额", "0"}};
        for (String[] field : fields) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("billfield", field[0]);
            row.set("columnname", field[1]);
            row.set("mustrecord", field[2]);
            // The extra column-name slots are set to empty strings, leaving columnname as the one
            // header per field.
            for (String extra : new String[] {"columnname1", "columnname2", "columnname3"}) {
                row.set(extra, "");
            }
        }
        BankStatementAutoRecognize recognizer = new BankStatementAutoRecognize();
        recognizer.setImportScheme(scheme);
        recognizer.setBankAccts(new HashMap<>());
        String[] head = {"交易日期", "借方金额", "贷方金额", "余额"};
        // one day, the first and last balances equal: 0 -> 100 -> 150 -> 50 -> 100
        BankStatementImportFileDataPage sameDay = page(head, new String[] {"2024-03-01", "0", "100", "100"},
                new String[] {"2024-03-01", "0", "50", "150"}, new String[] {"2024-03-01", "100", "0", "50"},
                new String[] {"2024-03-01", "0", "50", "100"});
        // debits given negative, and a negative credit: 1000 -> 970 -> 950
        BankStatementImportFileDataPage negative = page(head, new String[] {"2024-03-02", "-30", "0", "970"},
                new String[] {"2024-03-03", "0", "-20", "950"});

        // Pages come through a supplier, and statements are read back by index, one per page in
        // page order.
        List<AcctBankStatement> statements = BankStatementImportService.distinguishFile(recognizer, () -> Arrays.asList(sameDay, negative));

        for (AcctBankStatement statement : statements) {
            assertTrue(statement.getSuccess(), statement.getResultMessage());
        }
        // The first row of the same-day page keeps its credit of 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) statements.get(0).getDataRows().get(0).get("creditamount")));
        // Row 1 of the second page has credit -20; it is expected as credit 0 and debit 20, which
        // keeps 970 + 0 - 20 = 950.
        Map<String, Object> negativeCredit = statements.get(1).getDataRows().get(1);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) negativeCredit.get("creditamount")), negativeCredit.toString());
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) negativeCredit.get("debitamount")));
    }
}
