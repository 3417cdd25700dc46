package kd.fi.cas.business.balancemodel.service.report;

import kd.bos.algo.DataSet;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.BuildDataSet;

/**
 * Data set helpers of the balance reports.
 */
public class DealDsUtil {

    /**
     * Closes the data sets that are there.
     */
    public static void closeDs(DataSet... dataSets) {
        // Null entries are skipped, so data sets that were never created can be passed. A null
        // array itself throws.
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * An empty data set with the balance report's columns.
     */
    public static DataSet newDs() {
        return new BuildDataSet().createNewDs();
    }

    /**
     * Every row of left with the given fields of the right row whose rightField equals its
     * leftField.
     */
    public static DataSet getLeftJoinDs(DataSet left, DataSet right, String leftField, String rightField,
            String[] rightFields) {
        // Every left row and column is kept. A left row with no match gets nulls in rightFields;
        // one with several matches appears once per match.
        return left.leftJoin(right).on(leftField, rightField)
                .select(left.getRowMeta().getFieldNames(), rightFields).finish();
    }
}
