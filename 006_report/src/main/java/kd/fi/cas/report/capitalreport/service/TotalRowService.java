/*
 * Adds subtotal, total and grand-total rows to a report DataSet and sorts the result.
 * addTotalRowAndSort runs four steps in order. addSumSortFields pairs each group field with a
 * "sumsort_" sort column and records instance state. dsAddSumSortFields adds those sort columns to
 * the data. doAddTotalRow unions grouped summary rows, built by totalDataSet, onto the detail
 * rows. dsSort orders the result with the first sort column descending. The later steps read
 * totalSort_Field and subsort_fields, which are set only by addSumSortFields, so the steps depend
 * on that call order.
 */
package kd.fi.cas.report.capitalreport.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.EmptyUtil;

/**
 * Each addTotalRowAndSort call overwrites the two instance fields, so one instance holds the state
 * of its latest call only.
 */
public class TotalRowService {
    /** 总计排序字段 */
    private String totalSort_Field;
    /** 辅助排序字段，汇总行中不在分组字段内时置空 */
    private List<String> subsort_fields;

    /**
     * Initial capacity for the list built in getSubGroupFields.
     */
    private final static int iniSize = 16;
    private final static String SUMSORT_PREFIX = "sumsort_";
    private static final Log log = LogFactory.getLog(TotalRowService.class);

    /**
     * 报表汇总行、次序
     *
     * @param groupFields   分组字段
     * @param sumFields     汇总字段
     * @param ds            数据集
     * @param totalGroupField     总计分组字段
     * @param showSubTotal  是否显示小计行
     * @return 添加汇总行、排序后的数据集
     */
    public DataSet addTotalRowAndSort(List<String> groupFields, List<String> sumFields, DataSet ds, String totalGroupField, boolean showSubTotal) {
        log.info("addTotalRowAndSort_begin.");
        // Example: the group fields [a, b] give [sumsort_a, a, sumsort_b, b]. This interleaved
        // list drives both the summary grouping and the sort order.
        List<String> groupFiels_sumSort = addSumSortFields(groupFields);
        // 增加辅助排序和汇总字段
        ds = dsAddSumSortFields(groupFields, ds);
        // 添加汇总行
        ds = doAddTotalRow(groupFiels_sumSort, sumFields, ds, totalGroupField, showSubTotal);
        // 排序
        return dsSort(groupFiels_sumSort, ds);
    }

    // 按照分组字段排序，总计排序字段倒序
    private DataSet dsSort(List<String> groupFields, DataSet ds) {
        // All current field names are selected before orderBy, so the column order is kept.
        return ds.select(ds.getRowMeta().getFieldNames()).orderBy(getSortFields(groupFields).toArray(new String[]{}));
    }

    // 为分组字段添加辅助排序、汇总
    private DataSet dsAddSumSortFields(List<String> groupFields, DataSet ds){
        // Every detail row gets the string '0' in the first sort column.
        ds = ds.addField("'0'", totalSort_Field);
        for (String groupField: groupFields){
            // This recovers the first group field's name, for example "sumsort_a" gives "a". That
            // field gets no copied sort column because the constant above already fills it.
            String field = totalSort_Field.split(SUMSORT_PREFIX)[1];
            if(!field.equals(groupField)){
                String sumsortField = getSumSortField(groupField);
                // Each other group field gets a sort column that copies its value and substitutes
                // the literal prefix text when the value is empty.
                ds = ds.addField(getSumSortValue(groupField), sumsortField);
            }
        }
        return ds;
    }

    // 为分组字段添加辅助排序字段
    private List<String> addSumSortFields(List<String> groupFields) {
        List<String> returns = new ArrayList<>(groupFields.size());
        // Rebuilt on every call; after the removal below it holds the sort columns of every group
        // field except the first.
        subsort_fields = new ArrayList<>(groupFields.size());
        for (String groupField: groupFields){
            String sumsortField = getSumSortField(groupField);
            subsort_fields.add(sumsortField);
            returns.add(sumsortField);
            returns.add(groupField);
        }
        // An empty groupFields list throws at get(0), so callers must pass at least one group
        // field.
        totalSort_Field = getSumSortField(groupFields.get(0));
        subsort_fields.remove(totalSort_Field);
        return returns;
    }

