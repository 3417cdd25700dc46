/*
 * Helpers for kd.bos.algo DataSets: listing field names, copying rows into a new DataSet with the
 * same RowMeta, and reading or writing row values by field name. filterDataSet and
 * formatDataSetInDate both take names from getSelectedFields with nothing ignored, so each copied
 * row array lines up with the original fields. Both build their result row by row.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class DataSetUtil {
	
	/**
	 * Returns field names in RowMeta order, dropping any that match an ignore name regardless of
	 * case; fields id, Name, amt with ignore "name" give [id, amt].
	 */
	public static List<String> getSelectedFields(DataSet dataSet,String ...ignoreFields){
		Field[]fields = dataSet.getRowMeta().getFields();
		List<String> selectedFields = new ArrayList<>();
		for (Field f:fields) {
			boolean ignore = false;
			if(ignoreFields.length > 0) {
				for(String ignoreField : ignoreFields) {
					if(f.getName().equalsIgnoreCase(ignoreField)) {
						ignore = true;
						break;
					}
				}
			}
			if(!ignore)selectedFields.add(f.getName());
		}
		return selectedFields;
	}
	
	
	
	/**
	 * Keeps only rows for which filter returns true; the filter must not return null, because its
	 * result is unboxed.
	 */
	public static DataSet filterDataSet(DataSet ds,Function<Row,Boolean>filter) {
		List<String> selectedFields = getSelectedFields(ds);
		Field[]fields = ds.getRowMeta().getFields();
		
		DataSetBuilder dataSetBuilder = Algo.create("cas.DataSetUtil.filterDataSet")
            .createDataSetBuilder(new RowMeta(fields));
		
		ds.forEach(row->{
			if(filter.apply(row)) {
				Object[] rowData = new Object[selectedFields.size()];
				for(int i = 0;i<selectedFields.size();i++) {
					rowData[i] = row.get(selectedFields.get(i));
				}
				dataSetBuilder.append(rowData);
			}
		});
		return dataSetBuilder.build();
	}
	
	/**
	 * Writes straight into the row's values array at the field's index, with no type check.
	 */
	public static void setRowValue(AbstractRow row,String filed,Object value) {
		int index = row.getRowMeta().getFieldIndex(filed);
		row.values()[index] = value;
	}
	
	
	/**
	 * Exact, case-sensitive name match, unlike the case-insensitive test in getSelectedFields.
	 */
	public static boolean containsKey(AbstractRow row,String filed) {
		Field[]fields = row.getRowMeta().getFields();
		for(Field f:fields) {
			if(f.getName().equals(filed))return true;
		}
		return false;
	}
	
	/*
	 * 格式化日期
	 */
	public static DataSet formatDataSetInDate(DataSet tDataSet,String ...tFormatDates) {
		// With no names given, the input DataSet is returned untouched.
		List<String>tFormatDateLists=Arrays.asList(tFormatDates);
		if(tFormatDateLists.size()>0) {
			List<String> selectedFields = getSelectedFields(tDataSet);
			Field[]fields = tDataSet.getRowMeta().getFields();
			DataSetBuilder dataSetBuilder = Algo.create("cas.DataSetUtil.filterDataSet")
		            .createDataSetBuilder(new RowMeta(fields));
			for(Row row : tDataSet) {
				Object[] rowData = new Object[selectedFields.size()];
				for(int i = 0;i<selectedFields.size();i++) {
					rowData[i] = row.get(selectedFields.get(i));
					// Names match case-sensitively; only Date values in the listed columns are
					// replaced by DateUtils.truncateDate, and any exception there keeps the
					// original value.
					if(tFormatDateLists.indexOf(selectedFields.get(i))>=0) {
						try {
							Object obj=row.get(selectedFields.get(i));
							if(obj instanceof java.util.Date) {
								rowData[i] = DateUtils.truncateDate((java.util.Date)obj);
							}
						}catch (Exception e) {
						}
					}
				}
				dataSetBuilder.append(rowData);
			}
			tDataSet=dataSetBuilder.build();
		}
		return tDataSet;
	}
}
