// Stand-in for the host platform: ExcelReader, reads every sheet of an Excel workbook (xls or xlsx) row by row into a SheetHandler.
package kd.bos.impt;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Walks each sheet's rows with POI, passing the handler each row's non-empty formatted cells by
 * column until it asks to stop.
 */
public class ExcelReader {

    public void read(InputStream inputStream, SheetHandler handler) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    if (handler.isInterrupt()) {
                        return;
                    }
                    Map<Integer, String> data = new TreeMap<>();
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (text != null && !text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data));
                }
            }
        }
    }
}
