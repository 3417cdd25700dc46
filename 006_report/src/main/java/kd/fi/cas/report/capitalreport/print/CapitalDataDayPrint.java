/*
 * Prints the daily capital report. It runs the inherited day query with false as its third
 * argument, picks four amount columns through getNeedFields, and converts the rows to DataRowSets.
 * The DataSet is closed afterwards. With showCalc set, the report-currency columns are offered to
 * getNeedFields together with the original-currency ones.
 */
package kd.fi.cas.report.capitalreport.print;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.DataRowSet;
import kd.fi.cas.report.capitalreport.report.CapitalDataDay;

/**
 * 打印差异化处理
 */
public class CapitalDataDayPrint extends CapitalDataDay implements ICapitalDataPrint {

    private static final List<String> DAY_AMT_FIELDS = Arrays.asList("yest_original", "income_original", "expend_original", "balan_original");
    private static final List<String> DAY_AMT_FIELDS_CALC = Arrays.asList("yest_report", "income_report", "expend_report", "balan_report");
    @Override
    public List<DataRowSet> queryRowSet(ReportQueryParam queryParam, Object info, boolean showCalc) {
        return convert2DataRowSet(queryParam, super.query(queryParam, info, false), showCalc);
    }

    private List<DataRowSet> convert2DataRowSet(ReportQueryParam queryParam, DataSet ds, boolean showCalc) {
        List<String> needFields = getNeedFields(showCalc, DAY_AMT_FIELDS, DAY_AMT_FIELDS_CALC);
        List<DataRowSet> returns = getDataRowSet(queryParam, ds, needFields, showCalc);
        // The DataSet is closed only after getDataRowSet has returned its rows, so the conversion
        // has finished reading it.
        closeDS(ds);
        return returns;
    }

}
