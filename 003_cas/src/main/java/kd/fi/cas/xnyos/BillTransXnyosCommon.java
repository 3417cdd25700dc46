/*
 * Static helpers for moving cash bills between tenants: they resolve tenants (the enabled main
 * tenant, the enabled login tenant and the tenant of each org), decide whether two tenants need a
 * transfer, and build PC and mobile URLs into another tenant. They read transfer settings from
 * cas_billtransset, filter bills by business type and group them per tenant through the configured
 * org field. They also pick the newest usable conversion rule between two tenants and send web API
 * calls through invokeApiXnyos, which turns a false status into a KDBizException. Tenant rows come
 * from the cached ctsy_tenant entity, and the class holds no state besides its logger.
 */
package kd.fi.cas.xnyos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CtConvertMetaServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

/**
 * All members are static, so callers use the class directly and no instance is created.
 */
public class BillTransXnyosCommon {
    public static final String CAS_CLAIMBILL = "cas_claimbill";
    public static final String CAS_CLAIMCENTERBILL = "cas_claimcenterbill";
    public static final String EC_PARAMS_TENANTLOGIN = "tenantlogin";
    public static final String EC_PARAMS_TENANTBILL = "tenantbill";
    public static final String EC_PARAMS_BILLTYPE = "billtype";
    public static final String EC_PARAMS_SRCBILLS = "srcbills";
    public static final String EC_PARAMS_TARGETBILLS = "targetbills";
    public static final String EC_PARAMS_RULEID = "ruleid";
    public static final String EC_PARAMS_OPLSTS = "oplsts";
    public static final String EC_PARAMS_TRACEID = "traceid";
    public static final String EC_PARAMS_PUSHPOINT = "pushpoint";
    public static final String EC_PARAMS_BILLNOS = "billnos";
    public static final String EC_PARAMS_OPS = "ops";
    public static final String EC_SCENESCODE = "cas_XnyosBillTrans";
    /**
     * These are relative web API paths that are sent to CtsyApiDispatchServiceHelper together with
     * a tenant id and account id; API_OPURL is the one that invokeOpXnyos uses.
     */
    public static final String API_OPURL = "/v2/cas/casCtOpApi";
    public static final String API_CASHMGTINIT_QUERYORG = "/v2/cas/cas_cashmgtinit/cashmgtinit_queryorg";
    public static final String API_ORG = "/v2/ctsy/bos_org/paybill_queryorg";
    public static final String API_SUPPLIER = "/v2/basedata/bd_supplier/paybill_querysupplier";
    public static final String API_CUSTOMER = "/v2/basedata/bd_customer/paybill_querycustomer";
    public static final String API_USER = "/v2/ctsy/bos_user/paybill_queryuser";
    public static final String API_BD_BEBANK = "/v2/basedata/bd_bebank/paybill_querybebank";
    public static final String API_GETCHANGEBILL = "/v2/cas/getChangeBill";
    public static final String API_QUERYREFUNDBILL = "/v2/cas/cas_paybill/paybill_queryrefundbill";
    public static final String API_PAYBILL_QUERYSTATUS = "/v2/cas/cas_paybill/paybill_querystatus";
    public static final String API_RECBILL_QUERYSTATUS = "/v2/cas/cas_recbill/recbill_querystatus";
    public static final String API_CASHMGTINIT_QUERYINIT = "/v2/cas/cas_cashmgtinit/cashmgtinit_queryinit";
    /**
     * getPcUrlXnyos uses this as the formId when it builds an SSO link to a single bill.
     */
    public static final String CAS_TENANT_SSO = "cas_tenant_sso";
    private static Log log = LogFactory.getLog(BillTransXnyosCommon.class);

