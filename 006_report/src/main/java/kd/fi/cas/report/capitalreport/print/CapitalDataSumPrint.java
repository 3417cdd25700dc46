package kd.fi.cas.report.capitalreport.print;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.DataRowSet;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.report.capitalreport.report.CapitalDataSum;

/**
 * Prints the capital summary report. It runs the inherited CapitalDataSum query and chooses the
 * amount columns by time type: monthly columns for the by-period type, daily columns otherwise. It
 * then appends a constant column holding the filter date range before converting the rows to
 * DataRowSets. The original DataSet is closed after conversion.
 */
public class CapitalDataSumPrint extends CapitalDataSum implements ICapitalDataPrint {

    private static final List<String> MONTH_AMT_FIELDS = Arrays.asList("monthstart", "debitamount", "creditamount", "monthbalance");
    private static final List<String> MONTH_AMT_FIELDS_CALC = Arrays.asList("monthstartcalc", "debitamountcalc", "creditamountcalc", "monthbalancecalc");
    private static final List<String> DAY_AMT_FIELDS = Arrays.asList("daystart", "daydebitamount", "daycreditamount", "daybalance");
    private static final List<String> DAY_AMT_FIELDS_CALC = Arrays.asList("daystartcalc", "daydebitamountcalc", "daycreditamountcalc", "daybalancecalc");

    @Override
    public List<DataRowSet> queryRowSet(ReportQueryParam queryParam, Object info, boolean showCalc) {
        return convert2DataRowSet(queryParam, super.query(queryParam, info, false), showCalc);
    }

    private List<DataRowSet> convert2DataRowSet(ReportQueryParam queryParam, DataSet ds, boolean showCalc) {
        List<String> needFields = null;
        FilterInfo filterInfo = queryParam.getFilter();
        int timeType = filterInfo.getInt("timetype");  //时间维度
        // Only the by-period time type selects the
        // monthstart/debitamount/creditamount/monthbalance family. Every other timetype value
        // falls through to the day family.
        if (TimeTypeEnum.BYPERIOD.getValue() == timeType) {
            needFields = getNeedFields(showCalc, MONTH_AMT_FIELDS, MONTH_AMT_FIELDS_CALC);
        } else {
            needFields = getNeedFields(showCalc, DAY_AMT_FIELDS, DAY_AMT_FIELDS_CALC);
        }
        // The period column is added just before conversion, so the row sets carry periodName2
        // alongside the amount fields.
        List<DataRowSet> returns = getDataRowSet(queryParam, addDateField(filterInfo, ds), needFields, showCalc);
        closeDS(ds);
        return returns;
    }

    /*打印的时候添加一个字段占位*/
    private DataSet addDateField(FilterInfo filters, DataSet ds) {
        Date datefrom = filters.getDate("datefrom");
        Date dateto = filters.getDate("dateto");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/dd");
        // The dates are formatted with the month unpadded and the day padded to two digits, then
        // joined by a hyphen. The result is wrapped in single quotes so that addField receives a
        // string literal expression and every row gets the same text. Both datefrom and dateto
        // must be set for sdf.format to succeed.
        String periodName = String.format("'%s-%s'", sdf.format(datefrom), sdf.format(dateto));
        ds = ds.addField(periodName, "periodName2");
        return ds;
    }

}
