/*
 * Answers whether an organization has finished cash or fund-settlement initialization and reads
 * period, currency and exchange-rate data from its cas_cashmgtinit record, which is also where it
 * moves the current period forward or back. Almost every lookup goes through getSystemStatusCtrol
 * or a batch query that filters cas_cashmgtinit by org. The isInitEnable and getNotInitMsg entry
 * points let ExtendConfigHelper.isInitOnlySet choose between two meanings of "initialized": the
 * isfinishinit flag, or merely a filled startperiod. The period-moving methods load a fresh
 * record, change currentperiod and save it, while the read methods use cached loads.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class SystemStatusCtrolHelper {
    private static final Log logger = LogFactory.getLog(SystemStatusCtrolHelper.class);

    /**
     * When the config switch is on, an org counts as initialized as soon as its start period is
     * set; otherwise the isfinishinit flag decides. The overloads below follow the same choice.
     */
    public static Map<Long, Boolean> isInitEnable(Set<Long> orgIds) {
        if (ExtendConfigHelper.isInitOnlySet()){
            return isFinishInitSetting(orgIds);
        }
        return isFinishInit(orgIds);
    }

    public static boolean isInitEnable(long orgId) {
        if (ExtendConfigHelper.isInitOnlySet()){
            return isFinishInitSetting(orgId);
        }
        return isFinishInit(orgId);
    }

    public static boolean isInitEnable(DynamicObject systemStatusCtrol) {
        if (ExtendConfigHelper.isInitOnlySet()){
            return isFinishInitSetting(systemStatusCtrol);
        }
        return isFinishInit(systemStatusCtrol);
    }

    /**
     * Both branches use the same resource key, so the returned text is identical whichever mode is
     * active.
     */
    public static String getNotInitMsg(String orgName) {
        if (ExtendConfigHelper.isInitOnlySet()){
            return notFinishInitSetMsg(orgName);
        }
        return notFinishInitMsg(orgName);
    }

    public static String getNotInitMsg(long orgId) {
        if (ExtendConfigHelper.isInitOnlySet()){
            return notFinishInitSetMsg(orgId);
        }
        return notFinishInitMsg(orgId);
    }

    public static String notFinishInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("组织：%s，请先完成出纳/资金结算初始化。", "SystemStatusCtrolHelper_1", "fi-cas-common", new Object[0]), orgName);
    }

    public static String notFinishInitSetMsg(String orgName) {
        return String.format(ResManager.loadKDString("组织：%s，请先完成出纳/资金结算初始化。", "SystemStatusCtrolHelper_1", "fi-cas-common", new Object[0]), orgName);
    }

    /**
     * 组织【出纳/资金结系统是否初始化，是否完成初始化】
     */
    public static String notFinishInitMsg(long orgId) {
        // The org name is read from the cached bos_org record and passed through
        // CasHelper.getLocalValue before it is placed into the message.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
        return String.format(ResManager.loadKDString("组织：%s，请先完成出纳/资金结算初始化。", "SystemStatusCtrolHelper_1", "fi-cas-common", new Object[0]), CasHelper.getLocalValue(org, "name"));
    }

    /**
     * 组织【出纳/资金结系统是否初始化，是否完成初始化设置】
     */
    public static String notFinishInitSetMsg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
        return String.format(ResManager.loadKDString("组织：%s，请先完成出纳/资金结算初始化。", "SystemStatusCtrolHelper_1", "fi-cas-common", new Object[0]), CasHelper.getLocalValue(org, "name"));
    }

    public static boolean isFinishInit(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        return isFinishInit(systemStatusCtrol);
    }

    public static Map<Long, Boolean> isFinishInit(Set<Long> orgIds) {
        // A null or empty set yields an empty map, and an org with no cas_cashmgtinit record is
        // absent from the result rather than mapped to false.
        if (orgIds != null && orgIds.size() > 0) {
            Map<String, DynamicObject> systemStatusCtrols = getSystemStatusCtrol(orgIds);
            if (systemStatusCtrols != null && systemStatusCtrols.size() > 0) {
                Map<Long, Boolean> returns = new HashMap<>(systemStatusCtrols.size());
                systemStatusCtrols.forEach((key, value) -> {
                    // Keys come back as strings from getSystemStatusCtrol(Set) and are parsed into
                    // Long here, so an input of {100L} produces {100L: true} when that record's
                    // isfinishinit is set.
                    Boolean b = returns.put(Long.valueOf(key), isFinishInit(value));
                });
                return returns;
            }
        }
        return new HashMap<>();
    }

    public static boolean isFinishInitSetting(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        return isFinishInitSetting(systemStatusCtrol);
    }

    /**
     * Works the same way as isFinishInit(Set), but each value reports whether startperiod is
     * filled.
     */
    public static Map<Long, Boolean> isFinishInitSetting(Set<Long> orgIds) {
        if (orgIds != null && orgIds.size() > 0) {
            Map<String, DynamicObject> systemStatusCtrols = getSystemStatusCtrol(orgIds);
            if (systemStatusCtrols != null && systemStatusCtrols.size() > 0) {
                Map<Long, Boolean> returns = new HashMap<>(systemStatusCtrols.size());
                systemStatusCtrols.forEach((key, value) -> {
                    Boolean b = returns.put(Long.valueOf(key), isFinishInitSetting(value));
                });
                return returns;
            }
        }
        return new HashMap<>();
    }

    public static boolean isFinishInit(DynamicObject systemStatusCtrol) {
        if (systemStatusCtrol == null) {
            return false;
        }
        return systemStatusCtrol.getBoolean("isfinishinit");
    }

    public static boolean isFinishInitSetting(DynamicObject systemStatusCtrol) {
        // Only the presence of startperiod counts here; the isfinishinit flag is ignored, so a
        // record with a start period but an unfinished initialization still returns true.
        if (systemStatusCtrol == null || systemStatusCtrol.getDynamicObject("startperiod") == null) {
            return false;
        }
        return true;
    }

    /**
     * 批量获取组织财务是否进行初始化
     *
     * @param orgIdList
     * @return
     */
    @Deprecated
    public static List<Object> getBatchSystemStatusControl(Set<Long> orgIdList) {
        return new ArrayList<>(getSystemStatusControlSet(orgIdList));
    }

    /**
     * 批量获取组织财务是否进行初始化
     *
     * @param orgIdList
     * @return
     */
    public static Set<Object> getSystemStatusControlSet(Set<Long> orgIdList) {
        // 批量获取，效率问题
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        // Only the org field is selected, so the result marks which orgs have an initialization
        // record at all, not whether isfinishinit is set. Orgs without a record are simply left
        // out of the returned set.
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", "org", new QFilter[]{filter});
        // 这里HashSet的默认大小是16， hashSet批量put时候，会有扩容的效率问题
        Set<Object> isInitOrgSet = new HashSet<>(result.size());
        for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
            DynamicObject casInit = entry.getValue();
            DynamicObject org = casInit.getDynamicObject("org");
            if (org != null) {
                isInitOrgSet.add(org.getPkValue());
            }
        }
        return isInitOrgSet;
    }

    /**
     * 提供limit参数，控制批量获取组织财务是否进行初始化
     *
     * @param orgIdList
     * @param limit
     * @return
     */
    public static Set<Object> getSystemStatusControlSet(Set<Long> orgIdList, int limit) {
        // 批量获取，效率问题
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        // At most limit rows are read, and the org ids come out as Long values inside the Set.
        // Duplicate rows for one org collapse into a single entry.
        return QueryServiceHelper.query("cas_cashmgtinit", "org", new QFilter[]{filter}, null, limit).stream().map(t -> t.getLong("org")).collect(Collectors.toSet());
    }

    /**
     * 获取组织的<b>当前期间</b>
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getCurrentPeriod(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        if (systemStatusCtrol == null) {
            return null;
        }
        DynamicObject currentperiod = systemStatusCtrol.getDynamicObject("currentperiod");
        // Outside init-only mode, or when startperiod is also empty, the method can still return
        // null, so callers must check for it.
        if (ExtendConfigHelper.isInitOnlySet() && currentperiod == null) {
            // 开启取当前期间配置启用，取启用期间
            currentperiod = systemStatusCtrol.getDynamicObject("startperiod");
        }
        return currentperiod;
    }

    /**
     * 批量获取组织的初始化信息，按组织分组
     *
     * @param orgIdS 组织
     * @return
     */
    public static Map<Long, DynamicObject> getCurrentPeriod(Set<Long> orgIdS) {
        QFilter filter = new QFilter("org", QCP.in, orgIdS);
        // Ids are queried first and then the full records are loaded through the entity's
        // metadata, so every field of each record is available in the returned objects.
        DynamicObjectCollection idS = QueryServiceHelper.query("cas_cashmgtinit", "id", new QFilter[]{filter});
        List<Object> pkList = (List) idS.stream().map((item) -> {
            return item.get("id");
        }).collect(Collectors.toList());
        DynamicObject[] systemStatusCtrArr = BusinessDataServiceHelper.load(pkList.toArray(), MetadataServiceHelper.getDataEntityType("cas_cashmgtinit"));
        // Keyed by org.id. If two records share an org, the merge function keeps the first one
        // loaded, so two records for org 100 produce a single map entry.
        return (Map) Arrays.stream(systemStatusCtrArr).collect(Collectors.toMap((item) -> {
            return item.getLong("org.id");
        }, Function.identity(), (k1, k2) -> {
            return k1;
        }));
    }

    /**
     * 期间类型
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getPeriodType(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        // Returns null when no record exists. This differs from the getters below, which throw in
        // that case.
        return systemStatusCtrol == null ? null : systemStatusCtrol.getDynamicObject("periodtype");
    }

    /**
     * 启用期间
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getStartPeriod(long orgId) {
        return getDyObjFromSysStatusCtrolByOrgId(orgId, "startperiod");
    }

    /**
     * 基本货币
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getStandardCurrency(long orgId) {
        return getDyObjFromSysStatusCtrolByOrgId(orgId, "standardcurrency");
    }

    /**
     * 汇率表
     *
     * @param orgId
     * @return
     * @deprecated
     */
    @SdkDeprecated
    public static DynamicObject getExrateTable(long orgId) {
        return getDyObjFromSysStatusCtrolByOrgId(orgId, "exratetable");
    }

    /**
     * A missing record or an empty field raises a KDBizException with the not-initialized message,
     * which is also logged, so getStartPeriod, getStandardCurrency and getExrateTable(long) never
     * return null.
     */
    private static DynamicObject getDyObjFromSysStatusCtrolByOrgId(long orgId, String objTag) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        if (systemStatusCtrol == null || systemStatusCtrol.getDynamicObject(objTag) == null) {
            String msg = notFinishInitSetMsg(orgId);
            logger.info(msg);
            throw new KDBizException(msg);
        }
        return systemStatusCtrol.getDynamicObject(objTag);
    }

    /**
     * 按组织批量获取初始化信息中指定字段的对象，字段为空的组织不返回
     *
     * @param orgIds
     * @param objTag
     * @return java.util.Map<java.lang.Long, kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<Long, DynamicObject> getDyObjFromSysStatusCtrolByOrgId(List<Long> orgIds, String objTag) {
        QFilter filter = new QFilter("org", QCP.in, orgIds);
        Map<Object, DynamicObject> cashInits = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", new QFilter[]{filter});
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : cashInits.entrySet()) {
            DynamicObject cashInit = entry.getValue();
            DynamicObject org = cashInit.getDynamicObject("org");
            // The org reference is read from each record to key the result. Records whose objTag
            // field is empty are skipped, so callers must treat a missing key as "no value".
            Long orgId = org.getLong("id");
            DynamicObject dynamicObject = cashInit.getDynamicObject(objTag);
            if (dynamicObject == null) {
                continue;
            }
            result.put(orgId, dynamicObject);
        }
        return result;
    }

    /**
     * 批量获取汇率表
     *
     * @param orgIds
     * @return
     */
    @SdkDeprecated
    public static Map<Long, DynamicObject> getExrateTable(Set<Long> orgIds) {
        if (CasHelper.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        // The is-not-null filter already excludes records without an exchange-rate table in the
        // query. The stream filter below checks the loaded objects again before building the map.
        QFilter[] qFilters = new QFilter[]{new QFilter("org", QCP.in, orgIds),
                new QFilter("exratetable", "is not null", null),};
        DynamicObject[] list = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,exratetable", qFilters);
        if (EmptyUtil.isNoEmpty(list) && Arrays.stream(list).anyMatch(d -> d.getDynamicObject("exratetable") != null)) {
            return Arrays.stream(list).filter(d -> d.getDynamicObject("exratetable") != null)
                    .collect(Collectors.toMap(d -> d.getDynamicObject("org").getLong("id"), d -> d.getDynamicObject("exratetable"), (k1, k2) -> k1));
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * 获取组织的初始化信息
     *
     * @param orgId
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        // Callers in this class treat a null result as an org with no initialization record.
        QFilter[] filters = new QFilter[]{new QFilter("org", QCP.equals, orgId)};
        return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
    }

    /**
     * 批量获取组织的初始化信息，按组织ID分组
     *
     * @param orgIds
     * @return
     */
    @SdkDeprecated
    public static Map<String, DynamicObject> getSystemStatusCtrol(Set<Long> orgIds) {
        QFilter[] filters = new QFilter[]{new QFilter("org", QCP.in, orgIds)};
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters).values();
        Map<String, DynamicObject> orgMap = new HashMap<>();
        for (DynamicObject data : values) {
            // The org id is kept as a String key. Only the first record seen for each org is kept,
            // so later duplicates are ignored.
            String orgId = data.getString("org.id");
            if (!orgMap.containsKey(orgId)) {
                orgMap.put(orgId, data);
            }
        }
        return orgMap;
    }

    /**
     * 获取初始化信息
     *
     * @param orgId 组织
     * @return
     */
    public static DynamicObject loadCashMgtInit(long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("org", QCP.equals, orgId)};
        // Only the id is queried, and the first row found is then loaded in full without the
        // cache. This gives the period-moving methods a record that can be changed and saved.
        DynamicObjectCollection cashMgitInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);
        if (cashMgitInitColl.size() == 0) {
            return null;
        } else {
            return BusinessDataServiceHelper.loadSingle(cashMgitInitColl.get(0).getLong("id"), "cas_cashmgtinit");
        }
    }

    /**
     * 获取初始化当前期间并切换到下一期间
     *
     * @param orgId 组织
     * @return
     */
    public static DynamicObject moveToNextPeriod(long orgId) {
        DynamicObject cashMgtInit = loadCashMgtInit(orgId);
        if (cashMgtInit == null) {
            return null;
        }
        // Before the first move currentperiod can still be empty, so the start period stands in.
        DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
        if (currentPeriod == null) {
            currentPeriod = cashMgtInit.getDynamicObject("startperiod");
        }
        // PeriodHelper works out the following regular period from the current one, and the result
        // replaces currentperiod on the record.
        DynamicObject nextPeriod = PeriodHelper.getNextPeriodNotAdjustPeriod(currentPeriod.getLong("id"));
        DynamicObjectHelper.setValue(cashMgtInit, "currentperiod", nextPeriod);
        // Saving persists the new current period. The next period is then returned, so the caller
        // gets the value now stored.
        SaveServiceHelper.save(new DynamicObject[]{cashMgtInit});
        return nextPeriod;
    }

    /**
     * 初始化当前期间切换到上一期间
     *
     * @param orgId
     * @return
     */
    public static DynamicObject moveToPrevPeriod(long orgId) {
        DynamicObject cashMgtInit = loadCashMgtInit(orgId);
        if (cashMgtInit == null) {
            return null;
        }
        // Unlike moveToNextPeriod, currentperiod must be set here, and the
        // previous regular period is stored without any null check.
        DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
        DynamicObject prevPeriod = PeriodHelper.getPrevPeriodNotAdjustPeriod(currentPeriod.getLong("id"));
        DynamicObjectHelper.setValue(cashMgtInit, "currentperiod", prevPeriod);
        SaveServiceHelper.save(new DynamicObject[]{cashMgtInit});
        return prevPeriod;
    }

    /**
     * 初始化当前期间切换到上一期间，当前期间为空时以传入期间为准
     *
     * @param orgId
     * @param period
     * @return
     */
    public static DynamicObject testMoveToPrevPeriod(long orgId,DynamicObject period) {
        DynamicObject cashMgtInit = loadCashMgtInit(orgId);
        if (cashMgtInit == null) {
            return null;
        }
        DynamicObject currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
        // An empty currentperiod is first filled with the caller's period. For example, if the
        // field is empty and period P is passed, the stored value becomes the period before P.
        if(currentPeriod==null){
            cashMgtInit.set("currentperiod",period);
            currentPeriod = cashMgtInit.getDynamicObject("currentperiod");
        }
        // This method uses PeriodHelper.getPrevPeriod, not the NotAdjustPeriod variant used by
        // moveToPrevPeriod, and the result is saved without a null check.
        DynamicObject prevPeriod = PeriodHelper.getPrevPeriod(currentPeriod.getLong("id"));
        DynamicObjectHelper.setValue(cashMgtInit, "currentperiod", prevPeriod);
        SaveServiceHelper.save(new DynamicObject[]{cashMgtInit});
        return prevPeriod;
    }

    /**
     * 获取已完成初始化的初始化信息，按组织分组
     *
     * @return
     */
    public static Map<Long, DynamicObject> loadFinishInits() {
        // The flag is compared with the string "1". The cached load covers every org with a
        // finished initialization, and only the first record per org is kept.
        QFilter[] filters = new QFilter[]{new QFilter("isfinishinit", QCP.equals, "1")};
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters).values();
        Map<Long, DynamicObject> orgMap = new HashMap<>();
        for (DynamicObject data : values) {
            Long orgId = data.getLong("org.id");
            if (!orgMap.containsKey(orgId)) {
                orgMap.put(orgId, data);
            }
        }
        return orgMap;
    }

    /**
     * 获取指定组织中已完成初始化的初始化信息，按组织分组
     *
     * @return
     */
    public static Map<Long, DynamicObject> loadFinishInits(Set<Long> orgIds) {
        // Like loadFinishInits(), but limited to the given orgs. Orgs that are not finished or
        // have no record are missing from the map.
        QFilter[] filters = new QFilter[]{
                new QFilter("isfinishinit", QCP.equals, "1"),
                new QFilter("org", QCP.in, orgIds)
        };
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters).values();
        Map<Long, DynamicObject> orgMap = new HashMap<>();
        for (DynamicObject data : values) {
            Long orgId = data.getLong("org.id");
            if (!orgMap.containsKey(orgId)) {
                orgMap.put(orgId, data);
            }
        }
        return orgMap;
    }

    /**
     * 按组织获取 cas_rec_edc 对象，按组织分组
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> loadRecEdcs(Set<Long> orgIds) {
        QFilter[] filters = new QFilter[]{
                new QFilter("org", QCP.in, orgIds)
        };
        // The same first-record-per-org grouping is applied to cas_rec_edc records instead of
        // initialization records.
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_rec_edc", filters).values();
        Map<Long, DynamicObject> orgMap = new HashMap<>();
        for (DynamicObject data : values) {
            Long orgId = data.getLong("org.id");
            if (!orgMap.containsKey(orgId)) {
                orgMap.put(orgId, data);
            }
        }
        return orgMap;
    }
}
