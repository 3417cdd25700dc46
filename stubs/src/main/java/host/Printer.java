// Stand-in for the host platform: the print server, a renderer, kept plain: a print task writes the rows of its data source to a text file in the temporary file cache, and the file is the task's result.
package host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.cache.CachedDataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.print.PrintJob;
import kd.bos.svc.util.print.PrtTaskResult;

/**
 * A report print job's data source is the report page's rows (the page that the job's
 * "pageIDForPrint" names, else the job's page): the rows of the page list's task result in the
 * report cache. Each job writes one file: a line of the field names, then a line a row, tab
 * separated. A page without rows writes no file.
 */
public final class Printer {

    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    private Printer() {
    }

    /** Prints the jobs; gives the print task's id. */
    public static String print(List<PrintJob> jobs, Map<String, Object> extParam) {
        String taskId = UUID.randomUUID().toString();
        PrtTaskResult result = new PrtTaskResult();
        for (PrintJob job : jobs) {
            Object page = extParam == null ? null : extParam.get("pageIDForPrint");
            ReportTaskResult rows = ReportCacheManager.getInstance().getCache()
                    .getReportTaskResult(page != null ? page.toString() : job.getPageId(), "reportlistap");
            CachedDataSet cached = rows == null ? null : CachedDataSet.get(rows.getCacheId());
            if (cached == null || cached.getRowCount() == 0) {
                continue;
            }
            DataSet data = cached.toDataSet(null, true);
            String[] fields = data.getRowMeta().getFieldNames();
            StringBuilder text = new StringBuilder(String.join("\t", fields)).append('\n');
            for (Row row : data) {
                for (int i = 0; i < fields.length; i++) {
                    text.append(i == 0 ? "" : "\t").append(row.get(fields[i]) == null ? "" : row.get(fields[i]));
                }
                text.append('\n');
            }
            PrtTaskResult.Attach file = new PrtTaskResult.Attach();
            file.setFilePath(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(job.getFormId() + ".txt",
                    new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), 10000));
            result.getAttach().add(file);
        }
        RESULTS.put(taskId, result);
        return taskId;
    }

    /** The files a print task made; none for a task not known. */
    public static PrtTaskResult result(String taskId) {
        PrtTaskResult result = taskId == null ? null : RESULTS.get(taskId);
        return result != null ? result : new PrtTaskResult();
    }
}
