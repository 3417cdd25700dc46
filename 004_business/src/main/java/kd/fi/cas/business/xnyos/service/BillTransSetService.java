/*
 * Builds the bill transfer settings for one bill type and operation from the cas_billtransset
 * configuration form. getBillTransSetEntity resolves the login tenant. It then merges three things
 * into one BillTransSetEntity: push-point rows, API rows, and header settings (org field, async
 * flag, business type numbers). Every query filters on the bill type, enable = "1" and isgroup
 * equal to the main-tenant flag, so main and non-main tenants read separate configuration records.
 * getCheckSet and the Set-returning getBillTransPointSet are independent lookups on the same form.
 * Business types come from a plain SQL read of a link table, followed by an ORM query of the
 * linked base data.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetCheckEntity;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

public class BillTransSetService {
    private static Log log = LogFactory.getLog(BillTransSetService.class);

    /**
     * Holder idiom: the instance is created when getInstance first touches Singleton, and JVM
     * class initialisation guarantees a single instance without locking.
     */
    static class Singleton {
        private static BillTransSetService instance = new BillTransSetService();
    }
    public static BillTransSetService getInstance() {
        return Singleton.instance;
    }

    /**
     * 获取单据传输设置
     */
    public BillTransSetEntity getBillTransSetEntity(String opKey,String billType,boolean isEvent) {
        // Bill type and op key are set before the tenant check. Callers still get null, not this
        // object, when no login tenant is found.
        BillTransSetEntity returns = new BillTransSetEntity();
        returns.setBillType(billType);
        returns.setOpKey(opKey);

        log.info("getBillTransSetEntity.begin.");

        final CtsyTenant login_tenant = BillTransXnyosCommon.getLoginTenant();
        if (login_tenant == null) {
            log.info("BillTransXnyosUtils.getBillTransSetEntity.tenant:{} is null.", RequestContext.get().getOrgId());
            return null;
        }

        boolean isMainTenant = BillTransXnyosCommon.isMainTenant(login_tenant);

        returns.setTenant_login(login_tenant);
        returns.setMainTenant(isMainTenant);
        // The source-tenant flag depends on both the bill type and the main-tenant flag, so the
        // same bill type can be source for one tenant kind and not the other.
        returns.setSrcTenant(BillTransXnyosCommon.isSrcTenant(billType, isMainTenant));

        // Both lists use the same isEvent value and the same opKey, so event and non-event
        // configurations never mix and each list holds only entries for this operation.
        returns.setSetPointEntity(getBillTransPointSet(opKey, billType, isMainTenant, isEvent));
        returns.setSetApiEntitys(getBillTransApiSet(opKey, billType, isMainTenant, isEvent));

        // 公司字段、异步执行、业务类型
        this.setBillTransHeadSet(billType,isMainTenant,returns);

        // 需要处理的按钮
        Set<String> needDoOps_push = returns.getSetPointEntity().stream().map(o -> o.getOpKey()).collect(Collectors.toSet());
        Set<String> needDoOps_api = returns.getSetApiEntitys().stream().map(o -> o.getOpKey()).collect(Collectors.toSet());

        // Both queries already filter on opKey, so this is true exactly when at least one push or
        // API entry exists. Example: one push entry with setkey "submit" for opKey "submit" gives
        // true, and no entries in either list gives false.
        returns.setOnlyValiad(needDoOps_push.contains(opKey) || needDoOps_api.contains(opKey));

        log.info("getBillTransSetEntity.end:{}", SerializationUtils.toJsonString(returns));

        return returns;
    }

    /**
     * 获取单据传输校验规则
     */
    public BillTransSetCheckEntity getCheckSet(String opKey,String billType,boolean isMainTenant) {

        // Only check entries matching this operation with isvalidatecheck = "1" count. queryOne
        // yields a single row even if several entries match.
        QFilter filters = new QFilter("transferbilltype","=",billType);
        filters.and(new QFilter("enable","=","1"));
        filters.and(new QFilter("isgroup","=",isMainTenant));
        filters.and(new QFilter("transcheckentry.checkopkey","=",opKey));
        filters.and(new QFilter("transcheckentry.isvalidatecheck","=","1"));

        log.info("getCheckSet.filter:{}", filters.toString());

        String selFields = "transcheckentry.ischeckexist as ischeckexist,"
                + "transcheckentry.ischeckexistbill as ischeckexistbill,"
                + "transcheckentry.ischeckbillstatus as ischeckbillstatus,"
                + "transcheckentry.ischeckallowpay as ischeckallowpay";

        DynamicObject data = QueryServiceHelper.queryOne("cas_billtransset",selFields,filters.toArray());

        BillTransSetCheckEntity returns = new BillTransSetCheckEntity();
        // When no configuration matches, the entity is returned without any of its check setters
        // called.
        if(data != null) {
            returns.setCheckExist(data.getBoolean("ischeckexist"));
            returns.setCheckExistBill(data.getBoolean("ischeckexistbill"));
            returns.setCheckBillStatus(data.getBoolean("ischeckbillstatus"));
            returns.setCheckAllowPay(data.getBoolean("ischeckallowpay"));
        }
        return returns;
    }

    /**
     * With no header row, business type becomes an empty list and the async flag and org field are
     * left untouched on transSet.
     */
    private void setBillTransHeadSet(String billType,boolean isMainTenant,BillTransSetEntity transSet){
        DynamicObject data = getOrgField(billType, isMainTenant);
        List<String> businessTypeList = new ArrayList<>(16);
        if(data != null){
            // The header id is the fid key used to find linked business types in the per-bill-type
            // link table.
            businessTypeList = dealBusinessType(billType,data.getLong("id"));
            transSet.setAsync(data.getBoolean("isasync"));
            transSet.setOrgField(data.getString("orgfield"));
        }
        transSet.setBusinessType(businessTypeList);
    }
    /**
     * 获取公司字段
     */
    public DynamicObject getOrgField(String billType,boolean isMainTenant) {
        // Returns the header row only (id, orgfield, isasync), or null when no enabled
        // configuration exists for this bill type and tenant kind.
        QFilter filters = new QFilter("transferbilltype","=",billType);
        filters.and(new QFilter("enable","=","1"));
        filters.and(new QFilter("isgroup","=",isMainTenant));

        log.info("getBillTransHeadSet.filter:{}", filters.toString());

        String selFields = "id,orgfield as orgfield,isasync";

        return QueryServiceHelper.queryOne("cas_billtransset",selFields,filters.toArray());
    }

    /**
     * 获取单据传输推送设置
     */
    public List<BillTransSetPointEntity> getBillTransPointSet(String opKey,String billType,boolean isMainTenant,boolean isEvent) {
        QFilter filters = new QFilter("transferbilltype","=",billType);
        filters.and(new QFilter("enable","=","1"));
        filters.and(new QFilter("isgroup","=",isMainTenant));
        filters.and(new QFilter("transsetentry.isvalidate","=","1"));
        filters.and(new QFilter("transsetentry.dotransfer","=","1"));
        // isEvent is compared as the string "1" or "0", matching how the other flags here are
        // compared.
        filters.and(new QFilter("transsetentry.isevent","=",isEvent?"1":"0"));
        filters.and(new QFilter("transsetentry.setkey","=",opKey));

        log.info("getBillTransSet.filter:{}", filters.toString());

        String selFields = "id,"
                + "orgfield as orgfield,"
                + "isasync,"
                + "transsetentry.setkey as opkey,"
                + "transferbilltype as sourcebilltype,"
                + "transsetentry.dotransfer as isdotrans,"
                + "transsetentry.targetbilltype as targetbilltype";

        List<BillTransSetPointEntity> returns = new ArrayList<>(16);
        // Rows come in transsetentry.seq order, so the list keeps the configured entry order.
        // try-with-resources closes the DataSet even if mapping a row throws.
        try(DataSet datas = QueryServiceHelper.queryDataSet("getBillTransSet","cas_billtransset",selFields,filters.toArray(),"transsetentry.seq")){

            for(Row row : datas) {
                BillTransSetPointEntity transetpoint = new BillTransSetPointEntity();
                transetpoint.setOpKey(row.getString("opkey"));
                transetpoint.setDoTransfer(row.getBoolean("isdotrans"));
                // sourcebilltype is an alias of transferbilltype, so it always equals the billType
                // argument because of the first filter.
                transetpoint.setSourceBillType(row.getString("sourcebilltype"));
                transetpoint.setTargetBillType(row.getString("targetbilltype"));

                returns.add(transetpoint);
            }
        }
        return returns;
    }

    /**
     * 获取单据传输推送设置
     */
    public Set<String> getBillTransPointSet(String billType,boolean isMainTenant) {
        // Unlike the list overload, this has no opKey or isEvent filter. It returns every
        // operation key with a valid, transferring entry, event or not. The HashSet drops
        // duplicates and the seq order.
        QFilter filters = new QFilter("transferbilltype","=",billType);
        filters.and(new QFilter("enable","=","1"));
        filters.and(new QFilter("isgroup","=",isMainTenant));
        filters.and(new QFilter("transsetentry.isvalidate","=","1"));
        filters.and(new QFilter("transsetentry.dotransfer","=","1"));

        log.info("getBillTransPointSet.filter:{}", filters.toString());

        String selFields = "transsetentry.setkey as opkey";

        Set<String> returns = new HashSet<>(16);
        try(DataSet datas = QueryServiceHelper.queryDataSet("getBillTransSet","cas_billtransset",selFields,filters.toArray(),"transsetentry.seq")){

            for(Row row : datas) {
                returns.add(row.getString("opkey"));
            }
        }
        return returns;
    }

    /**
     * 获取单据传输 API
     */
    private List<BillTransSetApiEntity> getBillTransApiSet(String opKey,String billType,boolean isMainTenant,boolean isEvent) {
        // API entries are filtered the same way as push points but on their own entry columns:
        // apikey must equal opKey, isvalidateapi = "1", and iseventapi matches isEvent.
        QFilter filters = new QFilter("transferbilltype","=",billType);
        filters.and(new QFilter("enable","=","1"));
        filters.and(new QFilter("isgroup","=",isMainTenant));
        filters.and(new QFilter("transapientry.apikey","=",opKey));
        filters.and(new QFilter("transapientry.isvalidateapi","=","1"));
        filters.and(new QFilter("transapientry.iseventapi","=",isEvent?"1":"0"));

        log.info("getBillTransApiSet.filter:{}", filters.toString());

        String selFields = "transapientry.apikey as opkey,"
                + "transapientry.apikey_recept as opkey_recept,"
                + "transapientry.isback as isback";

        List<BillTransSetApiEntity> returns = new ArrayList<>(16);
        try(DataSet datas = QueryServiceHelper.queryDataSet("getBillTransApiSet","cas_billtransset",selFields,filters.toArray(),"transapientry.seq")){

            for(Row row : datas) {
                BillTransSetApiEntity transet = new BillTransSetApiEntity();
                transet.setOpKey(row.getString("opkey"));
                transet.setRecept_opKey(row.getString("opkey_recept"));
                transet.setIsback(row.getBoolean("isback"));

                returns.add(transet);
            }
        }
        return returns;
    }

    /**
     * Only receipt and payment bills have a business-type link table. Any other bill type gets an
     * empty list without querying.
     */
    private List<String> dealBusinessType(String billType,Long transetId) {
        switch (billType){
            case "cas_recbill":
                return getBusinessTypeList(transetId,"t_cas_billtranset_rectype","cas_receivingbilltype");
            case "cas_paybill":
                return getBusinessTypeList(transetId,"t_cas_billtranset_paytype","cas_paymentbilltype");
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 查询业务类型
     */
    private List<String> getBusinessTypeList(Long transetId,String tableName,String entityName) {
        ArrayList<Long> baseDataIDs = new ArrayList<>();
        // The link table rows for this header id hold the base data ids of the selected business
        // types. They are read through the fi route.
        String sql = "select fid,fbasedataid from " + tableName + " where fid = " + transetId;
        try(DataSet queryDataSet = DB.queryDataSet("queryTransBusinessSet", new DBRoute("fi"), sql)){
            if (queryDataSet != null && !queryDataSet.isEmpty()) {
                for (Row row : queryDataSet) {
                    baseDataIDs.add(row.getLong("fbasedataid"));
                }
            }
        }

        // Only enabled business types are kept, and only their numbers are returned.
        QFilter filters = new QFilter("id", "in", baseDataIDs);
        filters.and("enable","=",'1');
        DynamicObjectCollection recTypes = QueryServiceHelper.query(entityName,"id,number,name,biztype",new QFilter[]{filters});

        if(recTypes != null) {
            return recTypes.stream().map(o -> o.getString("number")).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }
}
