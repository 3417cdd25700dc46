// Stand-in for the host platform: ReportCacheManager, gives the report cache; here one in-memory cache.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = new MemoryReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }

    private static class MemoryReportCache implements IReportCache {
        private final Map<String, ReportQueryParam> queryParams = new ConcurrentHashMap<>();
        private final Map<String, ReportTaskResult> taskResults = new ConcurrentHashMap<>();

        public ReportQueryParam getReportQueryParam(String pageId) {
            return queryParams.get(pageId);
        }

        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            queryParams.put(pageId, queryParam);
        }

        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            return taskResults.get(pageId + "#" + listKey);
        }

        public void setReportTaskResult(String pageId, String listKey, ReportTaskResult result) {
            taskResults.put(pageId + "#" + listKey, result);
        }

        /**
         * Gives 100 for every page, even while a task runs; the platform's cache reports the
         * running task's actual percent done.
         */
        public int getProgress(String pageId) {
            return 100;
        }
    }
}
