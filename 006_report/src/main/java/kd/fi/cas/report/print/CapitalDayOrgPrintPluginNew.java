/*
 * Supplies print data for a daily capital report. When the print engine asks a custom data source
 * for rows, it rebuilds the report's filter values from the open report view. It then fills either
 * the header source with one row of date, reporting currency and unit labels, or the body source
 * with rows from CapitalDataDayPrint. A data source with any other name gets no rows.
 */
package kd.fi.cas.report.print;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.cas.report.capitalreport.print.CapitalDataDayPrint;

public class CapitalDayOrgPrintPluginNew extends AbstractPrintPlugin {

    private static final String[] CURR_FILED = {"yest_original", "income_original", "expend_original", "balan_original"};
    private static final String[] REPORT_FILED = {"yest_report", "income_report", "expend_report", "balan_report"};

    private static final String SYSTEM_TYPE = "fi-cas-report";

    private static Log log = LogFactory.getLog(CapitalDayOrgPrintPluginNew.class);

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {

        CustomDataSource dataSource = evt.getDataSource();
        String dataSourceName = dataSource.getDsName();
        List<DataRowSet> dyns = evt.getCustomDataRows();
        // The view is looked up in the current session by the data source's page id and cast to
        // ReportView, so printing has to start from an open report page of that type.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(dataSource.getPageId());

        ReportQueryParam queryParam = view.getQueryParam();
        int size = queryParam.getFilter().getFilterItems().size();
        // Filter items are flattened into a property-name-to-value map, sized to the item count.
        // If a property name repeats, the last value wins.
        Map<String, Object> paramMap  = new HashMap<>(size);
        for (FilterItemInfo filterItem : queryParam.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }

        // Rows are appended to the event's list rather than returned. That list is what the engine
        // prints for this data source.
        if ("capitaldayhead".equals(dataSourceName)) {

            DataRowSet capitalsumhead = new DataRowSet();

            //日期
            StringBuilder period = new StringBuilder();
            period.append(ResManager.loadKDString("日期：", "CapitalSumPrintPlugin_9", SYSTEM_TYPE, new Object[0]));
            StringBuilder periodName = new StringBuilder();
            // filter_date is cast to Date and formatted as four-digit year, unpadded month and
            // two-digit day, with slashes between them.
            Date datefrom = (Date) paramMap.get("filter_date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd");
            periodName.append(sdf.format(datefrom));
            period.append(periodName );
            capitalsumhead.put("period", new TextField(period.toString()));

            //报告币
            StringBuilder bdcurrency = new StringBuilder();
            bdcurrency.append(ResManager.loadKDString("报告币：", "CapitalSumPrintPlugin_1", SYSTEM_TYPE, new Object[0]));
            // A missing currency leaves the label with only its prefix, but the field is still
            // put. CapitalDayPrintPluginNew leaves the field out in that case.
            if (Objects.nonNull(paramMap.get("filter_currency"))) {
                bdcurrency.append(((DynamicObject) paramMap.get("filter_currency")).getString("name"));
            }
            capitalsumhead.put("bdcurrency", new TextField(bdcurrency.toString()));

            //统计单位
            StringBuilder currorg = new StringBuilder();
            currorg.append(ResManager.loadKDString("统计单位：", "CapitalSumPrintPlugin_2", SYSTEM_TYPE, new Object[0]));
            // toString is called directly on filter_currencyunit, so the filter must be set. The
            // codes here are words such as Thousand, not the numeric divisors that
            // CapitalSumOrgPrintPluginNew compares.
            String statisticunit = paramMap.get("filter_currencyunit").toString();
            if (StringUtils.equals(statisticunit, "Original")) {
                statisticunit = ResManager.loadKDString("元", "CapitalSumPrintPlugin_3", SYSTEM_TYPE, new Object[0]);
            } else if (StringUtils.equals(statisticunit, "Thousand")) {
                statisticunit = ResManager.loadKDString("千元", "CapitalSumPrintPlugin_4", SYSTEM_TYPE, new Object[0]);
            } else if (StringUtils.equals(statisticunit, "TenThousand")) {
                statisticunit = ResManager.loadKDString("万元", "CapitalSumPrintPlugin_5", SYSTEM_TYPE, new Object[0]);
            } else if (StringUtils.equals(statisticunit, "Million")) {
                statisticunit = ResManager.loadKDString("百万元", "CapitalSumPrintPlugin_6", SYSTEM_TYPE, new Object[0]);
            } else if (StringUtils.equals(statisticunit, "Billion")) {
                // "Billion" is shown as hundred million yuan, the report's divisor; any code not
                // listed is printed unchanged.
                statisticunit = ResManager.loadKDString("亿元", "CapitalSumPrintPlugin_8", SYSTEM_TYPE, new Object[0]);
            }
            currorg.append(statisticunit);
            capitalsumhead.put("currorg", new TextField(currorg.toString()));

            // The header source always gets exactly one row.
            dyns.add(capitalsumhead);
        } else if ("capitaldaybody".equals(dataSourceName)) {
            //查询出所有内容
            dyns.addAll(new CapitalDataDayPrint().queryRowSet(queryParam, null, false));
        }
    }
}