    // 获取非主排序字段值
    private String getSumSortValue(String field){
        // Example: for field b this yields "case when b = null or b = '' then 'sumsort_' else b
        // end".
        return String.format("case when %1$s = null or %1$s = '' then '%2$s' else %1$s end", field, SUMSORT_PREFIX);
    }

    // 获取非主排序字段
    private String getSumSortField(String field){
        return SUMSORT_PREFIX + field;
    }

    // 添加汇总行
    private DataSet doAddTotalRow(List<String> groupFields, List<String> sumFields, DataSet ds, String totalGroupField, boolean showSubTotal) {

        DataSet returns = ds;
        // Inputs with no group fields or no sum fields come back without summary rows.
        if (EmptyUtil.isEmpty(groupFields) || EmptyUtil.isEmpty(sumFields)) {
            return ds;
        }

        int size = groupFields.size();
        // Loop trace for [sumsort_a, a, sumsort_b, b]: getSumPos is 1, so TOTAL is i == 2. At i=0,
        // field b gets a SUBTOTAL grouped by all four fields. At i=2, field a gets a TOTAL grouped
        // by [sumsort_a, a]. At i=1 and i=3 the sort columns are skipped. Subtotals are dropped
        // entirely when showSubTotal is false.
        String[] _groupFields = groupFields.toArray(new String[]{});
        //合计应该是:第一个分组字段，第一个不为"sumsort_"开头的，比如分两个类型，合计就是"类型"

        for (int i = 0; i < size; i++) {
            // 获取当前字段是小计还是合计
            TotalRowEnum totalType = i == size - getSumPos(_groupFields) - 1 ? TotalRowEnum.TOTAL : TotalRowEnum.SUBTOTAL;
            // 不显示小计时跳过小计行
            if (!showSubTotal && TotalRowEnum.SUBTOTAL == totalType) {
                continue;
            }
            // 辅助排序字段
            if(!_groupFields[size - i - 1].startsWith(SUMSORT_PREFIX)){
                // 获取小计或合计分组字段
                List<String> subGroupFiedls = getSubGroupFields(i, _groupFields);
                // 获取合计数据
                DataSet dsTotal = totalDataSet(ds, subGroupFiedls, sumFields, totalType, _groupFields[size - i - 1]);
                // 合并普通行和汇总行
                returns = returns.union(dsTotal);
                // Each summary set is grouped from the original ds, which holds only detail rows,
                // not from returns.
                dsTotal.close();
            }

        }
        // 添加总计行
        DataSet dsTotal = totalDataSet(returns, Collections.singletonList(totalGroupField), sumFields, TotalRowEnum.SUM, _groupFields[getSumPos(_groupFields)]);
        // The grand total is grouped from returns so it can sum the TOTAL rows (sumlevel 2). Its
        // label goes into the first non-sort group field.
        returns = returns.union(dsTotal);
        dsTotal.close();
        return returns;
    }

