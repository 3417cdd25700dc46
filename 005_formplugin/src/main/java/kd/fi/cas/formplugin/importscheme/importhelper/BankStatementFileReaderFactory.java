/*
 * Picks a file reader by the ending of the uploaded file's name, ignoring case. For example,
 * "STATEMENT.CSV" gets CSVFileReader. Only the suffix is checked, so a name needs no dot to match.
 * Any other ending raises a KDBizException whose message includes the name.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class BankStatementFileReaderFactory {
    public static IBankStatementReader GetBankStatementFileReader(String resourceOrigin){
        if (StringUtils.endsWithIgnoreCase(resourceOrigin, "xlsx")) {
            return new ExcelFileReader();
        }
        if(StringUtils.endsWithIgnoreCase(resourceOrigin, "xls")) {
            return new XLSFileReader();
        }
        if(StringUtils.endsWithIgnoreCase(resourceOrigin, "csv")) {
            return new CSVFileReader();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的文件格式：%1$s。", "BankStatementFileReaderFactory_0", "fi-cas-formplugin"), resourceOrigin));
    }
}
