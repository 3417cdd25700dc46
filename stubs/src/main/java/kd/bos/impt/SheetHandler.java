// Stand-in for the host platform: SheetHandler, the callback that ExcelReader hands each parsed row of a workbook.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** Asked before each row; true stops the reading. */
    public boolean isInterrupt() {
        return false;
    }

    /** One row of a sheet: its zero-based number, its sheet and its non-blank cells by column index. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data == null ? new TreeMap<>() : data;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int index) {
            return data.get(index);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }
}
