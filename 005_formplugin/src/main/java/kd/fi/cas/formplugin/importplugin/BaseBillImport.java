/*
 * Base import plugin that records the current row and import type for subclasses and converts
 * caught exceptions into import log entries. Subclasses call super.beforeImportData before reading
 * data or importtype.
 */
package kd.fi.cas.formplugin.importplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkDeprecated;

public class BaseBillImport implements IImportPlugin {

    // 当前行的数据
    protected Map<String, Object> data = null;

    // 导入类型
    protected String importtype = null;

    @Override
    public void init(Map<String, Object> importParams) {
    }

    @SdkDeprecated
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        this.data = data;
        this.importtype = (String) option.get("importtype");
        // Delegates to the interface default after saving the row and the import type, leaving the
        // real validation to subclasses.
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    /**
     * Despite its name, this throws nothing: it appends a log entry, with the message for business
     * errors or the stack trace for anything else.
     */
    public void throwException(Exception exc, List<ImportLogger.ImportLog> importlogs) {
        if (exc instanceof KDBizException) {
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
        } else {
            importlogs.add(new ImportLogger.ImportLog(ExceptionUtils.getExceptionStackTraceMessage(exc)));
        }
    }

}
