/*
 * Compares transferred bills against their copies in the owning tenants, and decides whether each
 * bill may be paid. For the main tenant, checkSrcTargetStatus(Set) walks each form in checkForms.
 * For each form, getSrcBillStatus queries the source bills, and the per-form overload groups them
 * by tenant through the configured org field. It then fetches target statuses through each
 * tenant's query API and writes a cas_billtranscheck record for each mismatch or missing target.
 * updateStatus then marks the remaining bills with trans status "1". checkAllowPay works
 * separately, combining cas_tenantpayset and ctsy_tenant lookups into a bill-id to allow-pay map.
 */
package kd.fi.cas.business.xnyos.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

/**
 * <p>
 * 单据转移后，校验源单据与目标单据状态是否一致
 * </p>
 */
public class BillTransCheckService {

    /**
     * Forms checked by the batch check. Being a HashSet, the order in which forms are processed is
     * not fixed. Each form needs an entry in getApiUrl; otherwise every target status comes back
     * empty and its bills count as passed.
     */
    private static Set<String> checkForms = Sets.newHashSet("cas_recbill","cas_paybill", "cas_cashmgtinit" );
    /**
     * Entity of the check-log records built by createLogDys and saved by checkSrcTargetStatus.
     */
    private final static String FORM_TRANSCHECK = "cas_billtranscheck";

    private static Log log = LogFactory.getLog(BillTransCheckService.class);

    /**
     * Holder class: the JVM initialises it, and so builds the single instance, on the first
     * getInstance call.
     */
    static class Singleton {
        private static BillTransCheckService instance = new BillTransCheckService() ;
    }

    public static BillTransCheckService getInstance() {
        return Singleton.instance;
    }

   /**
    * Returns true when the login tenant is missing or is not the main tenant, or when no checked
    * form reports a mismatched bill. A non-empty orgIds limits the source bills to those orgs.
    * Each form's failures are logged and its other bills marked passed before the next form runs,
    * so a false result still leaves that work saved.
    */
   public boolean  checkSrcTargetStatus(Set<Long> orgIds){
       CtsyTenant tenant_Login = BillTransXnyosCommon.getLoginTenant();
       if (tenant_Login == null || !BillTransXnyosCommon.isMainTenant(tenant_Login)){
           // 不是主租户不用这么处理
           return true;
       }
       // Collects failing source ids across all forms; only whether it is empty matters for the
       // result.
       Set<Long> temp = new HashSet<>(16);
       for (String checkForm : checkForms) {
           // 获取源状态
           List<DynamicObject> srcBills = getSrcBillStatus(checkForm,tenant_Login,orgIds);
           Set<Long> fails = checkSrcTargetStatus(checkForm,tenant_Login,srcBills,false);
           temp.addAll(fails);
           updateStatus(checkForm,fails,srcBills);
       }
       return temp.size() <=0 || CollectionUtils.isEmpty(temp) ;
   }

    /**
     * 更新成功状态为通过
     * @param formid  单据form
     * @param failIds  失败的id
     * @param srcBills  所有源单据
     */
    private void updateStatus(String formid, Set<Long> failIds, List<DynamicObject> srcBills) {
        // Bills in srcBills but not in failIds get trans status "1": ids {1,2,3} with failures {2}
        // updates 1 and 3. Bills skipped because their target status was blank are not in failIds,
        // so they are marked too.
        if (failIds == null){
            return;
        }
        Set<Long> ids =  srcBills.stream().map( o-> o.getLong("id")).collect(Collectors.toSet( ));
        ids.removeAll(failIds);
        BillTransXnyosLogService.getInstance().updateTransStatus(formid,new ArrayList<>(ids),"1");
    }


