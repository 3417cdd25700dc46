/*
 * Reads a legacy binary Excel (.xls) stream into data pages, one page for each sheet that holds at
 * least one non-empty cell. readFrom walks every sheet, row and cell and turns each cell into text
 * through getStringFromCell. It keeps only non-empty values, keyed by zero-based column index, so
 * a gap in a row is a missing key rather than an empty entry. Rows with no kept value are dropped,
 * and each page carries the caller's resourceOrigin as its file name along with the sheet name.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * 扫描xls的导入文件
 *
 */
public class XLSFileReader implements IBankStatementReader {

    @Override
    public List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception
    {
        List<BankStatementImportFileDataPage> bankStatementImportFileDataPages = new ArrayList<>(2);
        HSSFWorkbook wb;
        // The POI file system is closed as soon as the workbook has been built from it; everything
        // below reads only from wb.
        try (POIFSFileSystem poiFS = new POIFSFileSystem(stream)) {
            wb = new HSSFWorkbook(poiFS);
        }
        int numberOfSheets = wb.getNumberOfSheets();
        for (int i = 0; i < numberOfSheets; i++) {
            HSSFSheet sheet = wb.getSheetAt(i);
            String sheetName = sheet.getSheetName();
            Iterator<Row> rowIterator = sheet.rowIterator();
            List<Map<Integer,String>> rows = new ArrayList<>(2);

            while (rowIterator.hasNext()) {
                // rowData stays null until the first non-empty cell, so a row made only of blank,
                // error or empty-text cells is never added.
                Map<Integer,String> rowData =null;  // 行数据Map
                HSSFRow row = (HSSFRow) rowIterator.next();
                Iterator<Cell> cellIterator = row.cellIterator();
                while (cellIterator.hasNext()) {
                    HSSFCell cell = (HSSFCell) cellIterator.next();
                    if (cell != null) {
                        String cellValue = getStringFromCell(cell);
                        // getStringFromCell returns "" for blank, error and unknown cell types as
                        // well as for empty text, so all of these count as absent.
                        if (!cellValue.equals("")){
                            if (rowData==null){
                                rowData = new HashMap<>();   // 行数据Map
                            }
                            // A value in column C, for example, is stored under key 2, because the
                            // index is zero-based.
                            rowData.put(cell.getColumnIndex(),cellValue);
                        }
                    }
                }
                if (rowData != null) {
                    rows.add(rowData);
                }
            }
            // A sheet whose rows were all dropped produces no page at all.
            if (rows.size() > 0) {
                BankStatementImportFileDataPage bankStatementImportFileDataPage = new BankStatementImportFileDataPage();
                bankStatementImportFileDataPage.setFileName(resourceOrigin);
                bankStatementImportFileDataPage.setDataPageName(sheetName);
                bankStatementImportFileDataPage.setDataRows(rows);
                bankStatementImportFileDataPages.add(bankStatementImportFileDataPage);
            }
        }
        // The list is empty, not null, when no sheet has data.
        return bankStatementImportFileDataPages;
    }

    /**
     * 获取单元格中的值
     *
     * @param cell
     *            单元格对象
     * @return 返回的单元格的值
     */
    private String getStringFromCell(Cell cell) {
        String stringValue ="";
        // A null cell yields "".
        if(cell==null){
            return stringValue;
        }
        CellType cellType = cell.getCellType();
        if (cellType == CellType.FORMULA) {
            // A formula such as =A1*2 whose cached result is 10 takes the NUMERIC branch and
            // yields "10".
            cellType = cell.getCachedFormulaResultType();
        }
        switch (cellType) {
            case NUMERIC // 数字
            :
                    // 如果为时间格式的内容
                    if (DateUtil.isCellDateFormatted(cell)) {
                        // 注：format格式 yyyy-MM-dd hh:mm:ss 中小时为12小时制，若要24小时制，则把小h变为H即可，yyyy-MM-dd HH:mm:ss
                        Calendar cal = DateUtil.getJavaCalendar(cell.getNumericCellValue());
                        // The pattern uses HH, a 24-hour clock, so afternoon times keep hours 12
                        // through 23.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        stringValue = sdf.format(cal.getTime());
                    } else {
                        // 取得当前Cell的数值
                        stringValue= NumberToTextConverter.toText(cell.getNumericCellValue());
                    }
                    break;
            case STRING:// 字符串
                    // 取得当前Cell的数值
                    stringValue=cell.getStringCellValue();
                    break;
            // A formula cell is read by the type of its cached result above, so it yields that
            // result and not the formula text.
            case FORMULA:// 公式
                    // 取得当前Cell的公式
                    stringValue=cell.getCellFormula();
                    break;
            case BLANK:// 空值
                    stringValue="";
                    break;  
            case BOOLEAN:// 布尔
                    // 取得当前Cell的数值
                    stringValue= String.valueOf(cell.getBooleanCellValue());
                    break;
            case ERROR:// 故障
                    stringValue="";
                    break;
            default:
                    stringValue="";
                    break;
        }
        return stringValue;
    }

}
