/*
 * Loads manual write-off rule configurations and filters them for callers by tab, bill type or
 * direction. It also keeps page-cache state for manual write-off screens and dispatches write-off
 * business services through a static registry. Every config query goes through loadConfigFromDb,
 * which joins three tables that must be enabled, merges per-org rows into one config per rule, and
 * returns org-bound and newer rules first. The cache helpers store amount rows as a JSON list and
 * page ids and bill types as comma-joined strings. invokeBizService resolves a registry key to a
 * cloud, app, service and method before dispatching.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.model.WriteOffBillAmountConfig;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工登记的单据公共方法
 *
 */
public class ManualWriteOffHelper {

    private static final Log logger = LogFactory.getLog(ManualWriteOffHelper.class);
    /** 开票页面缓存金额map */
    private static final String PAGE_CACHE_AMOUNT = "c_amount";
    /** 主子页面缓存销票表单 */
    private static final String CACHE_BILL_PAGE = "c_billPage";
    /** 主子页面缓存单据类型 */
    private static final String CACHE_BILL_TYPE = "c_billType";

    /**
     * Maps a service key to a four-element array of cloud, app, service and method name. It is
     * filled by the static block below, and a later setBizServiceMethod call with an existing key
     * replaces that entry.
     */
    private static final Map<String, String[]> WRITE_OFF_SERVICE_METHOD = new HashMap<>(16);

    static {
        setBizServiceMethod("WRITE_OFF", "tmc", "bei", "WriteOffService", "doWriteOff");
        setBizServiceMethod("AUTO_WRITE_OFF", "tmc", "bei", "AutoWriteOffHelper", "autoWriteOff");
        setBizServiceMethod("CLAIM_VERIFY", "tmc", "bei", "WriteOffService", "claimVerify");
        setBizServiceMethod("CLAIM_CAMP_ON", "tmc", "bei", "WriteOffService", "claimTransCampOn");
        setBizServiceMethod("CLAIM_CANCEL_VERIFY", "tmc", "bei", "WriteOffService", "claimCancelVerify");
        setBizServiceMethod("CLAIM_CANCEL", "tmc", "bei", "TransDetailCancelClaimService", "");
    }

    /**
     * 通过页签标识查询需要销票的单据配置
     *
     * @return 配置表数据
     */
    public static List<WriteOffBillAmountConfig> getConfigByTabKey(Long orgId, String tabKey, QFilter... filters) {
        // All configs are loaded first and then narrowed in memory; tabKey is the receiver of
        // equals, so a null tabKey throws NullPointerException as soon as any config is loaded.
        return loadConfigFromDb(orgId, filters).stream().filter(t -> tabKey.equals(t.getTabKey())).collect(Collectors.toList());
    }

