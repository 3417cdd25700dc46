package kd.fi.cas.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data sets of the capital summary report.
 */
public class CapitalSumSet {

    /**
     * Static methods only; no instances.
     */
    private CapitalSumSet() {
    }

    /**
     * The currencies that an exchange-rate table converts to the report currency: one row
     * (orgcurid, curid) per source currency with an enabled rate to it, the report currency itself
     * included.
     */
    public static DataSet getCurExr(long exrateTableId, long calcCurrencyId) {
        // Only rates of this table that convert into the report currency count. Rows of the same
        // table to other target currencies are ignored.
        QFilter filter = new QFilter("exctable", QCP.equals, exrateTableId);
        filter.and("cur", QCP.equals, calcCurrencyId);
        filter.and("enable", QCP.equals, "1");
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "orgcur,cur", new QFilter[]{filter});
        // Set: a source currency named in several rate rows, or the report currency mapped to
        // itself, gives one row. Insertion order keeps the report currency first.
        Set<Long> sources = new LinkedHashSet<>();
        // Added before the query rows, so a table with no matching rate still yields the 1:1 row.
        // Example: USD→CNY in the table with report CNY gives (CNY, CNY) and (USD, CNY).
        sources.add(calcCurrencyId);
        for (DynamicObject rate : rates) {
            sources.add(rate.getLong("orgcur"));
        }
        List<Object[]> rows = new ArrayList<>(sources.size());
        for (Long source : sources) {
            rows.add(new Object[]{source, calcCurrencyId});
        }
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("orgcurid", DataType.LongType), new Field("curid", DataType.LongType)});
        return new DataSet(rowMeta, rows);
    }
}
