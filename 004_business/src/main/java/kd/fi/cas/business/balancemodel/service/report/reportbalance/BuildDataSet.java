/*
 * Defines the fixed fourteen-column row layout of the balance report and builds a dataset builder
 * with the matching schema. buildRowData returns values in exactly the order buildFields declares
 * them, so its rows can be appended to a builder from createDsBuilder. A single shared instance is
 * available through a lazily loaded holder class, although ReportBalanceImpl creates its own
 * instances with new.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BuildDataSet {

    /**
     * Initial list capacity of 16 is above the fourteen columns, so neither list has to grow.
     */
    protected static final int iniSize = 16;
    private static Log log = LogFactory.getLog(BuildDataSet.class);
    
    /**
     * The holder class is loaded on the first getInstance call, which creates the instance once
     * without explicit locking.
     */
    static class Singleton {
        private static final BuildDataSet instance = new BuildDataSet();
    }
    
    public static BuildDataSet getInstance() {  
        return Singleton.instance; 
    }
    /**
      * col:
      * 0: forgid
      * 1: ftype
      * 2: facctid
      * 3: fcurrencyid
      * 4: fstartdate
      * 5: fbalance
      * 6: fdebitamount
      * 7: fcreditamount
      * 8: sumlevel
      * 9: fperiod
      * 10: fperiodname
      * 11: fyearbalance
      * 12: fyeardebitamount
      * 13: fyearcreditamount
      */
    public List<Object> buildRowData(Long orgid, String type, Long cashAcctId, Long currencyId, Date startDate, BigDecimal balance, BigDecimal debitAmt, 
    		BigDecimal creditAmt, Long period, String periodName, BigDecimal yearBalance, BigDecimal yearDebitAmt, BigDecimal yearCreditAmt) {
        // Values are positional and must stay in the same order as buildFields. Swapping two
        // additions would put values under the wrong column or type.
        List<Object> rowData = new ArrayList<Object>(iniSize);
        rowData.add(orgid);
        rowData.add(type);
        rowData.add(cashAcctId);
        rowData.add(currencyId);
        rowData.add(startDate);
        rowData.add(balance);
        rowData.add(debitAmt);
        rowData.add(creditAmt);
        // This is a BigDecimal 0 in a column declared BigDecimal.
        rowData.add(BigDecimal.ZERO);
        // The constant sumlevel is part of ReportBalanceImpl's groupBy key, so it never splits
        // groups.
        rowData.add(period);
        rowData.add(periodName);
        rowData.add(yearBalance);
        rowData.add(yearDebitAmt);
        rowData.add(yearCreditAmt);
        return rowData;
    }
    
    /**
     * Each call creates a new Algo context and a fresh, empty builder over the same schema.
     */
    public DataSetBuilder createDsBuilder() {
        return Algo.create("ReportBalanceService.createDataSetBuilder")
        		.createDataSetBuilder(new RowMeta(buildFields().toArray(new Field[0])));
    }

    /**
     * Yields an empty dataset that has the report schema.
     */
    public DataSet createNewDs() {
        return createDsBuilder().build();
    }

    /**
     * Field order defines column indexes, so it must match buildRowData and the column list above
     * it.
     */
    private List<Field> buildFields() {
        List<Field> fields = new ArrayList<Field>(iniSize);
        fields.add(new Field("forgid", DataType.LongType));
        fields.add(new Field("ftype", DataType.StringType));
        fields.add(new Field("facctid", DataType.LongType));
        fields.add(new Field("fcurrencyid", DataType.LongType));
        fields.add(new Field("fstartdate", DataType.DateType));
        fields.add(new Field("fbalance", DataType.BigDecimalType));
        fields.add(new Field("fdebitamount", DataType.BigDecimalType));
        fields.add(new Field("fcreditamount", DataType.BigDecimalType));
        fields.add(new Field("sumlevel", DataType.BigDecimalType));
        fields.add(new Field("fperiod", DataType.LongType));
        fields.add(new Field("fperiodname", DataType.StringType));
        fields.add(new Field("fyearbalance", DataType.BigDecimalType));
        fields.add(new Field("fyeardebitamount", DataType.BigDecimalType));
        fields.add(new Field("fyearcreditamount", DataType.BigDecimalType));
        return fields;
    }
    
}