    /**
     * 返回单据类型单据配置
     *
     * @param orgId 开票组织
     * @param billType 单据类型
     * @param filters 过滤条件
     * @return 配置表数据
     */
    public static List<WriteOffBillAmountConfig> getConfigByBillType(Long orgId, String billType, QFilter... filters) {
        // Caller filters are copied into a growable list so the bill-type filter can be appended
        // without changing the caller's array.
        List<QFilter> filterList = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(filters)) {
            filterList.addAll(Arrays.asList(filters));
        }
        filterList.add(new QFilter("writeoffbill", "=", billType));
        // The database filter narrows rules on writeoffbill, and the stream then keeps only
        // configs whose getBillType equals billType.
        return loadConfigFromDb(orgId, filterList.toArray(new QFilter[0])).stream().filter(t -> billType.equals(t.getBillType()))
            .collect(Collectors.toList());
    }

    /**
     * 返回指定方向指定组织的所有核销类配置
     *
     * @param orgId 组织ID
     * @param direction 方向
     * @param filters 过滤条件
     * @return 核销配置
     */
    public static List<WriteOffBillAmountConfig> getConfigByDirection(Long orgId, String direction, QFilter... filters) {
        // A blank direction keeps every config; otherwise each config's direction is the receiver
        // of equals and must not be null.
        return loadConfigFromDb(orgId, filters).stream().filter(t -> StringUtils.isBlank(direction) || t.getDirection().equals(direction))
            .collect(Collectors.toList());
    }

    public static Map<String, WriteOffBillAmountConfig> getAllConfigMap(Long orgId, Function<WriteOffBillAmountConfig, String> keyFun,
        QFilter... filters) {
        // Duplicate keys keep the first config met, and loadConfigFromDb orders configs org-bound
        // and newest first, so the first one is the preferred rule for that key.
        return loadConfigFromDb(orgId, filters).stream().collect(Collectors.toMap(keyFun, t -> t, (p, q) -> p));
    }

    /**
     * 查找核销配置
     *
     * @param orgId 组织ID
     * @param direction 方向
     * @return Map key:被核销单据
     */
    public static Map<String, WriteOffBillAmountConfig> getAllConfigMapByDirection(Long orgId, String direction, QFilter... filters) {
        List<WriteOffBillAmountConfig> writeOffBillAmountConfigs = loadConfigFromDb(orgId, filters);
        Map<String, WriteOffBillAmountConfig> map = new HashMap<>();
        for (WriteOffBillAmountConfig config : writeOffBillAmountConfigs) {
            String writeOffBill = config.getWriteOffBill();
            String directionStr = config.getDirection();
            // 草稿票据需要考虑方向
            if ("cdm_drafttradebill_wf".equals(writeOffBill)) {
                // direction is the receiver here, so it must be non-null once a draft-bill config
                // is present.
                if (direction.equals(directionStr)) {
                    map.put(writeOffBill, config);
                }
            } else {
                // For other bills, each later config with the same writeOffBill replaces the
                // earlier one in the map.
                map.put(writeOffBill, config);
            }
        }
        return map;
    }

    public static boolean isWriteOffBill(Long orgId, String billType, QFilter... filters) {
        List<QFilter> filterList = new ArrayList<>(10);
        if (EmptyUtil.isNoEmpty(filters)) {
            filterList.addAll(Arrays.asList(filters));
        }
        // For a blank billType, or for bei_intelrec and bei_intelpay, no writeoffbill filter is
        // added, so every enabled config is loaded and matched only by the getBillType comparison
        // below.
        if (StringUtils.isNotBlank(billType) && !StringUtils.equalsAny(billType, "bei_intelrec", "bei_intelpay")) {
            filterList.add(new QFilter("writeoffbill", "=", billType));
        }
        return loadConfigFromDb(orgId, filterList.toArray(new QFilter[0])).stream().map(WriteOffBillAmountConfig::getBillType)
            .anyMatch(t -> t.equals(billType));
    }

    /**
     * 从数据库查询出所有的配置规则
     *
     * @param orgId 开票组织
     * @param filters 过滤条件
     * @return 配置规则，按开票组织倒排列，也就是处理逻辑是，优先使用当前开票组织的规则，如果没有则采用不指定组织的规则
     */
    public static List<WriteOffBillAmountConfig> loadConfigFromDb(Long orgId, QFilter... filters) {
        List<QFilter> filterList = new ArrayList<>(10);

        // 查询出生效且指定组织或不指定组织的配置
        if (0L != orgId) {
            // Keeps rules listing this org in their org entries as well as rules with no org entry
            // at all.
            filterList.add(new QFilter("org_entry.u_org", "=", orgId).or(QFilter.isNull("org_entry.u_org")));
        }

        if (EmptyUtil.isNoEmpty(filters)) {
            // Null elements in the varargs array are dropped, so callers may pass optional filters
            // directly.
            Arrays.stream(filters).filter(Objects::nonNull).forEach(filterList::add);
        }

        // The same enable filter is reused for the manual config and core bill queries, so only
        // enabled rows of all three tables take part.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        filterList.add(enableFilter);

        // The org entry field yields one row per org of a rule, and the rows are merged by rule id
        // below.
        String ruleField =
            "id,writeoffbill,direction,range_bizcondition_real_tag bizcondition,bizdateprop,bizaccountprop,bizamountprop,bizcurrencyprop,enabledate,"
                + "bizwriteoffamtprop,bizorgprop,org_entry.u_org org";
        String manualField = "tabkey,name tabname,billtypepic wfbill,billtype,appid,writeofffield";
        String coreField = "corebill,range_bizcondition_real_tag billcondition,isentrywriteoff,bizentryprop";

        // All DataSets are opened in try-with-resources so they are closed even if building a
        // config throws.
        try (DataSet ruleSet =
            QueryServiceHelper.queryDataSet("queryWriteOffRule", "cas_writeoff_rule", ruleField, filterList.toArray(new QFilter[0]),
                "org_entry.u_org desc,enabledate desc");
            DataSet manualSet =
                QueryServiceHelper.queryDataSet("queryManualWriteOffConfig", "cas_manualwf_config", manualField, enableFilter.toArray(), null);
            DataSet coreBillSet =
                QueryServiceHelper.queryDataSet("queryCoreBillSetting", "cas_corebill_setting", coreField,
                    new QFilter[] {enableFilter, new QFilter("biztype", "=", "cas_writeoff")}, null);
            DataSet ruleManualSet = ruleSet.join(manualSet).on("writeoffbill", "billtype")
                .select(new String[] {"id", "writeoffbill", "direction", "bizcondition", "bizdateprop", "bizaccountprop", "bizamountprop",
                    "bizcurrencyprop", "enabledate", "bizwriteoffamtprop", "org", "bizorgprop"},
                    new String[] {"tabkey", "tabname", "wfbill", "appid", "writeofffield"})
                .finish();
            DataSet dataSet = ruleManualSet.join(coreBillSet).on("writeoffbill", "corebill")
                .select(new String[] {"id", "writeoffbill", "direction", "bizcondition", "bizdateprop", "bizaccountprop", "bizamountprop",
                    "bizcurrencyprop", "enabledate", "bizwriteoffamtprop", "org", "bizorgprop", "tabkey", "tabname", "wfbill", "appid",
                    "writeofffield"}, new String[] {"billcondition", "isentrywriteoff", "bizentryprop"})
                .finish()) {
            // Keyed by rule id so that the several org rows of one rule collapse into a single
            // config.
            Map<Long, WriteOffBillAmountConfig> configMap = new HashMap<>(16);
            for (Row row : dataSet) {
                // The entry property is kept only when entry-level write-off is on; an empty
                // string makes the config header-level.
                String entryProp = row.getBoolean("isentrywriteoff") ? row.getString("bizentryprop") : "";
                Set<Long> orgIds = new HashSet<>(16);
                // A rule row with no org is recorded as org 0, which the ordering below places
                // after org-bound rules.
                orgIds.add(Objects.isNull(row.getLong("org")) ? 0L : row.getLong("org"));
                WriteOffBillAmountConfig config =
                    new WriteOffBillAmountConfig(row.getLong("id"), row.getString("writeoffbill"), row.getString("appid"), row.getString("tabkey"),
                        row.getString("tabname"), row.getString("wfbill"), entryProp, row.getString("bizcurrencyprop"),
                        row.getString("bizamountprop"), row.getString("bizdateprop"), row.getString("bizaccountprop"), row.getString("writeofffield"),
                        row.getString("direction"), orgIds, row.getDate("enabledate"), row.getBoolean("bizwriteoffamtprop"),
                        row.getString("billcondition"), row.getString("bizcondition"), row.getString("bizorgprop"));
                WriteOffBillAmountConfig conf = configMap.get(config.getRuleId());
                if (Objects.nonNull(conf)) {
                    // A rule already seen only gains the new row's org id; the other fields come
                    // from the first row read.
                    conf.getOrgIds().addAll(config.getOrgIds());
                } else {
                    configMap.put(config.getRuleId(), config);
                }
            }
            List<WriteOffBillAmountConfig> configList = new ArrayList<>(configMap.values());
            // Orders rules by the first org id collected for each rule, then by enable date, and
            // reverses, so rules bound to an org come before rules with no org (org 0), and the
            // newest rule of an org comes first.
            configList.sort(Comparator.comparing((WriteOffBillAmountConfig p) -> p.getOrgIds().iterator().next())
                .thenComparing(WriteOffBillAmountConfig::getEnableDate, Comparator.nullsFirst(Comparator.naturalOrder())));
            // Example: rule A (org 100, later enable date), B (org 100, earlier) and C (org 0)
            // sort ascending to C, B, A and reverse to A, B, C.
            Collections.reverse(configList);
            return configList;
        }
    }

    /**
     * 获取缓存map中的金额
     *
     * @return Map key:{单据ID}_{分录ID}
     */
    public static Map<String, Map<String, Object>> getAmountFormCacheMap(IPageCache pageCache) {
        // The cache holds a JSON list of maps with id, entryid and amount, as written by
        // pubAmountFormCache.
        String json = pageCache.get(PAGE_CACHE_AMOUNT);
        if (StringUtils.isBlank(json)) {
            return new HashMap<>(16);
        }

        List<Map<String, Object>> amountList = SerializationUtils.fromJsonStringToList(json, Map.class);
        // Each row is keyed as id_entryid, e.g. id 1001 and entryid 5 give "1001_5"; a row missing
        // either value throws NullPointerException, and two rows with the same key make toMap
        // throw IllegalStateException.
        return amountList.stream().collect(Collectors.toMap(t -> t.get("id").toString() + "_" + t.get("entryid").toString(), Function.identity()));
    }

    /**
     * 获取待核销金额
     *
     * @param billAmountMap 页面缓存的金额
     * @param bill 当前要销票的单据
     * @param config 金额配置
     * @return 销票金额，可信度从高到低：页面缓存金额 > 单据核销金额 > 0
     */
    public static BigDecimal getWriteOffAmount(Map<String, Map<String, Object>> billAmountMap, DynamicObject bill,
        WriteOffBillAmountConfig config) {
        String billPk = bill.get("id").toString();
        // Entry configs key on the bill's entry id, e.g. "1001_5", while header configs always use
        // "1001_0", so header amounts must be cached with entryid 0.
        String rowKey = config.isEntry() ? billPk + "_" + bill.get(config.getSourceEntryId()) : billPk + "_0";

        Map<String, Object> map = billAmountMap.get(rowKey);
        BigDecimal amount = null != map ? (BigDecimal)map.get("amount") : null;
        // Falls back to the amount field named by the config when the cache has no row or the row
        // has no amount, and then to zero.
        amount = null == amount ? bill.getBigDecimal(config.getSourceAmount()) : amount;
        amount = null == amount ? BigDecimal.ZERO : amount;
        return amount;
    }

    /**
     * 在金额缓存中加入某一行
     *
     * @param map id=单据ID entryid=分录ID amount=金额
     */
    public static void pubAmountFormCache(IPageCache pageCache, Map<String, Object> map) {
        // Reads the whole cached list, replaces or adds one row, and rewrites the full list; a row
        // with the same id and entryid overwrites the earlier one.
        Map<String, Map<String, Object>> amountMap = getAmountFormCacheMap(pageCache);
        String rowKey = map.get("id").toString() + "_" + map.get("entryid").toString();
        amountMap.put(rowKey, map);
        pageCache.put(PAGE_CACHE_AMOUNT, SerializationUtils.toJsonString(amountMap.values()));
    }

    /**
     * 查询单据信息
     *
     * @param selectedRows 选中的行，如果是分录，则有行ID
     * @param config 单据配置
     * @return 单据数据
     */
    public static List<DynamicObject> querySelectedBill(List<ListSelectedRow> selectedRows, WriteOffBillAmountConfig config) {
        DynamicObjectCollection objList;
        if (config.isEntry()) {
            // Entry mode selects by entry primary key and also reads the entry id field, which
            // getWriteOffAmount needs to build the id_entryid key.
            List<Object> selectIds = selectedRows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toList());
            objList = QueryServiceHelper.query(config.getBillType(),
                "id,billno," + config.getSourceEntryId() + "," + config.getSourceCurrency() + "," + config.getSourceAmount() + ","
                    + config.getSourceDate(),
                new QFilter(config.getSourceEntryId(), "in", selectIds).toArray());
        } else {
            // Header mode selects by bill primary key and reads only header fields.
            List<Object> selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            objList = QueryServiceHelper.query(config.getBillType(),
                "id,billno," + config.getSourceCurrency() + "," + config.getSourceAmount() + "," + config.getSourceDate(),
                new QFilter("id", "in", selectIds).toArray());
        }
        return objList;
    }

    /**
     * 添加一个表单ID，用于主子页面间通信
     *
     * @param parentCache 父级缓存
     * @param pageId ID
     */
    public static void addBillFormPage(IPageCache parentCache, String pageId) {
        String pageIds = parentCache.get(CACHE_BILL_PAGE);
        // Ids are appended in call order, and a repeated id is stored again; only a missing value,
        // not an empty one, starts a fresh list.
        pageIds = null == pageIds ? pageId : pageIds + "," + pageId;
        parentCache.put(CACHE_BILL_PAGE, pageIds);
    }

    /**
     * 获取所有的表单ID，用于主子页面间通信
     *
     * @param parentCache 缓存
     * @return all pageIds
     */
    public static List<String> getAllPageIds(IPageCache parentCache) {
        String pageIds = parentCache.get(CACHE_BILL_PAGE);
        if (StringUtils.isNotBlank(pageIds)) {
            // Arrays.asList gives a fixed-size list, while the empty fallback is a mutable
            // ArrayList, so callers should not add to the result.
            return Arrays.asList(StringUtils.split(pageIds, ","));
        }
        return new ArrayList<>(10);
    }

    public static List<Pair<IFormView, BillList>> getSelectedBillList(IFormView view) {
        // Each cached page id is resolved to a view without plugins, pages that no longer resolve
        // are skipped, and only bill lists with at least one selected row are returned with their
        // views.
        return getAllPageIds(view.getPageCache()).stream().map(view::getViewNoPlugin).filter(Objects::nonNull)
            .map(t -> new Pair<IFormView, BillList>(t, t.getControl("billlistap")))
            .filter(t -> !t.getValue().getSelectedRows().isEmpty()).collect(Collectors.toList());
    }

    public static void invalidAllPage(IPageCache parentCache) {
        // After this, getAllPageIds returns an empty list until addBillFormPage is called again.
        parentCache.remove(CACHE_BILL_PAGE);
    }

    public static void putAllBillType(IPageCache pageCache, Set<String> allBillType) {
        // Bill types are stored comma-joined, so a type containing a comma would be split into two
        // on reading.
        String billType = StringUtils.join(allBillType, ",");
        pageCache.put(CACHE_BILL_TYPE, billType);
    }

    public static Set<String> getAllBillType(IPageCache pageCache) {
        String billType = pageCache.get(CACHE_BILL_TYPE);
        if (StringUtils.isNotBlank(billType)) {
            return Arrays.stream(StringUtils.split(billType, ",")).collect(Collectors.toSet());
        }
        // The empty result is immutable, unlike the set built from cached values.
        return Collections.emptySet();
    }

    /**
     * 调用业务引擎的方法
     *
     * @param serviceMethod 服务版本的key
     */
    public static <T> T invokeBizService(String serviceMethod, Object... params) {
        // An unknown key is logged and yields null rather than an exception, so callers must
        // handle a null result.
        String[] method = WRITE_OFF_SERVICE_METHOD.get(serviceMethod);
        if (null != method) {
            String cloud = method[0];
            String app = method[1];
            String service = method[2];
            String methodName = method[3];
            return invokeService(cloud, app, service, methodName, params);
        }
        logger.info("找不到核销业务服务【{}】", serviceMethod);
        return null;
    }

    public static <T> T invokeService(String cloud, String app, String service, String methodName, Object... params) {
        // A cloud containing hyphens, e.g. "a-b", is rewritten to "a.b" and dispatched with
        // invokeService; others, including the registered "tmc", go through invokeBizService.
        if (cloud.contains("-")) {
            cloud = cloud.replaceAll("-", ".");
            return DispatchServiceHelper.invokeService(cloud, app, service, methodName, params);
        }
        return DispatchServiceHelper.invokeBizService(cloud, app, service, methodName, params);
    }

    /**
     * @param service 服务版本key
     * @return 云、应用、服务、方法
     */
    public static String[] getRegisterService(String service) {
        // Returns the array held in the registry itself, so changing its elements changes the
        // registered entry.
        return WRITE_OFF_SERVICE_METHOD.get(service);
    }

    public static void setBizServiceMethod(String serviceName, String cloud, String app, String service, String method) {
        WRITE_OFF_SERVICE_METHOD.put(serviceName, new String[] {cloud, app, service, method});
    }

    /**
     * 返回已核销的银企联明细
     *
     * @param detailArr 待校验的明细
     * @return 核销的流水
     */
    public static List<String> getWriteOffedTransDetail(DynamicObject[] detailArr) {
        // Keeps details whose writeoffstatus is non-empty and not "A" and returns their bill
        // numbers; the array must not be null.
        return Arrays.stream(detailArr).filter(t -> !EmptyUtil.isEmpty(t.getString("writeoffstatus")) && !"A".equals(t.getString("writeoffstatus")))
            .map(t -> t.getString("billno")).collect(Collectors.toList());
    }

    /**
     * 根据id返回已核销的银企联明细
     *
     * @param detailIds 待校验的明细
     * @return 核销的流水
     */
    public static List<String> getWriteOffedTransDetailByIds(Object[] detailIds) {
        // Loads only billno and writeoffstatus for the given ids and applies the same status rule
        // as getWriteOffedTransDetail.
        DynamicObject[] detailArr = BusinessDataServiceHelper.load("bei_transdetail_cas", "billno,writeoffstatus", new QFilter("id", "in", detailIds).toArray());
        return Arrays.stream(detailArr).filter(t -> !EmptyUtil.isEmpty(t.getString("writeoffstatus")) && !"A".equals(t.getString("writeoffstatus")))
                .map(t -> t.getString("billno")).collect(Collectors.toList());
    }
}
