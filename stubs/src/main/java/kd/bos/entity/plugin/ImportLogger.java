// Stand-in for the host platform: ImportLogger, the log of an import: messages by row index, each row failed or not.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<ImportLog>> logCache = new LinkedHashMap<>();

    /** Logs a message against a row; fail() on the result marks the row failed. */
    public ImportLog log(Integer rowIndex, String message) {
        ImportLog log = new ImportLog(message);
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(log);
        return log;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    /** True when a failed message stands against the row. */
    public boolean isFailed(int rowIndex) {
        List<ImportLog> logs = logCache.get(rowIndex);
        return logs != null && logs.stream().anyMatch(ImportLog::isFailed);
    }

    /** One message of an import log. */
    public static class ImportLog {
        private final String message;
        private boolean failed;

        public ImportLog(String message) {
            this.message = message;
        }

        public ImportLog fail() {
            this.failed = true;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }
    }
}
