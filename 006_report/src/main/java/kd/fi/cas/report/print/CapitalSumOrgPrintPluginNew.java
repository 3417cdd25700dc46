/*
 * Supplies print data for a capital summary report by organization. It rebuilds the report's
 * filter values from the open report view. Before looking at the data source, it formats a period
 * text from either a period range or a date range. The header source gets one row of period,
 * reporting currency and unit labels. The body source gets the rows that
 * CapitalDataSumPrint.queryRowSet returns with false as its last argument.
 */
package kd.fi.cas.report.print;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.fi.cas.report.capitalreport.print.CapitalDataSumPrint;

public class CapitalSumOrgPrintPluginNew extends AbstractPrintPlugin {
    private static final String[] CURR_FILED = {"monthstart", "debitamount", "creditamount", "monthbalance"};
    private static final String[] CURR_FILED_CALC = {"monthstartcalc", "debitamountcalc", "creditamountcalc", "monthbalancecalc"};
    private static final String[] CALC_FILED = {"daystart", "daydebitamount", "daycreditamount", "daybalance"};
    private static final String[] CALC_FILED_CALC = {"daystartcalc", "daydebitamountcalc", "daycreditamountcalc", "daybalancecalc"};
    private static Log log = LogFactory.getLog(CapitalSumOrgPrintPluginNew.class);

    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String dataSourceName = dataSource.getDsName();
        List<DataRowSet> dyns = evt.getCustomDataRows();
        // The page id of the data source names the report view in the current session. It is cast
        // to ReportView, so the print has to run from an open report page.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(dataSource.getPageId());
        ReportQueryParam queryParam = view.getQueryParam();
        int size = queryParam.getFilter().getFilterItems().size();
        // Filter items are copied into a map keyed by property name, with capacity equal to the
        // item count. Later items with the same name replace earlier ones.
        Map<String, Object> paramMap = new HashMap<>(size);
        for (FilterItemInfo filterItem : queryParam.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        //期间处理
        StringBuilder periodName = new StringBuilder();
        // timetype is read before the data source check, so it must be set for header and body
        // prints alike; toString on a missing value throws. Any value other than 1 or 2 leaves the
        // period text empty.
        String timeType = paramMap.get("timetype").toString();
        // Period mode joins the names of periodfrom and periodto with a single hyphen. Both period
        // objects must be present, or getString is called on null.
        if (("1").equals(timeType)) {
            DynamicObject periodfrom = (DynamicObject)paramMap.get("periodfrom");
            DynamicObject periodto = (DynamicObject)paramMap.get("periodto");
            periodName.append(periodfrom.getString("name"));
            periodName.append("-");
            periodName.append(periodto.getString("name"));
        } else if (("2").equals(timeType)) {
            Date datefrom = (Date)paramMap.get("datefrom");
            Date dateto = (Date)paramMap.get("dateto");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd");
            periodName.append(sdf.format(datefrom));
            // Date mode formats both dates as year/unpadded month/two-digit day. It puts the
            // hyphen on its own line, so the range prints over three lines.
            periodName.append("\n-\n");
            periodName.append(sdf.format(dateto));
        }

        if ("capitalsumhead".equals(dataSourceName)) {
            DataRowSet capitalsumhead = new DataRowSet();
            //期间
            StringBuilder period = new StringBuilder();
            // Timetype 1 takes the 期间 label; every other value, including an unknown one, takes
            // 日期.
            if (("1").equals(timeType)) {
                period.append(ResManager.loadKDString("期间：", "CapitalSumPrintPlugin_0", "fi-cas-report", new Object[0]));
            } else {
                period.append(ResManager.loadKDString("日期：", "CapitalSumPrintPlugin_9", "fi-cas-report", new Object[0]));
            }
            period.append(periodName) ;
            capitalsumhead.put("period", new TextField(period.toString()));

            //报告币
            StringBuilder bdcurrency = new StringBuilder();
            bdcurrency.append(ResManager.loadKDString("报告币：", "CapitalSumPrintPlugin_1", "fi-cas-report", new Object[0]));
            // calccurrency is required here, because its name is read without a null check.
            bdcurrency.append(((DynamicObject)paramMap.get("calccurrency")).getString("name"));
            capitalsumhead.put("bdcurrency", new TextField(bdcurrency.toString()));

            //统计单位
            StringBuilder currorg = new StringBuilder();
            currorg.append(ResManager.loadKDString("统计单位：", "CapitalSumPrintPlugin_2", "fi-cas-report", new Object[0]));
            // statisticunit holds the divisor as text. For example, 10000 maps to 万元 and 100000000
            // maps to 亿元. Any other value is printed as stored, so 100 would appear as the number
            // itself.
            String statisticunit = paramMap.get("statisticunit").toString();
            if (StringUtils.equals(statisticunit, "1")) {
                statisticunit = ResManager.loadKDString("元", "CapitalSumPrintPlugin_3", "fi-cas-report", new Object[0]);
            } else if (StringUtils.equals(statisticunit, "1000")) {
                statisticunit = ResManager.loadKDString("千元", "CapitalSumPrintPlugin_4", "fi-cas-report", new Object[0]);
            } else if (StringUtils.equals(statisticunit, "10000")) {
                statisticunit = ResManager.loadKDString("万元", "CapitalSumPrintPlugin_5", "fi-cas-report", new Object[0]);
            } else if (StringUtils.equals(statisticunit, "1000000")) {
                statisticunit = ResManager.loadKDString("百万元", "CapitalSumPrintPlugin_6", "fi-cas-report", new Object[0]);
            } else if (StringUtils.equals(statisticunit, "10000000")) {
                statisticunit = ResManager.loadKDString("千万元", "CapitalSumPrintPlugin_7", "fi-cas-report", new Object[0]);
            } else if (StringUtils.equals(statisticunit, "100000000")) {
                statisticunit = ResManager.loadKDString("亿元", "CapitalSumPrintPlugin_8", "fi-cas-report", new Object[0]);
            }

            currorg.append(statisticunit);
            capitalsumhead.put("currorg", new TextField(currorg.toString()));
            // Exactly one header row is added, holding the period, currency and unit fields.
            dyns.add(capitalsumhead);
        } else if ("capitalsumbody".equals(dataSourceName)) {
            //查询出所有内容
            dyns.addAll(new CapitalDataSumPrint().queryRowSet(queryParam, null, false));
        }
    }
}
