// Stand-in for the host platform: ReportList, the list control of a report form: a grid over a report list model.
package kd.bos.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends EntryGrid {

    private AbstractReportListModel reportModel = new ReportListModel();
    private IFormView view;
    private boolean asyncTotal;
    private int exportCount;

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public AbstractReportListModel getAbstractReportModel() {
        return reportModel;
    }

    public void setReportModel(AbstractReportListModel reportModel) {
        this.reportModel = reportModel;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
        reportModel.setView(view);
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public boolean isAsynQuery() {
        return reportModel.isAsynQuery();
    }

    public void setAsynQuery(boolean asynQuery) {
        reportModel.setAsynQuery(asynQuery);
    }

    public void setAsyncTotal(boolean asyncTotal) {
        this.asyncTotal = asyncTotal;
    }

    /**
     * Runs the report's query as a task: the report's list-data plug-in (the form's metadata names it) queries with the
     * parameter and the custom parameter, and its rows are kept as the task's result in the report cache, under the
     * model's page and this list, and become the list model's rows.
     */
    public void submitTask(ReportQueryParam queryParam, Object customParam) {
        reportModel.setReportQueryParam(queryParam);
        String listData = view == null ? null : host.Declarations.reportPlugin(view.getEntityId(), "listdata");
        if (listData == null) {
            return;
        }
        kd.bos.algo.DataSet data;
        try {
            data = host.Lifecycle.runReport(listData, queryParam, customParam);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        host.Lifecycle.keepReportResult(reportModel.getPageId(),
                reportModel instanceof ReportListModel ? ((ReportListModel) reportModel).getCtrlId() : getKey(), data);
        // the task's rows are the list's rows, as a search's are
        reportModel.setRows(host.Lifecycle.reportRows(data));
    }

    /** Exports the rows to an Excel file in the temporary file cache and gives its url; the exports are counted. */
    public String exportExcel() {
        exportCount++;
        org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        try {
            org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet();
            for (int i = 0; i < reportModel.getRowCount(); i++) {
                kd.bos.dataentity.entity.DynamicObject row = reportModel.getRowData(i);
                org.apache.poi.ss.usermodel.Row line = sheet.createRow(i);
                int cell = 0;
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                    Object value = row.get(property.getName());
                    line.createCell(cell++).setCellValue(value == null ? "" : value.toString());
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            workbook.write(out);
            workbook.close();
            return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("report.xlsx",
                    new java.io.ByteArrayInputStream(out.toByteArray()), 10000);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public int getExportCount() {
        return exportCount;
    }

    public void refresh() {
    }
}
