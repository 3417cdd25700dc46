/*
 * Looks up accounting periods (bd_period records) by organization, date, date range, id or year
 * and number, and steps between or compares them. Most org-based lookups first resolve the org's
 * period type from its cas_cashmgtinit record, either directly or through SystemStatusCtrolHelper,
 * then filter bd_period by that type plus date or number bounds. Batch methods run one query for
 * the org-to-type pairs and one for the periods, then join them in memory through a map keyed by
 * period type id. The neighbour and comparison methods treat a period as a periodyear/periodnumber
 * pair with numbers running from 1 to 12. The class holds no state besides constant field lists,
 * and every method is static.
 */
package kd.fi.cas.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PeriodHelper {
	/**
	 * Field list for the full loads. The neighbour methods read periodyear, periodnumber and
	 * periodtype from records loaded with it, so dropping any of those fields breaks them.
	 */
	private static final String SELETOR = "id,number,name,periodyear,periodnumber,isadjustperiod,periodtype,begindate,enddate";
	/**
	 * Reduced field lists for getPeriodsByIds. The book variant adds isadjustperiod, while the
	 * cancel variant reads only begindate.
	 */
	private static final String SELETORFORBATCHFORBOOK = "id,isadjustperiod,begindate";
	private static final String SELETORFORBATCHFORCANCEL = "id,begindate";
	/**
	 * 根据组织ID获取会计期间类型
	 * 
	 * @param orgId
	 * @return
	 */
	public static long getPeriodTypeId(long orgId) {
		DynamicObject periodType = SystemStatusCtrolHelper.getPeriodType(orgId);
		// Yields 0 when the org has no status-control record, so callers such as
		// getPeriodByDate(long, Date) then filter on periodtype = 0.
		return periodType == null ? 0 : periodType.getLong("id");
	}
	
	/**
	 * 根据组织ID集合批量获取会计期间类型(返回值key:组织,value:会计期间类型ID)
	 */
	public static Map<Long, Long> getBatchPeriodTypeId(List<Long> orgIdList) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "in", orgIdList) };
		// Reads the cached cas_cashmgtinit rows for all the orgs in one query, fetching only
		// org.id and periodtype.id.
		Map<Object,DynamicObject> cashInit= BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", "org.id,periodtype.id",filters);
		Map<Long, Long> periodTypeMap = Maps.newHashMapWithExpectedSize(10);
		for (Map.Entry<Object,DynamicObject> entry : cashInit.entrySet()) {
			// Orgs without an init row are absent from the map. If two rows share an org, the one
			// iterated later overwrites the earlier.
			periodTypeMap.put(entry.getValue().getLong("org.id"), entry.getValue().getLong("periodtype.id"));
		}
		return periodTypeMap;
	}

	/**
	 * 获取系统启用状态控制
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getSystemStatusCtrol(long orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId) };
		// Loads the whole cached cas_cashmgtinit record for one org, with no field list.
		return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
	}
	
	/**
	 * 批量获取会计期间
	 * @param ids
	 * @return key为期间ID的期间集合
	 */
	public static Map<Object, DynamicObject>  getPeriodsByIds(Set<Long> ids, Boolean isBook){
		QFilter qFilter = new QFilter("id", "in", ids);
		// isBook must be non-null, because the Boolean is unboxed in this test.
		if (isBook) {
			return BusinessDataServiceHelper.loadFromCache("bd_period",SELETORFORBATCHFORBOOK, new QFilter[] {qFilter});
		} else {
			return BusinessDataServiceHelper.loadFromCache("bd_period",SELETORFORBATCHFORCANCEL, new QFilter[] {qFilter});
		}
	}

	/**
	 * 获取等级下的所有期间列表
	 * @param periodTypeId
	 * @return
	 */
	public static DynamicObjectCollection getPeriodList(long periodTypeId) {
		// Excludes adjustment periods, with isadjustperiod compared against the string "0".
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", periodTypeId),
				new QFilter("isadjustperiod", "=", "0") };
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bd_period");
		// Entries are copied in the map's iteration order and no sort is applied, unlike
		// getPeriodListOrder, which orders by enddate descending.
		Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(entityType, filters);
		DynamicObjectCollection periodColl = new DynamicObjectCollection(entityType, null);
		for (DynamicObject period : periodMap.values()) {
			periodColl.add(period);
		}
		return periodColl;
	}

	/**
	 * 获取等级下的所有期间列表
	 * @param periodTypeId
	 * @return
	 */
	public static DynamicObject[] getPeriodListOrder(long periodTypeId) {
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", periodTypeId),
				new QFilter("isadjustperiod", "=", "0") };
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bd_period");
		// Uncached load that returns the latest-ending period first.
		return BusinessDataServiceHelper.load(entityType.getName(), SELETOR, filters, "enddate desc");
	}

	/**
	 * 根据日期获取会计期间
	 * @param orgId 组织ID
	 * @param date
	 * @return {@link DynamicObject}
	 */
	@SdkDeprecated
	public static DynamicObject getPeriodByDate(long orgId, Date date) {
		long periodTypeId = getPeriodTypeId(orgId);
		// Matches a period whose inclusive begin/end range contains date. Adjustment periods are
		// not filtered out, so one covering the same dates is also eligible.
		QFilter[] filters = new QFilter[] { new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date), new QFilter("periodtype", "=", periodTypeId) };
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}
	
	/**
	 * 根据日期获取会计期间
	 *
	 * @param cashInit
	 * @param date
	 * @return {@link DynamicObject}
	 */
	public static DynamicObject getPeriodByDate(DynamicObject cashInit, Date date) {
		// Stays 0 when cashInit or its periodtype is null, so the query filters on periodtype = 0.
		long periodTypeId = 0;
		if (cashInit != null) {
			DynamicObject periodType = cashInit.getDynamicObject("periodtype");
			if (periodType != null) {
				periodTypeId = periodType.getLong("id");
			}
		}
		QFilter[] filters = new QFilter[] { new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date), new QFilter("periodtype", "=", periodTypeId) };
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
	}

	/**
	 * 根据日期批量获取会计期间
	 * @param orgIdList 组织ID集合
	 * @param date
	 * @return key为组织ID,value为会计期间ID的map集合
	 */
	public static Map<Long,Long> geBatchPeriodByDate(List<Long> orgIdList,Date date) {
		//获取组织ID对应会计期间类型ID(组装key值为组织ID,value为会计期间类型ID的map集合)
		Map<Long,Long> periodTypeMap = getBatchPeriodTypeId(orgIdList);
		//获取会计期间
		QFilter[] filters = new QFilter[] {new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date), new QFilter("periodtype", "in",
				periodTypeMap.values().stream().distinct().collect(Collectors.toList()))};
		// An empty periodTypeMap gives an empty "in" list, so no period matches and every org
		// later maps to null.
		Map<Object, DynamicObject> period = BusinessDataServiceHelper.loadFromCache("bd_period", "periodtype.id,id", filters);
		//object组装为key会计期间类型ID,value会计期间ID的map集合
		Map<Long,Long> periodMap = Maps.newHashMapWithExpectedSize(10);
		// Builds a type-to-period map. If several periods of one type contain the date, the one
		// iterated last wins.
		for (Map.Entry<Object,DynamicObject> entry : period.entrySet()) {
			periodMap.put(entry.getValue().getLong("periodtype.id"),
					entry.getValue().getLong("id"));
		}
		//遍历periodTypeMap(组织ID,会计期间类型ID)组装periodDateMap(组织ID,会计期间ID)
		Map<Long,Long> periodDateMap = Maps.newHashMapWithExpectedSize(10);
		for (long orgId : orgIdList) {
			// An org without a cas_cashmgtinit row has a null type id, so it gets a null period.
			Long periodTypeId = periodTypeMap.get(orgId);
			// Orgs that share a period type all receive the same period id.
			Long periodId = periodMap.get(periodTypeId);
			periodDateMap.put(orgId,periodId);
		}
		return periodDateMap;
	}

	/**
	 * 根据日期批量获取会计期间
	 * @param orgIdList 组织ID集合
	 * @param date
	 * @return key为组织ID,value为会计期间的map集合
	 */
	public static Map<Long, DynamicObject> getPeriodByOrgsDate(List<Long> orgIdList, Date date) {

		QFilter orgFilter = new QFilter("org", "in", orgIdList);
		// Uses the uncached query service, unlike geBatchPeriodByDate, which reads from the cache.
		DynamicObjectCollection periodtypes = QueryServiceHelper.query("cas_cashmgtinit", "org.id,periodtype.id",
				new QFilter[]{orgFilter});
		Map<Long, Long> orgTypeMap = periodtypes.stream()
				.collect(Collectors.toMap(p -> p.getLong("org.id"), p -> p.getLong("periodtype.id"), (o1, o2) -> o1));

		QFilter[] filters = new QFilter[]{
				new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", date),
				new QFilter("isadjustperiod", "=", "0"),
				new QFilter("periodtype", "in", orgTypeMap.values().stream().collect(Collectors.toSet()))
		};
		DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period",
				"id,number,name,periodtype,periodyear,periodquarter,periodnumber,begindate,enddate,isadjustperiod", filters);
		Map<Long, DynamicObject> periodMap = Arrays.stream(periods)
				.collect(Collectors.toMap(p -> p.getDynamicObject("periodtype").getLong("id"), Function.identity(), (o1, o2) -> o1));

		Map<Long, DynamicObject> orgPeriodMap = new HashMap<>(orgIdList.size());
		for (Long orgId : orgIdList) {
			Long ptId = orgTypeMap.get(orgId);
			DynamicObject period = periodMap.get(ptId);

			// Every org id in the input becomes a key. Orgs without a type, or whose type has no
			// period on the date, map to null.
			orgPeriodMap.put(orgId, period);
		}
		return orgPeriodMap;
	}

	/**
	 * 根据日期范围批量获取会计期间
	 * @param orgIdList 组织ID集合
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 * @return key为组织ID,value为会计期间列表的map集合
	 */
	public static Map<Long, List<DynamicObject>> getPeriodByOrgDate(List<Long> orgIdList, Date startDate, Date endDate) {

		QFilter orgFilter = new QFilter("org", "in", orgIdList);
		DynamicObjectCollection periodtypes = QueryServiceHelper.query("cas_cashmgtinit", "org.id,periodtype.id",
				new QFilter[]{orgFilter});
		Map<Long, Long> orgTypeMap = periodtypes.stream()
				.collect(Collectors.toMap(p -> p.getLong("org.id"), p -> p.getLong("periodtype.id"), (o1, o2) -> o1));

		QFilter[] filters = new QFilter[]{
				new QFilter("begindate", "<=", DateUtils.getDataFormat(endDate, false)),
				new QFilter("enddate", ">=", DateUtils.getDataFormat(startDate, true)),
				new QFilter("isadjustperiod", "=", "0"),
				new QFilter("periodtype", "in", orgTypeMap.values().stream().collect(Collectors.toSet()))
		};
		DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period",
				"id,number,name,periodtype,periodyear,periodquarter,periodnumber,begindate,enddate,isadjustperiod", filters);
		Map<Long, List<DynamicObject>> periodMap = new HashMap<>(periods.length);

		// Groups the periods by type id. Within each list the order is the load order, since no
		// sort is requested.
		for (DynamicObject period : periods) {
			Long periodTypeId = period.getDynamicObject("periodtype").getLong("id");
			List<DynamicObject> periodList = periodMap.get(periodTypeId);
			if (periodList == null) {
				periodList = new ArrayList<>(10);
				periodMap.put(periodTypeId, periodList);
			}
			periodList.add(period);
		}

		Map<Long, List<DynamicObject>> orgPeriodMap = new HashMap<>(orgIdList.size());
		for (Long orgId : orgIdList) {
			// Gives every org a list, even when it ends up empty, so callers get an empty list
			// rather than null.
			List<DynamicObject> dynamicObjects = orgPeriodMap.get(orgId);
			if (dynamicObjects == null) {
				dynamicObjects = new ArrayList<>(10);
				orgPeriodMap.put(orgId, dynamicObjects);
			}
			Long ptId = orgTypeMap.get(orgId);
			List<DynamicObject> periodList = periodMap.get(ptId);
			if (periodList == null) {
				// An org without a type or without matching periods keeps its empty list.
				continue;
			}
			// Orgs that share a type each get their own list, but the lists hold the same period
			// objects.
			dynamicObjects.addAll(periodList);
		}
		return orgPeriodMap;
	}


	/**
	 * 根据ID获取期间
	 * @param id
	 * @return
	 */
	public static DynamicObject getPeriodById(long id) {
		// Cached load by primary key, restricted to the SELETOR fields.
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_period", SELETOR);
	}

	public static DynamicObject[] getPeriodByIds(Set<Long> ids) {
		// Uncached load with no ordering, so the array order is not tied to the order of ids.
		return BusinessDataServiceHelper.load("bd_period", SELETOR, new QFilter[] {new QFilter("id", "in", ids)});
	}
	
	/**
	 * 根据期间类型、年、月获取期间
	 * @param periodtypeId
	 * @param periodyear
	 * @param periodnumber
	 * @return
	 */
	public static DynamicObject getPeriodByYearAndNumber(long periodtypeId, int periodyear, int periodnumber) {
				
		// There is no isadjustperiod filter, so an adjustment period with the same year and number
		// is also eligible.
		QFilter[] filters = new QFilter[] { new QFilter("periodyear", "=", periodyear),
				new QFilter("periodnumber", "=", periodnumber),
				new QFilter("periodtype", "=", periodtypeId) 
				};
		return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
		
	}
	
	/**
	 * 据期间类型、年、月获取期间,无调整期间
	 * @param periodtypeId
	 * @param periodyear
	 * @param periodnumber
	 * @return
	 */
	public static DynamicObject getPeriodByYearAndNumberNotAdjustPuriod(long periodtypeId, int periodyear, int periodnumber) {
		
		// Same lookup as getPeriodByYearAndNumber, with adjustment periods filtered out.
		QFilter[] filters = new QFilter[] { new QFilter("periodyear", "=", periodyear),
				new QFilter("periodnumber", "=", periodnumber),
				new QFilter("periodtype", "=", periodtypeId),
				new QFilter("isadjustperiod", "=", "0") 
				};
 
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
        
	}
	
	/**
	 * 根据期间id,获取下一个期间
	 * @param id
	 * @return
	 */
	public static DynamicObject getNextPeriod(long id) {
		// getPeriodById loads with SELETOR, which supplies the periodyear, periodnumber and
		// periodtype read below.
		DynamicObject period = getPeriodById(id);
		if(period == null) {
			return null;
		}
		int periodYear = period.getInt("periodyear");
		int periodNumber = period.getInt("periodnumber");
		// Assumes twelve periods a year. Number 12 of year Y becomes number 1 of year Y+1, and
		// number 5 becomes 6 in the same year.
		if(periodNumber < 12) {
			periodNumber++;		
		} else {
			periodYear++;
			periodNumber = 1;
		}		
		// Searches within the same period type and returns whatever getPeriodByYearAndNumber
		// finds, which may be an adjustment period or null.
		return getPeriodByYearAndNumber(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber);		
	}
	
	/**
	 * 根据期间id,获取下一个期间,非调整期间
	 * @param id
	 * @return
	 */
	public static DynamicObject getNextPeriodNotAdjustPeriod(long id) {
		DynamicObject period = getPeriodById(id);
		if(period == null) {
			return null;
		}
		int periodYear = period.getInt("periodyear");
		int periodNumber = period.getInt("periodnumber");
		// Uses the same wrap rule as getNextPeriod, but the lookup below skips adjustment periods.
		if(periodNumber < 12) {
			periodNumber++;		
		} else {
			periodYear++;
			periodNumber = 1;
		}		
		return getPeriodByYearAndNumberNotAdjustPuriod(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber);		
	}

	
	/**
	 * 根据期间id,获取上一个期间
	 * @param id
	 * @return
	 */
	public static DynamicObject getPrevPeriod(long id) {
		DynamicObject period = getPeriodById(id);
		if(period == null) {
			return null;
		}
		int periodYear = period.getInt("periodyear");
		int periodNumber = period.getInt("periodnumber");
		// Number 1 of year Y becomes number 12 of year Y-1, and number 7 becomes 6 in the same
		// year.
		if(periodNumber > 1) {
			periodNumber--;		
		} else {
			periodYear--;
			periodNumber = 12;		
		}		
		return getPeriodByYearAndNumber(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber);		
	}
	
	/**
	 * 根据期间id,获取上一个期间,非调整期间
	 * @param id
	 * @return
	 */
	public static DynamicObject getPrevPeriodNotAdjustPeriod(long id) {
		DynamicObject period = getPeriodById(id);
		if(period == null) {
			return null;
		}
		int periodYear = period.getInt("periodyear");
		int periodNumber = period.getInt("periodnumber");
		// Uses the same step-back rule as getPrevPeriod, but the lookup below excludes adjustment
		// periods.
		if(periodNumber > 1) {
			periodNumber--;		
		} else {
			periodYear--;
			periodNumber = 12;		
		}		
		return getPeriodByYearAndNumberNotAdjustPuriod(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber);		
	}
	
	/**
	 * period1是否在period2之前
	 * @param period1
	 * @param period2
	 * @return
	 */
	public static boolean before(DynamicObject period1, DynamicObject period2) {
		
		// A null on either side yields false, so before, after and equal can all return false for
		// the same pair.
		if(period1 == null || period2 == null) {
			return false;
		}
		
		// Orders by year first, then by number. Type and dates are ignored, so Y/12 comes before
		// (Y+1)/1 even if the two periods belong to different types.
		return period1.getInt("periodyear") < period2.getInt("periodyear") ||
				(period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") < period2.getInt("periodnumber"));
		
	}
	
	
	/**
	 * period1是否在period2之后
	 * @param period1
	 * @param period2
	 * @return
	 */
	public static boolean after(DynamicObject period1, DynamicObject period2) {
		
		if(period1 == null || period2 == null) {
			return false;
		}
		
		return period1.getInt("periodyear") > period2.getInt("periodyear") ||
				(period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") > period2.getInt("periodnumber"));
		
	}
	
	public static boolean equal(DynamicObject period1, DynamicObject period2) {
		
		if(period1 == null || period2 == null) {
			return false;
		}
		
		// Compares year and number only, so two periods with different ids or types but the same
		// pair count as equal.
		return period1.getInt("periodyear") == period2.getInt("periodyear") &&
				period1.getInt("periodnumber") == period2.getInt("periodnumber");
		
	}
	
	/**
	 * 获取组织下的最后期间
	 * @param orgid
	 * @return
	 */
	public static DynamicObject getLastPeriod(long orgid) {
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", getPeriodTypeId(orgid)) };
		// Fetches a single row ordered by begindate descending. That is the latest-starting period
		// of the type, and adjustment periods are not excluded.
		DynamicObject[] periodArr = BusinessDataServiceHelper.load("bd_period", SELETOR, filters,"begindate desc",1);
		// Returns null when the type has no periods.
		return (null != periodArr && periodArr.length > 0) ? periodArr[0] : null;
	}

	/**
	 * 获取组织下的最后期间
	 *
	 * @param cashInit
	 * @return
	 */
	public static DynamicObject getLastPeriod(DynamicObject cashInit) {
		// Stays 0 when cashInit or its periodtype is null.
		long periodId = 0;
		if (cashInit != null) {
			DynamicObject periodType = cashInit.getDynamicObject("periodtype");
			if (periodType != null) {
				periodId =periodType.getLong("id");
			}
		}
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", periodId) };
		DynamicObject[] periodArr = BusinessDataServiceHelper.load("bd_period", SELETOR, filters,"begindate desc",1);
		return (null != periodArr && periodArr.length > 0) ? periodArr[0] : null;
	}
	
	/**
	 * 获取组织所有期间,不含调整期间
	 * 
	 * @return
	 */
	public static List<DynamicObject> getOriginPeriods(long orgId) {
		List<DynamicObject> nearstPeriods = new ArrayList<DynamicObject>(10);
		// Both periods come from SystemStatusCtrolHelper. If either is missing, the method returns
		// the empty list.
		DynamicObject startPeriod = SystemStatusCtrolHelper.getStartPeriod(orgId);
		DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
		if(null == startPeriod || null == currentPeriod) {
			return nearstPeriods;
		}

		// The current period goes first. After it come the non-adjustment periods from the start
		// period (inclusive) to the current one (exclusive), newest first. For a start in period 1
		// and current period 4, the result is 4, 3, 2, 1.
		nearstPeriods.add(currentPeriod);

		// Resolves the period type again through getPeriodTypeId, so an org without a status
		// record filters on type 0.
		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", getPeriodTypeId(orgId)),
				new QFilter("begindate", "<", currentPeriod.getDate("begindate")),
				new QFilter("begindate", ">=", startPeriod.getDate("begindate")),
				new QFilter("isadjustperiod", "=", "0") };
			String order = "begindate desc";
			DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", SELETOR, filters, order);
		for (DynamicObject period : periods) {
			nearstPeriods.add(period);
		}
		return nearstPeriods;
	}

	/**
	 * 根据组织获取系统启用基本信息
	 * @param orgId
	 * @return
	 */
	@SdkDeprecated
	public static DynamicObject getCasInitInfo(long orgId) {
		// Delegates to SystemStatusCtrolHelper.getSystemStatusCtrol.
		return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
	}


	/**
	 * 获取结束期间
	 *
	 * @param orgId       组织id
	 * @param cPeriod     当前期间
	 * @param endDate     待查询日期
	 * @return 期间
	 */
	public static DynamicObject getBeginPeriod(Long orgId,DynamicObject cPeriod,Date endDate) {
		// Returns null without a query when there is no current period.
		if (cPeriod == null) {
			return null;
		}
		Date cPeriodEndDate = cPeriod.getDate("enddate");
		// endDate must be non-null. A date past the current period's end returns the current
		// period itself. Any other date is resolved through getPeriodByDate(long, Date), which
		// needs orgId non-null because it is unboxed.
		if (endDate.after(cPeriodEndDate)) {
			return cPeriod;
		}
		return getPeriodByDate(orgId, endDate);
	}

	/**
	 * 根据期间与日期获取结束期间
	 *
	 * @param orgId       组织id
	 * @param periodDate  已选期间
	 * @param endDate     待查询日期
	 * @return 期间
	 */
	public static DynamicObject getBeginPeriodByDate(Long orgId,Date periodDate,Date endDate) {
		// Resolves the period containing the earlier of periodDate and endDate, or the one
		// containing endDate when periodDate is null. Equal dates take the endDate branch and give
		// the same result.
		if(periodDate==null){
			return	getPeriodByDate(orgId, endDate);
		}
		if (endDate.after(periodDate) ) {
			return getPeriodByDate(orgId, periodDate);
		}
		return	getPeriodByDate(orgId, endDate);
	}

	/**
	 * 根据组织获取初始化基本信息
	 *
	 * @param orgId       组织
	 * @return 资金初始化信息
	 */
	public static DynamicObject getCashMgtInit(Object orgId) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		// Two steps: a query for the id only, then a full load by that id. If several rows match,
		// the first one returned is used.
		DynamicObjectCollection cashMgitInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id",
				new QFilter[]{qFilter});
		// Returns null when the org has no cash management init row.
		if (EmptyUtil.isEmpty(cashMgitInitColl) || cashMgitInitColl.size() == 0) {
			return null;
		}
		DynamicObject cashMgtInit = BusinessDataServiceHelper.loadSingle(cashMgitInitColl.get(0).getLong("id"),
				"cas_cashmgtinit");
		return cashMgtInit;
	}
	/**
	 * 批量组织获取系统启用期间
	 *
	 * @param orgIds       组织
	 * @return 系统启用期间
	 */
	public static Map<Long, DynamicObject> getStartPeriods(Set<Long> orgIds) {
		// The returned map is keyed by org id as a String, which is parsed back to Long below. A
		// non-numeric key would throw NumberFormatException.
		Map<String, DynamicObject> systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
		Map<Long, DynamicObject> startPeriods = new HashMap<>();
		systemStatusCtrol.entrySet().stream().forEach((entry) -> {
			DynamicObject startPeriod = entry.getValue().getDynamicObject("startperiod");
			// Orgs without a start period are left out of the result rather than mapped to null,
			// unlike getPeriodByOrgsDate.
			if (startPeriod != null) {
				startPeriods.put(Long.parseLong(entry.getKey()), startPeriod);
			}
		});
		return startPeriods;
	}
}
