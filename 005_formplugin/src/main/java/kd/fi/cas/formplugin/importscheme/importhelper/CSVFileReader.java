/*
 * Reads a CSV upload as GBK text and turns it into at most one page, with the file name used as
 * both file and page name. Reading stops at the first blank or whitespace-only line, so any rows
 * after it are ignored. Each line is split on commas that lie outside double quotes, and all quote
 * characters are then removed. The fields are trimmed and stored under 0-based column indexes.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVFileReader implements IBankStatementReader {
    @Override
    public List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception {
        InputStreamReader inputStreamReader = new InputStreamReader(stream, "GBK");
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        List<BankStatementImportFileDataPage> bankStatementImportFileDataPages = new ArrayList<>(2);
        List<Map<Integer, String>> rows = new ArrayList<>(2);

        //读到空行为止
       for (String rowLine = bufferedReader.readLine(); rowLine != null && !isEmpty(rowLine); rowLine = bufferedReader.readLine()) {
            List<String> cols = new ArrayList<>(2);
            //按引号外的逗号切分，并去掉引号
            String[] strings = rowLine.split(",(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)");
            for (int i = 0; i <strings.length; i++){
                cols.add(strings[i].replaceAll("\\\"",""));
            }
            Map<Integer, String> rowData = new HashMap<>(2);
            for (int i = 0; i < cols.size(); i++){
                String data = cols.get(i).trim();
                rowData.put(i, data);
            }
           // A line made only of commas, such as ",,", splits into no fields, and this check then
           // skips it.
           if(rowData.size() > 0){
               rows.add(rowData);
           }
        }

        // A file with no data before its first blank line produces an empty page list.
        if(rows.size() > 0){
            BankStatementImportFileDataPage bankStatementImportFileDataPage = new BankStatementImportFileDataPage();
            bankStatementImportFileDataPage.setFileName(resourceOrigin);
            bankStatementImportFileDataPage.setDataPageName(resourceOrigin);
            bankStatementImportFileDataPage.setDataRows(rows);
            bankStatementImportFileDataPages.add(bankStatementImportFileDataPage);
        }

        return bankStatementImportFileDataPages;

    }

    private boolean isEmpty(String s) {
        if (s == null || s.trim().equals("")) {
            return true;
        }
        return false;
    }
}