    //判断是否需要跨租户同步：仅主租户与非主租户之间需要
    public static boolean isNeedTrans(CtsyTenant tenant1, CtsyTenant tenant2) {
        // This is true only when both tenants are present and exactly one of them has type "0".
        // For example, main with non-main gives true, while main with main or non-main with
        // non-main gives false. Short-circuiting means isMainTenant, which logs each call, runs
        // two to four times.
        boolean returns = (tenant1 != null && tenant2 != null) && ((isMainTenant(tenant1) && !isMainTenant(tenant2)) || (isMainTenant(tenant2) && !isMainTenant(tenant1)));
        log.info("isNeedTrans.tenant1:{} ", tenant1 == null ? "is null." : SerializationUtils.toJsonString(tenant1));
        log.info("isNeedTrans.tenant2:{} ", tenant2 == null ? "is null." : SerializationUtils.toJsonString(tenant2));
        log.info("isNeedTrans:{}", returns);
        return returns;
    }

    //---------------------------------------------------------------------------------租户跟基础数据处理开始
    public static boolean isMultiTenant(Long orgId) {
        // A null tenant here means the org has no tenant mapping, which makes the result false.
        CtsyTenant tenant = getCtTenant(orgId);
        return isMultiTenant(tenant);
    }

    public static boolean isMultiTenant(CtsyTenant tenant) {
        // Any non-null tenant counts as multi-tenant, and its tenant type is not checked.
        boolean returns = tenant != null ? true : false;
        log.info("isMultiTenant:{}", returns);
        return returns;
    }

    //存在主租户且给定租户不是主租户
    public static boolean isErpTenant(CtsyTenant tenant) {
        // Tenant ids are compared ignoring case. The main tenant itself gives false, and so does
        // any case where there is no enabled main tenant.
        CtsyTenant main = getMainTenant();
        return main != null && tenant != null && !main.getTenantId().equalsIgnoreCase(tenant.getTenantId());
    }

    public static boolean isMainTenant(CtsyTenant tenant) {
        // The tenant type is compared as the string "0", so a null type counts as non-main.
        boolean returns = tenant != null && "0".equals(tenant.getTenantType());
        log.info("isMainTenant:{}", returns);
        return returns;
    }

    public static CtsyTenant getMainTenant() {
        // 从缓存取集团主租户
        //加入租户是否启用过滤
        QFilter[] filters = {new QFilter("tenanttype", "=",
                "0"), new QFilter("enable", "=", true)};
        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        // If several rows match, the first value in the map's iteration order is used.
        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap) ? null : targetTenantMap.values().iterator().next();
        if (masterTenant == null)
            return null;

