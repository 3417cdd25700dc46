// Stand-in for the host platform: IImportPlugin, a plug-in of the (row by row) data import: told of each row before it is imported.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public interface IImportPlugin {

    default void init(Map<String, Object> importParams) {
    }

    /** Called for each row before it is imported; false skips the row, messages go into importlogs. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** Resolves the uploaded files: no file service here, so nothing is read. */
    default boolean resolve(Map<String, ImportLogger> urls, BiFunction<Map<String, Object>, Map<String, Object>, List<ImportLogger.ImportLog>> dataHandler) {
        return false;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