    /**
     * Reads the org field configured for this form and tenant kind. It returns an empty string
     * when no setting exists, and callers then use that string as a field name.
     */
    private String  getOrgField(String formid,CtsyTenant tenant_Login){
       boolean isMain = BillTransXnyosCommon.isMainTenant(tenant_Login) ;
        DynamicObject dy = BillTransSetService.getInstance().getOrgField(formid,isMain);
        String field =  dy == null ? "" : dy.getString("orgfield");
        log.error("BillTransCheckService.getOrgField:{}", field);
       return  field;
    }

    /**
     * 检查源单据状态是否与目标状态一致
     * @param checkForm 检查的表单
     * @param tenant_Login   登陆租户
     * @param srcBills   需要检查的源单据
     * @return  返回不一致的源单据id
     */
    public Set<Long>   checkSrcTargetStatus(String checkForm, CtsyTenant tenant_Login, List<DynamicObject> srcBills, boolean onlyCheck) {
        // Both maps are keyed by bill id, and the status column name depends on the form.
        // Collectors.toMap throws IllegalStateException if srcBills holds the same id twice.
        Map<Long, String> srcBillStatus = srcBills.stream().collect(Collectors.toMap(o-> o.getLong("id"), o-> o.getString(BillTransXnyosCommon.getStatusField(checkForm))));
        Map<Long, String> srcBillNos = srcBills.stream().collect(Collectors.toMap(o-> o.getLong("id"), o-> o.getString( "billno" )));
        // relations maps each source id to its target id for this form and login tenant.
        Map<Long, Long> relations = BillTransReleationUtil.getSrcTargetBills(checkForm, tenant_Login,null, new ArrayList<>(srcBillStatus.keySet()));
        List<DynamicObject> logDys = new ArrayList<>(16);
        Set<Long> returns = new HashSet<>(16);

        String orgField = getOrgField(checkForm,tenant_Login);
        // Groups the source bills by owning tenant via orgField, so each tenant's targets are
        // fetched in one API call.
        List<BillTransTenantBillEntity> tenantBills = BillTransXnyosCommon.getTenantBills(srcBills,orgField);
        for (BillTransTenantBillEntity bill :tenantBills ) {
            CtsyTenant tenant_bill = bill.getTenant();
            List<Long> srcIds = bill.getBills();
            Set<Long> targIds = BillTransReleationUtil.getTargIds(relations, srcIds);
            // Target statuses are looked up by the id's string form, hence the toString below.
            Map<String, String> targBillStatus = getTargBillStatus(checkForm,targIds, tenant_bill);
            for (Long srcId : srcIds) {
                String srcStatus = srcBillStatus.get(srcId);
                String srcBillNo = srcBillNos.get(srcId);
                Long targBillId = relations == null ? null : relations.get(srcId);
                // A missing target (null or 0) is logged with target id 0 and an empty status, but
                // is not added to returns. The batch check therefore still marks it passed.
                if  (targBillId == null || targBillId.compareTo(0L) == 0) {
                   logDys.add(createLogDys(checkForm,tenant_Login,tenant_bill, srcId,srcBillNo, srcStatus,0L,""));
                   continue;
                }
                String targStatus =targBillStatus.get(targBillId.toString());
                // A blank target status, including an id the API did not return, is neither logged
                // nor counted as failed.
                if  (StringUtils.isBlank(targStatus)){
                    continue;
                }
                // The comparison ignores case: source "c" and target "C" match, while source "C"
                // against target "D" is logged and returned as a failure.
                if (!srcStatus.equalsIgnoreCase(targStatus)){
                    logDys.add(createLogDys(checkForm,tenant_Login,tenant_bill, srcId,srcBillNo, srcStatus,targBillId,targStatus));
                    returns.add(srcId);
                }
            }
        }
        log.error("BillTransCheckService.checkSrcTargetStatus.save：{}",logDys.size());
        // With onlyCheck set, the mismatches are computed and returned, but no log records are
        // written.
        if ( !onlyCheck &&  logDys.size() > 0){
           SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
        }
        return returns;
    }