        // Only the account id, tenant id and tenant type are copied into the returned CtsyTenant.
        CtsyTenant returns = new CtsyTenant();
        returns.setAccountId(masterTenant.getLong("accountid"));
        returns.setTenantId(masterTenant.getString("tenantid"));
        returns.setTenantType(masterTenant.getString("tenanttype"));
        log.info("getMainTenant.masterTenant:{} ", SerializationUtils.toJsonString(returns));
        return returns;
    }

    /**
     * 获取当前接口登录的租户
     */
    public static CtsyTenant getLoginTenant() {
        // This follows the same steps as getMainTenant, but the row is found through the request
        // context's tenant id instead of the tenant type.
        DynamicObject login_Tenant = getTenantBaseData();
        if (login_Tenant == null)
            return null;
        CtsyTenant returns = new CtsyTenant();
        returns.setAccountId(login_Tenant.getLong("accountid"));
        returns.setTenantId(login_Tenant.getString("tenantid"));
        returns.setTenantType(login_Tenant.getString("tenanttype"));
        log.info("getLoginTenant.login_Tenant:{} ", SerializationUtils.toJsonString(returns));
        return returns;
    }

    public static DynamicObject getTenantBaseData() {
        // 从缓存取当前登录租户
        QFilter filters = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        filters.and(new QFilter("enable", "=", true));
        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters.toArray());
        // When several enabled rows share the tenant id, the first one from the cached map is
        // returned.
        DynamicObject login_Tenant = CollectionUtils.isEmpty(targetTenantMap) ? null : targetTenantMap.values().iterator().next();
        if (login_Tenant == null)
            return null;
        return login_Tenant;
    }

    public static CtsyTenant getCtTenant(Long orgId) {
        // The single org is wrapped in a list, and a missing entry gives null.
        Map<Long, CtsyTenant> tenants = BillTransXnyosCommon.getCtTenants(Collections.singletonList(orgId));
        CtsyTenant returns = tenants == null ? null : tenants.get(orgId);
        log.info("getCtTenant:{} ", returns == null ? "is null." : SerializationUtils.toJsonString(returns));
        return returns;
    }

    public static Map<Long, CtsyTenant> getCtTenants(List<Long> orgIds) {
        // An empty or null list returns an empty map without calling the tenant service.
        if (orgIds == null || orgIds.size() == 0)
            return new HashMap<Long, CtsyTenant>(2);
        Map<Long, CtsyTenant> returns = new HashMap<Long, CtsyTenant>(orgIds.size());
        // Orgs that the service does not map get no key in the copy, so a caller's get returns
        // null for them.
        Map<Long, CtsyTenant> tenants = CtsyBaseServiceHelper.getCtsyTenant(orgIds);
        for (Map.Entry<Long, CtsyTenant> tenant : tenants.entrySet()) {
            CtsyTenant entry = tenant.getValue();
            returns.put(tenant.getKey(), entry);
        }
        log.info("getCtTenants.getCtTenant_maps:{},{} ", orgIds.toString(), SerializationUtils.toJsonString(returns));
        return returns;
    }

    public static void showMainListXnyos(IFormView view, String billform, String listform) {
        // Without an enabled main tenant nothing opens. Otherwise the list view opens with billId
        // null and isList true.
        CtsyTenant mainTenant = getMainTenant();
        if (mainTenant == null)
            return;
        view.openUrl(getPcUrlXnyos(billform, listform, mainTenant, null, true));
    }

    public static String getPcUrlXnyos(String billform, String listform, CtsyTenant tenant, Long billId, boolean isList) {
        // This overload never produces the SSO form of the URL.
        return getPcUrlXnyos(billform, listform, tenant, billId, isList, false);
    }

    //拼接跨租户单据列表或单据的PC端地址
    public static String getPcUrlXnyos(String billform, String listform, CtsyTenant tenant, Long billId, boolean isList, boolean isSSO) {
        StringBuilder sb = new StringBuilder();
        // The prefix depends on the tenant id and account id. isList is checked before isSSO, so a
        // list request ignores the SSO flag. For example, isList gives
        // "...index.html?type=list&formId=<listform>&billFormId=<billform>".
        String preFixUrl = CtsyApiDispatchServiceHelper.getUrl(tenant.getTenantId(), tenant.getAccountId().toString());
        sb.append(preFixUrl).append("index.html");
        log.info("BillTransXnyosCommon.getPcUrlXnyos start  url :{}", sb);
        if (isList) {
            sb.append(String.format("?type=list&formId=%s&billFormId=%s", listform, billform));
        } else if (isSSO) {
            log.info("BillTransXnyosCommon.getPcUrlXnyos#isSSO is true");
            sb.append(String.format("?formId=%s&billFormId=%s&billId=%s&accountId=%s", CAS_TENANT_SSO, billform, billId, tenant.getAccountId()));
        } else {
            // String.format with %s writes a null billId as the text "null".
            sb.append(String.format("?formId=%s&pkId=%s", billform, billId));
        }
        log.info("BillTransXnyosCommon.getPcUrlXnyos end url :{}", sb);
        return sb.toString();
    }

    public static void showPCXnyos(IFormView view, Long orgId, String billform, String listform, Long billId, boolean isList, boolean isSSO) {
        // An org with no tenant is only logged, and no URL is opened.
        CtsyTenant tenant = BillTransXnyosCommon.getCtTenant(orgId);
        if (tenant == null) {
            log.info("--CasXnyosUtils.showXnyos.tenant is null:{}", orgId);
            return;
        }
        view.openUrl(BillTransXnyosCommon.getPcUrlXnyos(billform, listform, tenant, billId, isList, isSSO));
    }

    public static String getMobUrlXnyos(String billform, String listform, CtsyTenant tenant, Long billId, boolean isList) {
        StringBuilder sb = new StringBuilder();
        // The mobile URL uses mobile.html. Its list variant uses type=mobilelist and a "form"
        // parameter instead of "formId", and there is no SSO branch.
        String preFixUrl = CtsyApiDispatchServiceHelper.getUrl(tenant.getTenantId(), tenant.getAccountId().toString());
        sb.append(preFixUrl).append("mobile.html");
        if (isList) {
            sb.append(String.format("?type=mobilelist&form=%s&billFormId=%s", listform, billform));
        } else {
            sb.append(String.format("?formId=%s&pkId=%s", billform, billId));
        }

        return sb.toString();
    }

    //获取所有组织字段
    public static List<String> getOrgFields(String billType) {
        // Only enabled settings for this transfer bill type are read. Each matching row adds its
        // orgfield, and duplicates are kept.
        QFilter filters = new QFilter("transferbilltype", "=", billType);
        filters.and(new QFilter("enable", "=", "1"));
        log.info("getOrgFields.filter:{}", filters.toString());
        String selFields = "orgfield";
        // The returned list is a mutable ArrayList, and getNeedFields depends on this because it
        // appends more fields to it.
        List<String> returns = new ArrayList<>(16);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet datas = QueryServiceHelper.queryDataSet("getOrgFields", "cas_billtransset", selFields, filters.toArray(), null)) {
            for (Row row : datas) {
                returns.add(row.getString("orgfield"));
            }
        }
        return returns;
    }

    public static boolean isSrcTenant(String billType, boolean isMainTenant) {
        QFilter filters = new QFilter("transferbilltype", "=", billType);
        // isgroup must equal the caller's main-tenant flag. At least one entry row must also have
        // dotransfer set to "1" for the setting to exist.
        filters.and(new QFilter("isgroup", "=", isMainTenant));
        filters.and(new QFilter("enable", "=", "1"));
        filters.and(new QFilter("transsetentry.dotransfer", "=", "1"));
        log.info("isSrcTenant.filter:{}", filters.toString());
        return QueryServiceHelper.exists("cas_billtransset", filters.toArray());
    }

    /*
     * 根据组织找单据
     */
    public static List<BillTransTenantBillEntity> getTenantBills(BillTransSetEntity billTransSet, DynamicObject[] datas) {
        log.info("getTenantBills.datas:{}", datas == null ? "null" : datas.length);
        // Only cas_recbill and cas_paybill are filtered by business type, so bills of every other
        // form pass through unchanged.
        String formId = billTransSet.getBillType();
        List<String> busTypeNums = billTransSet.getBusinessType();
        // 业务类型填了，才过滤单据业务类型
        if (formId.equals("cas_recbill")) {
            datas = getBillDatas(datas, "receivingtype", busTypeNums);
        } else if (formId.equals("cas_paybill")) {
            datas = getBillDatas(datas, "paymenttype", busTypeNums);
        }
        List<DynamicObject> bills = Arrays.stream(datas).collect(Collectors.toList());
        // After filtering, bills are grouped by the org field named in the transfer setting.
        String orgField = billTransSet.getOrgField();
        return getTenantBills(bills, orgField);
    }

    /**
     * 业务类型过滤筛选
     *
     * @param datas               单据集合
     * @param propertyName        业务类型字段
     * @param businessTypeNumbers 业务类型编码集合
     * @return datas
     */
    private static DynamicObject[] getBillDatas(DynamicObject[] datas, String propertyName, List<String> businessTypeNumbers) {
        // A null or empty business type list turns off filtering, and the input array is returned
        // as it is.
        if (businessTypeNumbers == null || businessTypeNumbers.size() == 0) {
            return datas;
        }
        Set<String> busTypeNums = new HashSet<>(businessTypeNumbers);
        // A bill is kept only if its base data number is in the set. For example, with numbers
        // ["A01"] and propertyName "paymenttype", a bill whose paymenttype.number is "A01" stays
        // and all others are dropped. getNeedFields adds these ".number" properties so they can be
        // read here.
        datas = Arrays.stream(datas).filter(o -> busTypeNums.contains(o.getString(propertyName + ".number"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        return datas;
    }

    public static List<BillTransTenantBillEntity> getTenantBills(List<DynamicObject> bills, String orgField) {
        // Null or empty input gives an empty list, and no tenant lookup is made.
        if (bills == null || bills.size() == 0) {
            log.info("getTenantBills.bills:{},orgField:{}", bills == null ? "null" : bills.size(), orgField);
            return new ArrayList<>(0);
        }
        // Both groupings use the same key and keep stream order, so within one org the id list and
        // the bill number list line up by index.
        Map<Long, List<Long>> billsByOrgId = bills.stream().collect(
                Collectors.groupingBy(e -> (e.getLong(orgField + ".id")),
                        Collectors.mapping(bill -> (bill.getLong("id")), Collectors.toList())));
        Map<Long, List<String>> billNosByOrgId = bills.stream().collect(
                Collectors.groupingBy(e -> (e.getLong(orgField + ".id")),
                        Collectors.mapping(bill -> (bill.getString("billno")), Collectors.toList())));
        List<Long> orgIds = new ArrayList<>(billsByOrgId.keySet());
        log.info("getTenantBills.orgIds:{}.", orgIds.toString());
        // Only orgs returned in tenantMap are handled, so bills of orgs without a tenant drop out
        // of the result.
        Map<Long, CtsyTenant> tenantMap = getCtTenants(orgIds);
        Map<String, BillTransTenantBillEntity> returns = new HashMap<>(16);
        for (Map.Entry<Long, CtsyTenant> entry : tenantMap.entrySet()) {
            CtsyTenant tenant = entry.getValue();
            Long orgId = entry.getKey();
            // Orgs on the same tenant id and account id share one entry. For example, tenant "t1"
            // with account 100 gives the key "t1100", and the bills of both orgs are appended to
            // that one entity.
            String tenantOrgKey = tenant.getTenantId() + tenant.getAccountId();
            BillTransTenantBillEntity param = returns.get(tenantOrgKey);
            if (param == null) {
                List<Long> billList = new ArrayList<>(16);
                List<String> billnos = new ArrayList<>(16);
                // Copying into new lists keeps later merges from changing the lists held in the
                // grouping maps.
                billList.addAll(billsByOrgId.get(orgId));
                billnos.addAll(billNosByOrgId.get(orgId));
                Set<Long> _orgIds = new HashSet<>(16);
                _orgIds.add(orgId);
                param = new BillTransTenantBillEntity();
                param.setBills(billList);
                param.setBillNos(billnos);
                param.setTenant(tenant);
                param.setOrgIds(_orgIds);
            } else {
                List<Long> billList = param.getBills();
                // Merging appends this org's ids and bill numbers after those already collected,
                // which keeps the two lists aligned.
                billList.addAll(billsByOrgId.get(orgId));
                param.setBills(billList);
                List<String> billnos = param.getBillNos();
                billnos.addAll(billNosByOrgId.get(orgId));
                param.setBillNos(billnos);
                Set<Long> _orgIds = param.getOrgIds();
                _orgIds.add(orgId);
            }
            returns.put(tenantOrgKey, param);
        }
        // The order of the entries follows the HashMap, not the input order.
        return new ArrayList<>(returns.values());
    }

    public static String getRuleId(String billType, final CtsyTenant tenant_login, CtsyTenant tenant_bill) {
        //查找迁移转化方规则,tenant_login--->>>>tenant_bill
        List<CtConvertRuleElement> rules = CtConvertMetaServiceHelper.loadRules(tenant_login.getTenantId(), tenant_login.getAccountId().toString(), billType, tenant_bill.getTenantId(), tenant_bill.getAccountId().toString(), billType);
        String ruleId = getRuleMetaDatas(rules, tenant_bill);
        // If no rule is usable, a localized error naming both tenant ids is thrown, so callers
        // never receive a blank rule id.
        if (StringUtils.isBlank(ruleId)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "租户%1$s到租户%2$s未找到对应的已启用的转换规则。",
                    "BillTransXnyosCommon_1",
                    "bos-ext-tmc",
                    new Object[0]), tenant_login.getTenantId(), tenant_bill.getTenantId()));
        }
        return ruleId;
    }

    private static String logRules(List<CtConvertRuleElement> rules) {
        // The returned text is only used for logging. Each rule becomes its id, source tenant,
        // source account, target tenant and target data center.
        if (rules == null || rules.size() == 0)
            return "no rules";
        StringBuilder str = new StringBuilder();
        for (CtConvertRuleElement rule : rules) {
            //--规则id ;源租户id ;源账号 ;目标租户id ;目标账号中心
            str.append(StringUtils.join(new String[]{rule.getId(), rule.getSourceTenant(), rule.getSourceAccountNumber(), rule.getTargetTenant(), rule.getTargetDataCenter()})).append("; ");
        }
        return str.toString();
    }

    // 按规则创建日期取最新的规则，并校验已启用及目标租户、数据中心
    private static String getRuleMetaDatas(List<CtConvertRuleElement> rules, CtsyTenant tenant_bill) {
        if (rules == null || rules.size() == 0) {
            return null;
        }
        log.info("CasXnyosUtilsvalidate.getRuleMetaDatas.rules:{}.", logRules(rules));
        // Ids are deduplicated before the batch metadata load.
        Set<String> ruleIds = rules.stream().map(o -> o.getId()).collect(Collectors.toSet());
        String[] _ruleIds = ruleIds.stream().toArray(String[]::new);
        List<CtConvertRuleMetadata> ruleMetas = CtConvertMetaServiceHelper.batchLoadMeta(_ruleIds, true);
        log.info("CasXnyosUtilsvalidate.getRuleMetaDatas.ruleMetas:{}.", ruleMetas == null ? "null" : ruleMetas.size());
        // Missing metadata gives null, and getRuleId turns that into its error.
        if (ruleMetas == null || ruleMetas.size() <= 0) {
            return null;
        }
        Date max = null;
        String ruleId = null;
        for (CtConvertRuleMetadata ruleMeta : ruleMetas) {
            Date cur = ruleMeta.getCreateDate();//规则创建时间
            // max moves forward only after the enabled and target checks pass, so a skipped rule
            // does not raise the bar. A rule is only picked if it is newer than every usable rule
            // before it in the list. Rules with no create date are never picked.
            if (cur == null || (max != null && !max.before(cur))) {
                continue;
            }
            CtConvertRuleElement ruleObj = ruleMeta.getRuleElement();
            if (ruleObj == null) {
                continue;
            }
            log.info("CasXnyosUtilsvalidate.getRuleMetaDatas.ruleObj:{}.", SerializationUtils.toJsonString(ruleObj));
            // Rules that are not enabled are skipped.
            if (!ruleObj.isNormual()) {
                continue;
            }
            // The target must match the bill tenant's id and its account id as a string. For
            // example, account 100 matches only the data center "100".
            if (!tenant_bill.getTenantId().equals(ruleObj.getTargetTenant())
                    || !tenant_bill.getAccountId().toString().equals(ruleObj.getTargetDataCenter())) {
                continue;
            }
            // For example, take rules A at t1, B at t3 but disabled, and C at t2, in that order. A
            // sets max to t1, B is skipped without moving max, and C at t2 is after t1, so C is
            // chosen.
            max = cur;
            ruleId = ruleObj.getId();
        }
        return ruleId;
    }

    /**
     * 调用查询接口，返回 单据id -> fieldName字段值 的映射，布尔值转为"1"/"0"
     *
     * @param tenant    目标租户
     * @param apiUrl    接口地址
     * @param fieldName 关注的字段
     * @param parmas    查询条件
     * @return 查询结果映射，接口无data时返回null
     */
    public static Map<String, String> getQueryApiMaps(CtsyTenant tenant, String apiUrl, String fieldName, Map<String, Object> parmas) {
        log.info("CasXnyosUtilsvalidate.getQueryApiMaps.begin:{}", apiUrl);
        Map<String, String> returns = new HashMap<String, String>(16);
        // An empty URL returns an empty map, while a response with no data returns null, so
        // callers have to handle both.
        if (StringUtils.isEmpty(apiUrl)) {
            log.info("CasXnyosUtilsvalidate.getQueryApiMaps.end:{}", apiUrl);
            return returns;
        }
        Map<String, Object> param = new HashMap<String, Object>(16);
        // The query conditions go under "data", and the page size is fixed at 100.
        param.put("data", parmas);
        param.put("pageSize", 100);
        Map<String, Object> apiResult = invokeApiXnyos(tenant, apiUrl, param);
        // invokeApiXnyos has already thrown on a false status, so reaching this point means the
        // call succeeded or returned no status.
        Map<String, Object> dataResults = (Map<String, Object>) apiResult.get("data");
        if (dataResults == null) {
            return null;
        }
        List<Map<String, Object>> statuss = (List<Map<String, Object>>) dataResults.get("rows");
        for (Map<String, Object> status : statuss) {
            Object _status = status.get(fieldName);
            String value = "";
            if (_status instanceof Boolean) {
                value = ((Boolean) _status).booleanValue() ? "1" : "0";
            } else {
                // Non-Boolean values go through String.valueOf, so a missing field is stored as
                // the text "null". A later row with the same id replaces an earlier one.
                value = String.valueOf(_status);
            }
            returns.put(String.valueOf(status.get("id")), value);
        }
        log.info("CasXnyosUtilsvalidate.getQueryApiMaps.end:{}", apiUrl);
        return returns;
    }
    //----------------------------------------------------------------------------------------租户跟基础数据处理结束

    //----------------------------------------------------------------------------------------所有对外接口统一捕捉处理开始
    public static Map<String, Object> invokeApiXnyos(CtsyTenant tenant, String apiUrl, Map<String, Object> apiParam) {
        try {
            String tenantId = tenant.getTenantId();
            // The account id is sent as a string. A null tenant or account id throws inside the
            // try, and the exception is logged and rethrown.
            String accountId = tenant.getAccountId().toString();
            log.info("BillTransXnyosCommon.invokeApiXnyos.begin:{},{},{},{}", new Object[]{
                    tenantId,
                    accountId,
                    apiUrl,
                    apiParam == null ? "null" : SerializationUtils.toJsonString(apiParam)});
            Map<String, Object> returns = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(tenantId, accountId, apiUrl, apiParam);
            log.info("BillTransXnyosCommon.invokeApiXnyos.end:{}", returns);
            String info = String.valueOf(returns);
            //如果status为空，算api调用成功
            boolean isSuc = returns.get("status") == null ? true : (boolean) returns.get("status");
            if (!isSuc) {
                log.info("BillTransXnyosCommon.invokeApiXnyos.error:{}.", info);
                // The whole response, turned into a string, becomes the error message.
                throw new KDBizException(info);
            }
            return returns;
        } catch (Exception e) {
            log.info("{}_error:", apiUrl);
            // The catch only logs the URL and the exception, then rethrows the same exception
            // unchanged.
            log.error(e);
            throw e;
        }
    }

    public static Map<String, Object> invokeOpXnyos(CtsyTenant tenant, String entityKey, List<String> operateKeys, List<Long> billIds) {
        // If there are no ids or no operation keys, null is returned and the API is not called.
        if (billIds == null || billIds.size() == 0 || operateKeys == null || operateKeys.size() == 0) {
            return null;
        }
        // The request body holds the operation keys, the entity key and the bill ids, and it is
        // sent to API_OPURL for the given tenant.
        Map<String, Object> apiParam = new HashMap<>(5);
        apiParam.put("operateKeys", operateKeys);
        apiParam.put("entityKey", entityKey);
        apiParam.put("ids", billIds);
        return invokeApiXnyos(tenant, API_OPURL, apiParam);
    }
    //----------------------------------------------------------------------------------------所有对外接口捕捉处理结束

    //公共方法----------------------------------------------------------------
    public static boolean notNeedDuplicate(String formId, DynamicObject data) {
        //仅付款单 cas_paybill 且已有transbillid时返回true
        if (!"cas_paybill".equalsIgnoreCase(formId)) {
            // The form id is compared ignoring case. Only a paybill that already has a non-blank
            // transbillid gives true, and every other form gives false without the data being
            // read.
            return false;
        } else if (StringUtils.isNotBlank(data.getString("transbillid"))) {
            return true;
        }
        return false;
    }

    public static String getExceptionErrInfo(Exception e) {
        // The message is the current trace id followed by the exception's stack trace text.
        return StringUtils.join(new String[]{"traceid:", RequestContext.get().getTraceId(), " ", ExceptionUtils.getExceptionStackTraceMessage(e)});
    }

    public static List<String> getNeedFields(String formid) {
        // Fields are appended to the mutable list from getOrgFields, so the returned list holds
        // the org fields followed by the form's extra fields.
        List<String> orgFields = BillTransXnyosCommon.getOrgFields(formid);
        if (formid.equals("cas_recbill")) {
            orgFields.add("transbillid");
            orgFields.add("isrefund");//是否退款
            orgFields.add("billstatus");//状态
            orgFields.add("receivingtype"); //收款类型 基础资料
            // The ".number" entry lets getBillDatas filter receipts by business type.
            orgFields.add("receivingtype" + ".number");
        } else if (formid.equals("cas_paybill")) {
            orgFields.add("transbillid");
            orgFields.add("paymenttype");
            // The ".number" entry lets getBillDatas filter payments by business type.
            orgFields.add("paymenttype" + ".number");

        } else if (formid.equals("cas_cashmgtinit")) {
            orgFields.add("isfinishinit");
        }
        return orgFields;
    }

    public static String getTxLockKey(String prefix, String sufix) {
        // For example, ("a", "b") gives "a.b".
        return prefix + "." + sufix;
    }

    public static String errMsg(String entityKey, OperationResult result) {
        String entityName = "";
        if (entityKey != null) {
            // The entity name is looked up before the success check, and a null entityKey leaves
            // it blank.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
            entityName = dt.getDisplayName().getLocaleValue();
        }
        // A successful result gives null, so a non-null return means the operation failed.
        if (result.isSuccess())
            return null;
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        // The output is the result message, then the entity name, then each error or validation
        // message on its own line. The entity name is added only when there are detail messages.
        sb.append(result.getMessage());
        if (validateInfos != null && !validateInfos.isEmpty()) {
            sb.append(entityName);
            for (IOperateInfo err : validateInfos) {
                sb.append(err.getMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    public static String getSaveStatusStr(String formId) {
        // This is the value that means "saved" in the field that getStatusField returns. Payment,
        // receipt and unknown forms use "A", and cas_cashmgtinit uses "0" in isfinishinit.
        switch (formId) {
            case "cas_paybill":
            case "cas_recbill":
                return "A";
            case "cas_cashmgtinit":
                return "0";
            default:
                return "A";

        }
    }

    public static String getStatusField(String formId) {
        // cas_cashmgtinit keeps its state in isfinishinit. Every other form uses billstatus.
        switch (formId) {
            case "cas_paybill":
            case "cas_recbill":
                return "billstatus";
            case "cas_cashmgtinit":
                return "isfinishinit";
            default:
                return "billstatus";
        }
    }

    public static String getBillNoField(String formId) {
        // cas_cashmgtinit is identified by its id, and every other form uses billno.
        switch (formId) {
            case "cas_paybill":
            case "cas_recbill":
                return "billno";
            case "cas_cashmgtinit":
                return "id";
            default:
                return "billno";
        }

    }
}
