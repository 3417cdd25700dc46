/*
 * Writes an .xls workbook with HSSF whose third cell is the formula A1+B1, evaluates it, and reads
 * the bytes back with XLSFileReader. The reader is expected to give that cell as the text 150,
 * from 100 + 50, with no decimal part and not the formula.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportFileDataPage;
import kd.fi.cas.formplugin.importscheme.importhelper.XLSFileReader;

/** An .xls statement file: a cell computed by a formula is read as its value. */
class BankStatementXlsTest {

    @Test
    void aBalanceComputedByAFormulaIsReadAsItsValue() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFRow row = workbook.createSheet("6222-0001").createRow(0);
            row.createCell(0).setCellValue(100);
            row.createCell(1).setCellValue(50);
            row.createCell(2).setCellFormula("A1+B1");
            // evaluateAll stores each formula's computed result in the workbook before it is
            // written.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(file);
        }

        List<BankStatementImportFileDataPage> pages = new XLSFileReader().readFrom(new ByteArrayInputStream(file.toByteArray()), "statement.xls");

        assertEquals("150", pages.get(0).getDataRows().get(0).get(2));
    }
}
