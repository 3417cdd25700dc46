/*
 * Turns an uploaded file stream into data pages. The shown readers copy the resourceOrigin name
 * into each page as its file name.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.InputStream;
import java.util.List;

/**
 * 银行对账单文件读取器接口
 */
public interface IBankStatementReader {

    List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception;
}
