// Stand-in for the host platform: BatchImportPlugin, the batch data import: checks each batch of bills (beforeSave), then saves the rows no check failed (save).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {

    /** The import's context: its options (import type, key fields ...) and the app of the form it runs from. */
    protected ImportContext ctx = new ImportContext();

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** Saves the bills: the platform's save of imported bills is not here, so nothing is stored. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return ApiResult.success(new ArrayList<String>());
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    /** What the host does with a batch: beforeSave, then save of the rows that did not fail. */
    public ApiResult importBatch(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<ImportBillData> rows = new ArrayList<>(rowdatas);
        beforeSave(rows, logger);
        rows.removeIf(row -> logger.isFailed(row.getStartIndex()));
        return save(rows, logger);
    }

    /** The import type a batch without a chosen option uses (none here: the plug-in names it). */
    public String getDefaultImportType() {
        return null;
    }

    /** The key fields a batch without a chosen option uses (none here: the plug-in names them). */
    public String getDefaultKeyFields() {
        return null;
    }

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** The context of an import. */
    public static class ImportContext {
        private final Map<String, Object> option = new HashMap<>();
        private String formShowParameterAppId;

        public Map<String, Object> getOption() {
            return option;
        }

        public String getFormShowParameterAppId() {
            return formShowParameterAppId;
        }

        public void setFormShowParameterAppId(String appId) {
            this.formShowParameterAppId = appId;
        }
    }
}
