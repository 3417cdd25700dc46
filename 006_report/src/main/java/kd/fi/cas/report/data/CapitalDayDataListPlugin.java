/*
 * Report list data plugin whose query hands the report parameters and info straight to a new
 * CapitalDataDay instance, passing false as its third argument, and returns that DataSet
 * unchanged.
 */
package kd.fi.cas.report.data;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.report.capitalreport.report.CapitalDataDay;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 资金日报表插件
 */
public class CapitalDayDataListPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(CapitalDayDataListPlugin.class);

    @Override
    @SdkDeprecated
    public DataSet query(ReportQueryParam param, Object info) throws Throwable {
        return new CapitalDataDay().query(param,info,false);
    }


}
