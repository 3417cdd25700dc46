/*
 * Carries the raw rows of one sheet, or of one CSV file, before recognition. Each row maps a
 * column index to its cell text. CSVFileReader numbers columns from 0.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.List;
import java.util.Map;

/**
 * 银行对账单导入文件的数据页签
 */
public class BankStatementImportFileDataPage {
    private String dataPageName;
    private List<Map<Integer, String>> dataRows;
    private String fileName;
    public String getDataPageName() {
        return dataPageName;
    }

    public void setDataPageName(String dataPageName) {
        this.dataPageName = dataPageName;
    }

    public List<Map<Integer, String>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, String>> dataRows) {
        this.dataRows = dataRows;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
