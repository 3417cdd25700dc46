/*
 * Supplies tabular data and metadata to a Qing analysis page from a subclass's column list and
 * query. getMeta turns each column descriptor into a Field under a single entry entity. getData
 * deserializes the JSON filter stored under the "qFilter" page cache key, runs the subclass
 * DataSet query and copies each row into an Object[] ordered like the descriptors. Date cells
 * become epoch milliseconds, and every cell passes through translateCellDisplay before it is
 * stored. A filter must be placed in the cache, for example through setFilterParameter, before
 * getData runs, otherwise the result carries no rows.
 */
package kd.fi.cas.report.qing;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.util.EmptyUtil;

/**
 * 分析表的数据接口
 */
public abstract class AbstractQingAnlsDataPlugin extends AbstractFormPlugin implements IQingDataProvider {
    
    @Override
    public QingData getData(String qingPageId, int startRow, int limit) {
        QingData qingData = new QingData();
        // The index maps each field key to its column position, which is the same position used
        // when filling the row arrays below, so both depend on one column order.
        qingData.setDataindex(this.createDataIndex());

        List<Object[]> data = new LinkedList<>();     
        String filterstr = getPageCache().get("qFilter");
        // With no cached filter, no query runs and setRows is never called.
        if(!EmptyUtil.isEmpty(filterstr)){
            Map<String, Object> filterParam = (Map<String, Object>) SerializationUtils
                    .fromJsonString(filterstr, Map.class);

            DataSet ds = this.getDataSet(filterParam);
            if(!EmptyUtil.isEmpty(ds)){
                Iterator<Row> it = ds.iterator();
                while (it.hasNext()) {
                    Row rs = it.next();
                    // The descriptor list is fetched for each row, and its order decides where
                    // each cell goes; for example, the third descriptor's value lands in row[2].
                    List<Object[]> cols = getColumnItems();
                    Object[] row = new Object[cols.size()];
                    for (int index = 0; index < cols.size(); index++) {
                        Object[] column = cols.get(index);
                        String filed = (String) column[0];
                        Object value = rs.get(filed);
                        // Element 2 must be an Integer type code. A non-null Date cell becomes its
                        // epoch millisecond value before translation, while a null cell stays
                        // null.
                        if(null != value && QingFieldType.Date.toNumber() == ((Integer) column[2]).intValue()) {
                        	Date date = (Date) rs.get(filed);
                        	value = date.getTime();
                        }
                        value = this.translateCellDisplay(filed, value, rs);
                        row[index] = value;
                    }
                    data.add(row);
                }
            }
            qingData.setRows(data);
        }
        
        // All rows go out in one batch whatever the limit, so a request starting after row 1 gets
        // null.
        if(startRow>1){
            return null;
        }else{
            return qingData;
        }
    }
    
    protected Map<String, Integer> createDataIndex() {
        Map<String, Integer> index = new HashMap<>(10);
        // Keys are indexed by position, and a duplicate key keeps its last index.
        for(int k = 0; k < this.getColumnItems().size(); k++) {
            Object[] column = this.getColumnItems().get(k);
            index.put((String)column[0], k);
        }
        return index;
    }
    
    @Override
    public QingMeta getMeta(String qingPageId) {
        return this.createColumnItems();
    }
 
    private QingMeta createColumnItems() {
        QingMeta qingMeta = new QingMeta();
        qingMeta.addEntryEntity(this.createEntityMetas());
        for (Object[] column : getColumnItems()) {
            // Descriptor elements are cast in order to key, display name, Integer type and Boolean
            // hide flag, so a different layout fails with ClassCastException.
            qingMeta.addColumn(this.createField((String) column[0], (String) column[1], (Integer) column[2], (Boolean) column[3]));
        }
        return qingMeta;
    }

    protected EntryEntity createEntityMetas() {
        EntryEntity entity = new EntryEntity();
        entity.setKey(this.getEntityName());
        entity.setName(new LocaleString(this.getEntityName()));
        entity.setPkFieldName(this.getFieldPK());
        return entity;
    }

    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setEntity(this.getEntityName());
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }

    
    /**
     * 定义字段
     * Object[]{字段标识，显示名称，字段类型，是否隐藏}
     */
    protected abstract List<Object[]> getColumnItems();

    /**
     * 查询数据
     */
    protected abstract DataSet getDataSet(Map<String, Object> paramMap);
    
    /**
     * 翻译显示值，比如：将组织id翻译为组织名称
     * @param fieldName 字段标识
     * @param value 当前值
     * @param rs 当前行数据
     */
    protected Object translateCellDisplay(String fieldName, Object value, Row rs) {
        return value;
    }
    
    protected String getEntityName() {
        // The form model's entity name is used as the entry entity key, its display name and each
        // field's entity.
        return this.getModel().getDataEntityType().getName();
    }
    
    protected String getFieldPK() {
        return "id";
    }

    public String getFilterParameter() {
        // This getter and the setter below use the same page cache key that getData reads.
        return this.getPageCache().get("qFilter");
    }

    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put("qFilter", filterParameter);
    }
    
}
