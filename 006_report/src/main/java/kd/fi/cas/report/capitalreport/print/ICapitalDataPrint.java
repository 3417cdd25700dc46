package kd.fi.cas.report.capitalreport.print;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.TextField;

/**
 * A capital report as printed: its query's rows turned into print rows. The amounts printed are the
 * original-currency ones, and the report-currency ones too when showCalc is set.
 */
public interface ICapitalDataPrint {

    List<DataRowSet> queryRowSet(ReportQueryParam queryParam, Object info, boolean showCalc);

    /** The amount fields to print: the original ones, then the report-currency ones if showCalc. */
    default List<String> getNeedFields(boolean showCalc, List<String> amtFields, List<String> calcAmtFields) {
        // A copy, so adding calcAmtFields never changes the caller's amtFields list.
        List<String> needFields = new ArrayList<>(amtFields);
        if (showCalc) {
            needFields.addAll(calcAmtFields);
        }
        return needFields;
    }

    /**
     * One print row per report row: the amount fields to print as numbers, the other amounts left
     * out, every other field as text.
     */
    default List<DataRowSet> getDataRowSet(ReportQueryParam queryParam, DataSet ds, List<String> needFields, boolean showCalc) {
        List<DataRowSet> rowSets = new ArrayList<>();
        // Every field of the data set is visited, so a field absent from needFields is filtered
        // out here rather than by the query.
        String[] fields = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            DataRowSet rowSet = new DataRowSet();
            for (String field : fields) {
                Object value = row.get(field);
                if (needFields.contains(field)) {
                    // Parsed from the text of the value, so any numeric type becomes a BigDecimal.
                    // A non-numeric text throws NumberFormatException. A null amount prints as an
                    // empty decimal.
                    rowSet.put(field, new DecimalField(value == null ? null : new BigDecimal(value.toString())));
                } else if (!(value instanceof BigDecimal)) {
                    rowSet.put(field, new TextField(value == null ? "" : value.toString()));
                }
            }
            rowSets.add(rowSet);
        }
        return rowSets;
    }
}
