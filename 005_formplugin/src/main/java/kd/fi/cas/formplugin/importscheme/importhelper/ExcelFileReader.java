/*
 * Reads every sheet of an Excel workbook through the platform ExcelReader. A SheetHandler callback
 * receives the rows one at a time and groups them by sheet name. Each sheet that has at least one
 * non-empty row becomes a page, with the upload's name as the file name and the sheet name as the
 * page name. Because the sheets are kept in a TreeMap, pages come out ordered by sheet name, not
 * by their position in the workbook.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;

/**
 * Excel文件读取器
 */
public class ExcelFileReader implements IBankStatementReader {
    @Override
    public List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception {

        Map<String, List<Map<Integer, String>>> fileDataSheets = extractRawDataFrom(stream);
        List<BankStatementImportFileDataPage> bankStatementImportFileDataPages = new ArrayList<>(2);
        // extractRawDataFrom never returns null here. The check matters only for a subclass that
        // overrides it.
        if(fileDataSheets != null){
            fileDataSheets.forEach((key, value) -> {
                BankStatementImportFileDataPage bankStatementImportFileDataPage = new BankStatementImportFileDataPage();
                bankStatementImportFileDataPage.setFileName(resourceOrigin);
                bankStatementImportFileDataPage.setDataPageName(key);
                bankStatementImportFileDataPage.setDataRows(value);
                bankStatementImportFileDataPages.add(bankStatementImportFileDataPage);
            });
        }

        return bankStatementImportFileDataPages;
    }



    protected Map<String, List<Map<Integer, String>>> extractRawDataFrom(InputStream inputStream) throws Exception{

        ExcelReader excelReader = new ExcelReader();
        Map<String, List<Map<Integer, String>>> rawSheets = new TreeMap<>();

        excelReader.read(inputStream, new SheetHandler(){

            private String preSheetName = "";
            private String curSheetName = "";
            private List<Map<Integer, String>> curSheetDataRows;


            @Override
            public boolean isInterrupt() {
                // Never interrupts, so the whole workbook is read.
                return false;
            }


            @Override
            public void handleRow(ParsedRow parsedRow) {
                Map<Integer, String> data = parsedRow.getData();//获取源数据
                // Rows with no cells are skipped. As a result, a sheet made up only of such rows
                // never gets an entry or a page.
                if (data.size() == 0) {
                    return;
                }
                curSheetName = parsedRow.getSheetName(); //载入sheet name
                // A new row list is opened and stored whenever the sheet name differs from the
                // previous row's. The rows of one sheet are therefore grouped together as long as
                // they arrive consecutively.
                if(curSheetName.isEmpty()|| !curSheetName.equals(preSheetName)){
                    //如果是初始化，或换了新数据页签，则新建数据行集
                    curSheetDataRows = new ArrayList<>(2);
                    curSheetName = parsedRow.getSheetName(); //载入sheet name
                    rawSheets.put(curSheetName, curSheetDataRows);
                }

                //将数据行添加至行集
                curSheetDataRows.add(data);
                preSheetName = curSheetName;
            }


        });

        return rawSheets;

    }
    }
