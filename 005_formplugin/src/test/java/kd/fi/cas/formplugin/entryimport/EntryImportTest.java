/*
 * Tests EntryImport by building an xlsx template in memory with Apache POI, putting its bytes in
 * the attachment file service and calling upload directly on the plugin. A valid file is expected
 * to enable btn_upload and set filename. Clicking btn_upload then returns the parsed rows under
 * rowDatas and closes the form. A file with a blank required cell, or one whose first row names
 * another entry, is refused: nothing is cached under rowDatas and btn_upload is disabled.
 */
package kd.fi.cas.formplugin.entryimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;

/** The entry import screen: an uploaded template's rows go back to the bill that opened it. */
class EntryImportTest {

    /**
     * Kept so upload can be called on the same instance that Lifecycle opened the form with.
     */
    private EntryImport plugin;
    private FormView view;
    /**
     * Title of column 1; a test may reassign it before calling upload to map that column to
     * another field.
     */
    private String secondColumn = "备注 # e_remark";

    @BeforeEach
    void setUp() {
        DataStore.clear();
        plugin = new EntryImport();
        FormShowParameter parameter = new FormShowParameter();
        // The template's entry key in row 0 is expected to match BillEntryId; a template naming
        // otherentry is refused.
        parameter.setCustomParam("BillEntryId", "entry");
        parameter.setCustomParam("BillFormId", "cas_paybill");
        Map<String, Control> controls = Collections.singletonMap("btnupload", new Image());
        view = Lifecycle.openForm(plugin, "cas_entryimport", new DynamicObject(DataStore.type("cas_entryimport")), controls, parameter);
    }

    /** A template: row 0 names the entry, row 2 the columns ("*" required), data from row 4. */
    private void upload(String entryId, String[]... dataRows) throws IOException {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("entry");
        // The text after " # " is the entry or field key; the part before it is a caption.
        sheet.createRow(0).createCell(0).setCellValue("付款明细 # " + entryId);
        Row title = sheet.createRow(2);
        title.createCell(0).setCellValue("*金额 # e_amount");
        title.createCell(1).setCellValue(secondColumn);
        for (int i = 0; i < dataRows.length; i++) {
            Row row = sheet.createRow(4 + i);
            for (int c = 0; c < dataRows[i].length; c++) {
                // A null value leaves the cell uncreated, which is how a blank required amount is
                // produced.
                if (dataRows[i][c] != null) {
                    row.createCell(c).setCellValue(dataRows[i][c]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        // The same path is passed in the UploadEvent, so the plugin reads these bytes back from
        // the file service.
        FileServiceFactory.getAttachmentFileService().put("files/entry.xlsx", out.toByteArray());
        plugin.upload(new UploadEvent(view.getControl("btnupload"), new Object[]{"files/entry.xlsx"}));
    }

    @Test
    void theRowsOfAnUploadedTemplateGoBackToTheBill() throws IOException {
        upload("entry", new String[]{"100.00", "rent"}, new String[]{"20.50", null});
        assertEquals(Boolean.TRUE, view.getEnabled().get("btn_upload"));
        assertEquals("entry.xlsx", view.getModel().getValue("filename"));

        Lifecycle.click(view, "btn_upload");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) view.getReturnData()).get("rowDatas");
        assertEquals(2, rows.size());
        assertEquals("100.00", rows.get(0).get("e_amount"));
        assertEquals("rent", rows.get(0).get("e_remark"));
        // Data starts at zero-based sheet row 4, so the second data row is index 5, which Excel
        // shows as row 6.
        assertEquals("6", rows.get(1).get("excelrow"), "rows are numbered as Excel shows them");
        assertTrue(view.isClosed());
    }

    @Test
    void aTemplateWithErrorsIsRefusedWhole() throws IOException {
        // The second row lacks the starred e_amount, so the whole file is refused, the valid first
        // row included.
        upload("entry", new String[]{"100.00", "rent"}, new String[]{null, "no amount"});
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("请补充第6行必填项")), view.getMessages().toString());
        assertEquals(null, view.getPageCache().get("rowDatas"));

        view.getMessages().clear();
        upload("otherentry", new String[]{"100.00", "rent"});
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("模板格式错误")), view.getMessages().toString());
        assertEquals(Boolean.FALSE, view.getEnabled().get("btn_upload"));
    }

    @Test
    void aPayeeOfTypeOtherIsTakenAsTypedNotLookedUp() throws IOException {
        // With payeetype other, the payee.name column is expected to be taken as typed text, so
        // the name passes with no base-data match.
        view.getFormShowParameter().setCustomParam("payeetype", "other");
        secondColumn = "收款人名称 # payee.name";
        upload("entry", new String[]{"100.00", "Zhang San"});
        assertEquals(Boolean.TRUE, view.getEnabled().get("btn_upload"), view.getMessages().toString());
    }
}