    // 分组汇总
    private DataSet totalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields, TotalRowEnum type,
                                 String totalField) {
        // The grouping works on a copy, and that copy is closed once the group-by set exists.
        DataSet dsTemp = ds.copy();
        GroupbyDataSet dsTempG = dsTemp.filter(getTotalFilter(type))
                .groupBy(groupFields.toArray(new String[]{}));
        dsTemp.close();
        for (String sumField : sumFields) {
            // The two precision columns are averaged rather than summed so summary rows keep a
            // digit count: precisions 2 and 2 average to 2, whereas summing would give 4.
            if (sumField.equalsIgnoreCase("frptamtdecimal") || sumField.equalsIgnoreCase("famtdecimal")) {
                dsTempG.avg(sumField);
            } else {
                dsTempG.sum(sumField);
            }
        }
        DataSet totalDs = dsTempG.finish();
        List <String> selectField=new LinkedList<>();
        // Columns are listed in ds's own order so the result lines up with ds for the later union.
        // Columns that the grouped set lacks are filled with NULL.
        Field[] fields=ds.getRowMeta().getFields();
        for (Field field:fields){
            String fieldName=field.getName();
            if(fieldName.equals(totalField)){
                selectField.add(getTotalTip(type,totalField));
            }else if(fieldName.equals("sumlevel")){
                selectField.add(getTotalLevel(type) + " as sumlevel");
            }
            else if(sumFields.contains(fieldName)||groupFields.contains(fieldName)){
                selectField.add(field.getName());
            }
            //加入辅助字段
            else if(fieldName.equalsIgnoreCase(totalSort_Field)){
                // The first sort column keeps its grouped value ('0') on subtotal and total rows;
                // the grand total is not grouped by it, so there it is NULL.
                selectField.add(groupFields.contains(fieldName)?fieldName:"NULL as " +fieldName);
            }else if(subsort_fields.contains(fieldName)){
                selectField.add(groupFields.contains(fieldName)?fieldName:"NULL as " +fieldName);
            }
            else{
                selectField.add("NULL as " +fieldName);
            }
        }
        // The grouped set holds only group and sum columns, so every other field comes out as a
        // NULL literal.
        return totalDs.select(String.join(",",selectField));
    }

    /**
     * 返回第一个非辅助分组字段位置
     */
    private int getSumPos(String[] _groupFields){

        int size = _groupFields.length;

        for(int i = 0; i < size; i++){
            if(!_groupFields[i].startsWith(SUMSORT_PREFIX)){
                return i;
            }
        }
        // Returns 0 when every field carries the prefix.
        return 0;
    }

    /**
     * 获取小计或合计分组字段
     *
     * @param pos
     *            从末尾去掉的字段个数
     * @param thisGroupFields
     *            当前查询分组字段
     * @return 小计或合计分组字段
     */
    private List<String> getSubGroupFields(int pos, String[] thisGroupFields) {
        List<String> returns = new ArrayList<>(iniSize);
        int size = thisGroupFields.length;
        // Keeps the first length minus pos fields, for example 4 fields with pos 2 gives the first
        // 2.
        for (int i = 0; i < size - pos; i++) {
            returns.add(thisGroupFields[i]);
        }
        return returns;
    }

    // 小计、合计取明细行汇总，总计取合计行汇总
    private String getTotalFilter(TotalRowEnum type) {
        // Subtotal and total rows are built from detail rows (sumlevel 0), and grand-total rows
        // from total rows (sumlevel 2).
        switch (type) {
            case SUBTOTAL:
            case TOTAL:
                return "sumlevel = 0";
            case SUM:
                return "sumlevel = 2";
        }
        return "sumlevel = 0";
    }

    /**
     * The returned number, 1, 2 or 3, is written into the sumlevel column of the summary rows.
     */
    private int getTotalLevel(TotalRowEnum type) {
        switch (type) {
            case SUBTOTAL:
                return TotalRowEnum.SUBTOTAL.getValue();
            case TOTAL:
                return TotalRowEnum.TOTAL.getValue();
            case SUM:
                return TotalRowEnum.SUM.getValue();
        }
        return TotalRowEnum.SUBTOTAL.getValue();
    }

    private String getTotalTip(TotalRowEnum type, String field) {
        switch (type) {
            case SUBTOTAL:
            	// Subtotal and total rows append the localized label to the field's own value; the
            	// grand total replaces it with the bare label.
            	return String.format("CONCAT(%1$s,'%2$s') AS %3$s", field, 
        	    	 ResManager.loadKDString("小计","TotalRowService_1","fi-cas-report",new Object[0]), 
        	    		 field);
            case TOTAL:
            	return String.format("CONCAT(%1$s,'%2$s') AS %3$s", field, 
        	        ResManager.loadKDString("合计","TotalRowService_2","fi-cas-report",new Object[0]),
        	        	field);
            case SUM:
            	return String.format("'%1$s' AS %2$s", 
            		ResManager.loadKDString("总计","TotalRowService_3","fi-cas-report",new Object[0]), 
        	        		field);
        }
        return field;
    }

    // 获取排序字段
    private List<String> getSortFields(List<String> groupFields) {
        List<String> returns = new LinkedList<>();
        int size = groupFields.size();
        for (int i = 0; i < size; i++) {
            String field = groupFields.get(i);
            // Only the first sort column is descending; every other field sorts ascending in the
            // given interleaved order.
            if (totalSort_Field.equals(field)) {
                returns.add(field + " desc");
            } else {
                returns.add(field.trim());
            }
        }
        return returns;
    }

    /**
     * 汇总行类型：小计、合计、总计
     */
    public enum TotalRowEnum {
        /**
         * 小计
         */
        SUBTOTAL(1),
        /**
         * 合计
         */
        TOTAL(2),
        /**
         * 总计
         */
        SUM(3);

        /**
         * This is the value written to sumlevel: SUBTOTAL 1, TOTAL 2, SUM 3.
         */
        private Integer value;

        TotalRowEnum(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