    /**
     * Builds one unsaved cas_billtranscheck record stamped with the current time. The tenant and
     * account columns on both sides are filled from the login tenant.
     */
    private  DynamicObject  createLogDys(String formId,CtsyTenant tenant_Login, CtsyTenant tenant_bill, Long srcId, String strBillno, String srcStatus, Long targBillId, String targStatus) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BillTransCheckService.FORM_TRANSCHECK)) ;
        bill.set("billtype", formId);
        bill.set("srctenant", tenant_Login.getTenantId()) ;
        bill.set("srcaccount",tenant_Login.getAccountId()) ;
        bill.set("srcbillid", srcId );
        bill.set("srcbillno", strBillno );
        bill.set("srcstatus", srcStatus );
        bill.set("targetbillid",targBillId );
        bill.set("targtenant",tenant_Login.getTenantId() );
        bill.set("targaccount",tenant_Login.getAccountId() );
        bill.set("targstatus", targStatus) ;
        bill.set("checkdate",new Date()) ;
        return bill ;
    }

    /**
     * Maps each checked form to its status query endpoint. Any other form gives null, which
     * getTargBillStatus turns into an empty map.
     */
    private String   getApiUrl(String formId){
        switch (formId){
            case "cas_recbill":
                return  "/v2/cas/cas_recbill/recbill_querystatus";
            case "cas_paybill":
                return "/v2/cas/cas_paybill/paybill_querystatus";
            case "cas_cashmgtinit":
                return  "/v2/cas/cas_cashmgtinit/cashmgtinit_queryinit";
            default:
                return null;
        }
    }

    /**
     * 获取目标单据状态
     * @param formId 单据form
     * @param targBillIds 目标单据id
     * @param tenant_target 目标租户
     *
     * @return   目标单据状态map
     */
    public  Map<String,String> getTargBillStatus(String formId,Set<Long> targBillIds,CtsyTenant tenant_target){
        // No ids, or no endpoint, means no remote call and an empty result.
        if(targBillIds == null || targBillIds.size() == 0){
            return  new HashMap<>(0);
        }
        String apiUrl = getApiUrl(formId);
        if(StringUtils.isBlank( apiUrl )){
            return  new HashMap<>(0);
        }
        Map<String,Object> params = new HashMap<>(16);
        params.put("id",new ArrayList<>(targBillIds));
        // Queries the target tenant's endpoint with the id list, naming billstatus as the value to
        // read.
        return BillTransXnyosCommon.getQueryApiMaps(tenant_target,apiUrl,"billstatus",params);
    }

    /**
     * 获取源单据状态
     * @param formId   检查表单
     * @param tenant_Login  登陆租户
     * @return   源单据状态
     */
    private  List<DynamicObject> getSrcBillStatus(String formId,CtsyTenant tenant_Login,Set<Long> orgIds){
        String orgField = getOrgField(formId,tenant_Login);
        // Only source bills whose transstatus is "3" are checked; without orgIds, every such bill
        // of the form is queried.
        QFilter filters = new QFilter("transstatus","=","3");
        if (orgIds !=null && orgIds.size() > 0){
            filters.and(new QFilter(orgField,"in",orgIds)) ;
        }
        log.error("BillTransCheckService.getSrcBillStatus.filter：{}",filters.toString());
        String statusField = BillTransXnyosCommon.getStatusField(formId);
        // The id, billno and form-specific status column selected here are the values
        // checkSrcTargetStatus reads.
        String selectors = "id,billno, org, org.id,"+statusField ;
        return QueryServiceHelper.query(formId,selectors,filters.toArray());
    }


    /**
     * 校验单据是否允许付款
     * @param billDatas   付款单据
     * @return    map[单据id,是否允许付款]
     */
    public   Map<Long, Boolean>  checkAllowPay(DynamicObject[] billDatas){
        // Null or empty input returns an empty map without any query.
        if (billDatas == null || billDatas.length == 0 ){
            return new HashMap<>(0);
        }
        Map<Long, Boolean> tenantAllowPays = getTenantAllowPay();
        log.error("BillTransCheckService.tenantAllowPays：{}",tenantAllowPays.toString());
        CtsyTenant tenant_login = BillTransXnyosCommon.getLoginTenant();
        Boolean isMainAllow = true;
        // The login tenant's flag comes from its cas_tenantpayset entry. It is false when there is
        // no login tenant or no enabled setting that allows payment.
        Boolean isLoginAllow = allowPay(tenant_login, tenantAllowPays);
        log.error("BillTransCheckService.checkAllowPay：{},{}",isMainAllow,isLoginAllow);
        Map<Long, Boolean> returns = new HashMap<>(billDatas.length);
        for (DynamicObject billData : billDatas) {
            // A bill with a non-blank transbillid is always allowed, e.g. "123" gives true. A bill
            // without the property, or with a blank value, takes the login tenant's flag.
            String transBillId =  billData.containsProperty("transbillid") ? billData.getString("transbillid") : null ;
            if (StringUtils.isBlank( transBillId )){
                returns.put( billData.getLong( "id" ),isLoginAllow);
                continue;
            }
            returns.put( billData.getLong( "id" ), true);
        }
        return returns;
    }

    /**
     * 判断tenant租户是否允许付款
     * @param tenant 租户
     * @param tenantAllowPays  租户付款设置
     * @return  是否允许付款
     */
    private boolean allowPay(CtsyTenant tenant, Map<Long, Boolean> tenantAllowPays) {
        if (tenant == null){
            return false;
        }
        Long tenantId = getTenantId(tenant);
        log.error("BillTransCheckService.allowPay：{}",tenantId);
        // A tenant with no entry in the map is not allowed; otherwise the stored flag decides.
        return  tenantAllowPays.get(tenantId)!= null && tenantAllowPays.get(tenantId);
    }

    /**
     * 获取租户id
     * @param tenant    租户
     * @return   租户id
     */
    private Long getTenantId(CtsyTenant tenant) {
        if (tenant == null){
            return 0L;
        }
        // Matches ctsy_tenant on tenant id and the account id as a string. If several rows match,
        // the last one read wins; if none match, the result is 0.
        QFilter filters = new QFilter("tenantid","=",tenant.getTenantId()) ;
        filters.and(new QFilter("accountid","=", String.valueOf(tenant.getAccountId())));
        log.error("BillTransCheckService.getTenantId.filter：{}",filters.toString());
        Long returns = 0L;
        try (DataSet datas = QueryServiceHelper.queryDataSet("getTenantId", "ctsy_tenant",
                "id", filters.toArray(), null)) {
            for (Row row : datas) {
                returns = row.getLong("id");
            }
        }
        log.error("BillTransCheckService.getTenantId：{}",returns);
        return returns;
    }

    /**
     * 查询已启用且允许付款的租户付款设置，同一租户多条时后者覆盖前者
     * @return  返回租户id和付款设置
     */
    private Map<Long, Boolean> getTenantAllowPay() {
        // Rows are keyed by the referenced tenant's id, the same id getTenantId resolves, so
        // allowPay can match them.
        QFilter filters = new QFilter( "enable","=","1" ) ;
        filters.and(new QFilter( "allowpay","=","1" ));
        log.info("getTenantAllowPay.filter:{}",filters.toString());
        String selFields = "tenant.id,allowpay";
        Map<Long, Boolean> returns = new HashMap<>(16);
        try (DataSet datas = QueryServiceHelper.queryDataSet("getTenantAllowPay", "cas_tenantpayset", selFields,
                filters.toArray(), null)) {
            for (Row row : datas) {
                returns.put( row.getLong( "tenant.id" ), row.getBoolean( "allowpay" ) );
            }
        }
        return returns;
    }
}
