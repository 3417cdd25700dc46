/*
 * Builds a two-column dataset of currency id and exchange rate, giving for each distinct currency
 * in the input dataset its rate into the report currency. Rates come from one exchange-rate table.
 * A currency equal to the target gets 1. Otherwise a direct row's excval is used, and failing that
 * the reverse row's indirectexrate, taking the latest effective row in each case. If any currency
 * still has no rate and isQing is false, a business exception names the table, the first missing
 * currency and the target; with isQing true, missing currencies just get no row.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ExchangeRateService {

    private static final String FIELD_CURRENCYID = "fcurrencyid";

    public DataSet getExchgRateDs(DataSet ds, Long rptCurrencyID, Long exchageTableId, Date conversionDate, boolean isQing){
        // Groups a copy of ds by fcurrencyid, so each distinct currency id is collected once into
        // currencyIdList.
        DataSet currencySet = ds.copy().groupBy(new String[]{FIELD_CURRENCYID}).finish();
        List<Long> currencyIdList = new ArrayList<>(10);
        currencySet.iterator().forEachRemaining(v-> currencyIdList.add(v.getLong(FIELD_CURRENCYID)));
        
        
        Map<Long,BigDecimal> rateMap = new HashMap<>(currencyIdList.size());
        // With no exchange table, rateMap stays empty, so every currency counts as missing below.
        if (EmptyUtil.isNoEmpty(exchageTableId)){
        	rateMap.putAll(getExchageRateBatchByTable(exchageTableId, currencyIdList, rptCurrencyID,conversionDate));
        }
        
        // What remains are the currencies without a rate. For example, currencies [1,2,3] with
        // rates found for 1 and 3 leave [2], and the exception then names currency 2.
        currencyIdList.removeAll(rateMap.keySet());
        if (!isQing && currencyIdList.size()>0){
            DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(rptCurrencyID,
                    "bd_currency","name");
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyIdList.get(0),
                    "bd_currency","name");
            DynamicObject exchageTable = BusinessDataServiceHelper.loadSingleFromCache(exchageTableId,
                    "bd_exratetable","name");
            // Placeholder 1 is the table name, 2 the first missing source currency and 3 the
            // target currency; a record that cannot be loaded gives null in its slot.
            throw new KDBizException(String.format(getReportExChangeRate(), 
            		(EmptyUtil.isNoEmpty(exchageTable)?exchageTable.getString("name"):null),
            		EmptyUtil.isNoEmpty(currency)?currency.getString("name"):null,
	                (EmptyUtil.isNoEmpty(targetCurrency)?targetCurrency.getString("name"):null)));
        }


        List<Field> field = new ArrayList<>(10);
        field.add(new Field(FIELD_CURRENCYID, DataType.LongType));
        field.add(new Field("fexchgRate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));

        Algo algo = Algo.create("cas_getExchgRateDs");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        // Rows come only from rateMap, so in Qing mode a currency without a rate has no row here.
        for (Map.Entry<Long,BigDecimal> entry:rateMap.entrySet()){
        	Long key = entry.getKey();
        	BigDecimal value = entry.getValue();
            Object[] obj = {key,value};
            
            dsBuilder.append(obj);
        }
        return dsBuilder.build();
    }

    private static String getReportExChangeRate(){
        return ResManager.loadKDString("%1$s不存在%2$s兑%3$s汇率。","ExchangeRateService_0", "fi-cas-business");
    }

    /**
     * 按汇率表批量获取源币到目标币的汇率
     */
    private static Map<Long, BigDecimal> getExchageRateBatchByTable(Long exchangeTableID, List<Long> sourceCurrencyIDs, Long targetCurrencyID, Date date) {
        // Same-currency pairs are settled at once with rate 1; every other source gets a key pair,
        // left "source_target" for a direct row and right "target_source" for a reverse row, e.g.
        // source 5 and target 9 give "5_9" and "9_5".
        Map<Long,BigDecimal> rateMap = new HashMap<>(sourceCurrencyIDs.size());
    	List<Pair<String,String>> currencyGroups = new ArrayList<>(sourceCurrencyIDs.size());
    	for (Long sourceCurrencyID : sourceCurrencyIDs ){
			if (sourceCurrencyID.equals(targetCurrencyID)){
				rateMap.put(sourceCurrencyID, BigDecimal.ONE);
    		}else{
    			currencyGroups.add(Pair.of(sourceCurrencyID +"_"+targetCurrencyID,
						targetCurrencyID +"_"+sourceCurrencyID));
    		}
    	}    	
    	
		// The target is added to the id set so that rows in both directions pass the orgcur and
		// cur filters.
		List<Long> currencyIDs = new ArrayList<>(sourceCurrencyIDs.size() + 1);
		currencyIDs.addAll(sourceCurrencyIDs);
		if (!currencyIDs.contains(targetCurrencyID)) {
			currencyIDs.add(targetCurrencyID);
		}

		// Both ends must be in the id set, so rows between two source currencies can also come
		// back; they match no key pair and are ignored.
		QFilter filter = new QFilter("orgcur", QCP.in, currencyIDs);
		filter.and("cur", QCP.in, currencyIDs);
		filter.and("enable", QCP.equals, "1");

		// Only rates already effective on the date qualify; with a null date every enabled rate in
		// the table is a candidate.
		if (date != null) {
			filter.and("effectdate", QCP.less_equals, DateUtils.getDataFormat(date,false));
		}

		// The expiry bound applies only when the table has expiry dates enabled, and then keeps
		// rows whose expirydate is on or after the date.
		QFilter qFilterTable = new QFilter("exctable", QCP.equals, exchangeTableID);
		// 判断是否按照日期匹配
		if (date != null && kd. bos.servicehelper. basedata.ExchangeRateService.isEnableExchangeRateExpiryDate(exchangeTableID)) {
			// With no date, the expiry filter is skipped, as with the effective date filter above.
			qFilterTable.and("expirydate", QCP.large_equals, DateUtils.getDataFormat(date,true));
		}
		List<DynamicObject> list = queryExrateTree(new QFilter[] { filter, qFilterTable });
		
		// Groups rows by "orgcur_cur" while keeping the query's effectdate-descending order, so
		// element 0 of each group is the most recently effective rate.
		LinkedHashMap<String, ArrayList<DynamicObject>> collect = list.stream().collect(Collectors.groupingBy(e -> e.get("orgcur") + "_" + e.get("cur"), LinkedHashMap::new, Collectors.toCollection(ArrayList::new)));
		for (Pair<String, String> currencyGroup : currencyGroups ){
    		// The direct rate is preferred; the reverse row's indirectexrate is used only when no
    		// direct row exists.
    		if(collect.containsKey(currencyGroup.getLeft())){
    			ArrayList<DynamicObject> rates = collect.get(currencyGroup.getLeft());
    			DynamicObject rate = rates.get(0);
    			// orgcur is the source currency here, so the rate is keyed by source.
    			rateMap.put(rate.getLong("orgcur"), rate.getBigDecimal("excval"));
    		}else if (collect.containsKey(currencyGroup.getRight())){
    			ArrayList<DynamicObject> rates = collect.get(currencyGroup.getRight());
    			DynamicObject rate = rates.get(0);
    			// In a reverse row cur is the source currency, so keying by cur still keys by
    			// source.
    			rateMap.put(rate.getLong("cur"), rate.getBigDecimal("indirectexrate"));
    		}
    	}
    	    	
		return rateMap;
	}
    
    private static List<DynamicObject> queryExrateTree(QFilter[] qFilters){    	
    	ORM orm = ORM.create();
    	// Sorting by effectdate descending is what makes taking the first row per pair pick the
    	// latest rate.
    	return orm.query("bd_exrate_tree",
				"id,orgcur,cur,excval,indirectexrate,effectdate",
				qFilters,
				"effectdate desc");
    }

}
