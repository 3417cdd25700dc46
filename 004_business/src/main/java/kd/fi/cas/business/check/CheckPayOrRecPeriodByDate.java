/*
 * Decides for each bill whether its dates fall before the start of its organisation's current
 * accounting period, returning a map from bill id to TRUE (passes) or FALSE (date too early). It
 * first collects the distinct org ids, then loads two org-level system parameters and the current
 * period for each org in one batch before looping over the bills. The first parameter, when true
 * for an org, lets its bills pass unchecked; the second is a comma-separated list of operations
 * for which the date check applies. Agent, pay and exchange bills read different parameters from
 * all other entity types, and agent bills also check each entry's book date.
 */
package kd.fi.cas.business.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

// 按组织参数校验单据日期是否早于当前期间的开始日期
public class CheckPayOrRecPeriodByDate {

    public static final String CS1191 = "cs1191";
    public static final String CS11911 = "cs11911";
    private final static Log logger = LogFactory.getLog(CheckPayOrRecPeriodByDate.class);

    /**
     * Returns an empty map for null or empty input; otherwise every bill gets exactly one entry
     * keyed by its id, and bills sharing an id overwrite each other's result.
     */
    public static Map checkByBusiness(String entityType, String op, ExtendedDataEntity[] dataEntities) {

        if (dataEntities == null || dataEntities.length == 0) {
            return new HashMap<>();
        }
        Map<Long, Boolean> map = new HashMap<>(dataEntities.length);

        Set<Long> orgIdList = new HashSet<Long>(16);
        // key:orgId ; value:Boolean
        Map<String, Object> orgParamMapA = new HashMap<>(16);
        // Both parameter maps are keyed by the org id as a string, matching the String.valueOf
        // lookups in the loop.
        Map<String, Object> orgParamMapB = new HashMap<>(16);

        Map<Long,DynamicObject> casInitMap = new HashMap<>(16);

        // Agent, pay and exchange bills use parameters cs103 and cs1191; every other entity type
        // uses cs127 and cs11911.
        if("agent".equals(entityType)||"pay".equals(entityType)||"exchange".equals(entityType)){
            if("pay".equals(entityType)||"exchange".equals(entityType)){

                // Keeps only bills with an org and a non-empty org id, collecting the distinct ids
                // in parallel.
                orgIdList = Arrays.stream(dataEntities).parallel()
                        .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                        .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            }
            if("agent".equals(entityType)){
                orgIdList = Arrays.stream(dataEntities).parallel()
                        .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                        .map(c -> c.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            }
            // With no org ids the helpers are not called and both parameter maps stay empty, so
            // every bill passes at the final else.
            if(!orgIdList.isEmpty()){
                orgParamMapA = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList),"cs103");
                orgParamMapB = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList), "cs1191");
                casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIdList);
            }
        }else{
            orgIdList = Arrays.stream(dataEntities).parallel()
                    .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")) && EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                    .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

            if(!orgIdList.isEmpty()) {
                orgParamMapA = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList), "cs127");
                orgParamMapB = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList), "cs11911");
                casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIdList);
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // A bill without an org falls back to id 0; the org test further down then sends it to
            // the final else, where it passes.
            Long orgId ;
            if("agent".equals(entityType)){
                orgId = bill.getDynamicObject("org") != null ? bill.getDynamicObject("org").getLong("id") : 0L;
            }else{
                orgId = bill.getDynamicObject("org") != null ? bill.getDynamicObject("org").getLong("id") : 0L;
            }

            Date bizDate = bill.getDate("bizDate");
             Date bookDate = bill.getDate("bookdate");

            DynamicObject casInit = casInitMap.get(orgId);
            DynamicObject currentperiod = EmptyUtil.isEmpty(casInit) ? null
                    : EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) ? null :casInit.getDynamicObject("currentperiod");
            // 当前期间为空且仅做了初始化设置时，取启用期间
            if (currentperiod == null && !EmptyUtil.isEmpty(casInit)  && ExtendConfigHelper.isInitOnlySet()) {
                currentperiod = casInit.getDynamicObject("startperiod");
            }
            // beginDate stays null when the org has no period record; every date comparison below
            // then fails to trigger, so the bill passes.
            Date beginDate = null;
            if(null != currentperiod){
                beginDate = currentperiod.getDate("beginDate");
            }

            // The check runs only when the bill has an org and both parameter maps hold at least
            // one entry across all orgs.
            if (!EmptyUtil.isEmpty(bill.getDynamicObject("org")) && !orgParamMapA.isEmpty() && !orgParamMapB.isEmpty()) {
                Boolean isCheck  = (Boolean)orgParamMapA.get(String.valueOf(bill.getDynamicObject("org").getLong("id")));
                // When the first parameter is true for this org, the bill passes without any date
                // check; a missing value counts as false.
                if (isCheck != null && isCheck) {
                    map.put(bill.getLong("id"), Boolean.TRUE);
                } else {
                    String checkOp = (String) orgParamMapB.get(String.valueOf(bill.getDynamicObject("org").getLong("id")));
                    // An empty operation list also lets the bill pass.
                    if (StringUtils.isEmpty(checkOp)) {
                        map.put(bill.getLong("id"), Boolean.TRUE);
                    } else {
                        // Splits the list on commas and drops empty pieces, so a value such as
                        // "save,,submit" gives {save, submit}, which is then matched exactly
                        // against op.
                        Set<String> checkOpS = Arrays.stream(String.valueOf(checkOp).split(",")).filter(CasHelper::isNotEmpty).collect(Collectors.toSet());
                        if (checkOpS.contains(op)) {
                            // bizDate is tested before bookDate and Date.before is strict, so a
                            // bill dated exactly on beginDate passes; a bizDate one day before
                            // beginDate gives FALSE and logs bizDate.
                            if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(beginDate) && bizDate.before(beginDate)) {
                                map.put(bill.getLong("id"), Boolean.FALSE);
                                logger.info("billid :{},bizDate:{},beginDate:{}",dataEntity.getDataEntity().getLong("id"),bizDate,beginDate);
                            } else if (EmptyUtil.isNoEmpty(bookDate) && EmptyUtil.isNoEmpty(beginDate) && bookDate.before(beginDate)) {
                                map.put(bill.getLong("id"), Boolean.FALSE);
                                logger.info("billid :{},bookDate:{},beginDate:{}",dataEntity.getDataEntity().getLong("id"),bookDate,beginDate);
                            } else {
                                if("agent".equals(entityType)){//entry表 单独校验
                                    // Only agent bills reach this entry loop; the first entry
                                    // whose e_bookdate is before beginDate marks the bill FALSE
                                    // and stops the scan.
                                    boolean beforeDate = false;
                                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                                    if(entries != null && !entries.isEmpty()){
                                        for(DynamicObject entry: entries){
                                            Date eBookDate = entry.getDate("e_bookdate");
                                            if(EmptyUtil.isNoEmpty(eBookDate) && EmptyUtil.isNoEmpty(beginDate) && eBookDate.before(beginDate)){
                                                map.put(bill.getLong("id"), Boolean.FALSE);
                                                beforeDate = true;
                                                logger.info("billid :{},e_bookDate:{},beginDate:{}",dataEntity.getDataEntity().getLong("id"),eBookDate,beginDate);
                                                break;
                                            }
                                        }
                                    }
                                    if(beforeDate){
                                        // Skips the TRUE put below, which would otherwise
                                        // overwrite the FALSE just recorded for this bill.
                                        continue;
                                    }
                                }
                                map.put(bill.getLong("id"), Boolean.TRUE);
                            }
                        }else{
                            // When op is not in the list, the bill passes unchecked.
                            map.put(bill.getLong("id"), Boolean.TRUE);
                        }
                    }
                }
            } else {
                map.put(bill.getLong("id"), Boolean.TRUE);
            }
        }
        return map;
    }
}
