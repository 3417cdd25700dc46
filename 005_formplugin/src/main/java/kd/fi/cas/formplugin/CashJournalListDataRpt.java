/*
 * Produces cash journal report data on top of the base journal report. It fixes the journal entity
 * and the account property, adds creation time and cash account as extra queried, typed and shown
 * columns, and copies amount filter items into the journal parameters. It also turns the custom
 * sort rows placed in the filter by the form plugin into order-by strings.
 */
package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.cas.param.JournalParam;

public class CashJournalListDataRpt extends JournalBaseListDataRpt {
	
	private static final String CUSTOMSORTENTRY = "customsortentry";
	private static final String FIELDCOMBO = "fieldcombo";
	private static final String SORTCOMBO = "sortcombo";
	
    /**
     * Sets the journal entity, the account property name and type "1", which the base report uses.
     */
    public CashJournalListDataRpt() {
        this.journalEntity = "cas_cashjournal";
        this.acctPropertyName = "accountcash";
        this.type = "1";
    }
    
    /**
	 * @desc 获取排序字段
	 * @return 排序字段
	 */
    private String[] getOrderBys(List<Object> sortEntry) {

		// Each sort row becomes "field direction"; for example, fieldcombo bookdate with sortcombo
		// desc gives "bookdate desc". A null or empty list gives null.
		if (sortEntry != null && sortEntry.size() > 0) {
			String[] tOrderBys = new String[sortEntry.size()];
			for (int i = 0; i < sortEntry.size(); i++) {
				DynamicObject sort = (DynamicObject)sortEntry.get(i);
				tOrderBys[i] = sort.getString(FIELDCOMBO) + " " + sort.getString(SORTCOMBO);
			}
			return tOrderBys;
		}
		return null;
	}
    
    @Override
    protected List<Field> getRowMetaField() {
    	List<Field> list = super.getRowMetaField();
    	// The names createtime and cashacct must match getShowFields and the aliases added in
    	// getQueryFiled.
    	list.add(new Field("createtime",DataType.TimestampType));//创建时间
    	list.add(new Field("cashacct",DataType.LongType));//现金账户
    	return list;
    }

    @Override
    protected List<String> getShowFields() {
    	List<String> list = super.getShowFields();
    	list.add("createtime");
    	list.add("cashacct");
    	return list;
    }
    
    @Override
    protected JournalParam getJournalParam(ReportQueryParam queryParam, Object object) {
        final JournalParam journalParam = super.getJournalParam(queryParam, object);
        FilterInfo filterInfo = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItems) {
            // A null parameter from the base class skips every filter item and is returned
            // unchanged.
            if(journalParam == null){
                continue;
            }
            String propName = filterItemInfo.getPropName();
            if(propName.equals("filter_amt")){
                journalParam.setAmt(filterItemInfo.getBigDecimal());
            }else if(propName.equals("filter_type")){
                journalParam.setFilterType(filterItemInfo.getString());
            }else if(propName.equals("filter_amttype")){
                journalParam.setFilterAmtType(filterItemInfo.getString());
            }
        }
        // Sort orders are rebuilt on every call from the filter's other-entry map, which the
        // form's setOtherEntryFilter fills.
        this.orderBys = getOrderBys((List<Object>)filterInfo.getOtherEntryFilter().get(CUSTOMSORTENTRY));
        return journalParam;
    }

    @Override
    protected String getQueryFiled(final JournalParam param) {
        // accountcash is aliased as cashacct to match the row-meta field declared above.
        return super.getQueryFiled(param) + ",createtime, accountcash as cashacct";
    }
}
