/*
 * Builds write-back payloads from receipt bills when they are received or when the receipt is
 * cancelled, and registers them with distributed-transaction services of other applications. Bills
 * whose hotaccount is "2" are skipped throughout. getDetailMap turns each entry into a detail map,
 * which is routed by source or core bill type into sales order, sales contract or performance-plan
 * lists, each sent to a fixed service. Afterwards coreBillSettingWriteBack loads configured
 * write-back settings for the entries' core bill types and sends one grouped payload per setting
 * to the service named in it. Before each registration, a global session is begun if the current
 * context has none. invoke is a separate dispatcher that runs calls to clouds other than "fi" in a
 * new local transaction.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 销售核销回写帮助类
 */
public class RecSaleServiceHelper{
    private static final Log LOGGER = LogFactory.getLog(RecSaleServiceHelper.class);

    /**
     * 销售数据回写 销售单和合同申请金额/收款金额
     * @param infos
     * @param isRec 是否为收款（否则为取消收款）
     */
    @SdkDeprecated
    public static void convertSaleAndContract(DynamicObject[] infos, boolean isRec){
        //要传给销售的数据
        List<Map<String, Object>> saleMapList = new ArrayList<Map<String, Object>>();
        //要传给合同的数据
        List<Map<String, Object>> contractMapList = new ArrayList<Map<String, Object>>();
        // 要传给履约计划的数据
        List<Map<String, Object>> planInMapList = new ArrayList<Map<String, Object>>();
        //参数
        CommonParam saleParam = new CommonParam();
        CommonParam contractParam = new CommonParam();
        CommonParam planInParam = new CommonParam();
        //加入各种参数
        for(DynamicObject info:infos){
            //如果是虚拟单据不做处理
            if("2".equals(info.getString("hotaccount"))){
                // The same bills are also excluded in coreBillSettingWriteBack, so they produce no
                // write-back at all.
                continue;
            }
            //来源单据类型
            String sourceBillType = info.getString("sourcebilltype");
            DynamicObjectCollection collectionEntry = info.getDynamicObjectCollection("entry");
            // An index loop is used so each entry's 1-based row number can be passed along; for
            // example, the third row gets entrySeq 3.
            for(int i = 0 ; i < collectionEntry.size(); i++){
                DynamicObject entry = collectionEntry.get(i);
                Map<String, Object> saleMap = new HashMap<String, Object>();
                Map<String, Object> contractMap = new HashMap<String, Object>();
                Map<String, Object> planInMap = new HashMap<String, Object>();
                //核心单据类型
                String coreBillType = entry.getString("e_corebilltype");
                // 注入行号，方便同步报错时定位问题
                int entrySeq = i + 1;
                // A sales-order line, found by header source type or entry core type, is written
                // to both the sales order and the contract using two separate maps. Each
                // getDetailMap call draws its own global uniquekey, so the two payloads never
                // share one. Core types other than the three listed are not sent here, though a
                // configured setting may still pick them up later.
                if("sm_salorder".equals(sourceBillType) || "sm_salorder".equals(coreBillType)){
                	getDetailMap(info,entry,saleMap,isRec,entrySeq);
                	saleMapList.add(saleMap);
                    getDetailMap(info,entry,contractMap,isRec,entrySeq);
                    contractMap.put("contractID", entry.getLong("conbillid")); //合同id
                    contractMap.put("contractEntryID", entry.getLong("conbillentryid")); //合同分录id
                    contractMapList.add(contractMap);
                } else if ("conm_salcontract".equals(coreBillType)) {
                    getDetailMap(info,entry,contractMap,isRec,entrySeq);
                    contractMap.put("contractID", entry.getLong("conbillid")); //合同id
                    contractMap.put("contractEntryID", entry.getLong("conbillentryid")); //合同分录id
                    contractMapList.add(contractMap);
                } else if ("mscon_performplanin".equals(coreBillType)) {
                    getDetailMap(info, entry, planInMap, isRec, entrySeq);
                    planInMapList.add(planInMap);
                }
            }
        }
        //销售入参赋值
        saleParam.put("method", "wbSOAmount");
        saleParam.put("list", saleMapList);
        //合同入参赋值
        contractParam.put("method", "wbSalContAmount");
        contractParam.put("list", contractMapList);
        // 履约计划登记入参复制
        planInParam.put("list", planInMapList);
        //销售数据回写
		if(CasHelper.isNotEmpty(saleParam) && saleMapList.size() > 0) {
			// An empty list skips registration. When the context has no session, a named global
			// session is begun on the cas route before the service is registered.
			ECSession dtxSession = (ECSession)DtxContext.getDtxSession();
			if (null == dtxSession) {
        		//没有分布式事务会话时，手动开启
				ECGlobalSession.begin("rec_wbsoamount", DBRoute.of("cas"), true);
            }
			// The sales payload goes to cloud "scmc", app "sm", service "SalWbService" with method
			// "wbSOAmount".
			ECGlobalSession.register("scmc", "sm", "SalWbService", saleParam, null, "");
		}
        //销售合同数据回写
        if(CasHelper.isNotEmpty(contractParam) && contractMapList.size() > 0) {
			ECSession dtxSession = (ECSession)DtxContext.getDtxSession();
			if (null == dtxSession) {
        		//没有分布式事务会话时，手动开启
				ECGlobalSession.begin("rec_wbconamount", DBRoute.of("cas"), true);
            }
			// The contract payload goes to cloud "scmc", app "conm", service "SalConmService" with
			// method "wbSalContAmount".
			ECGlobalSession.register("scmc", "conm", "SalConmService", contractParam, null, "");
		}
        //履约计划登记回写
        if(CasHelper.isNotEmpty(planInParam) && planInMapList.size() > 0) {
            // Unlike the sales and contract parameters, the performance-plan parameter carries
            // only the list and no "method" key.
            ECSession dtxSession = (ECSession)DtxContext.getDtxSession();
            if (null == dtxSession) {
                //没有分布式事务会话时，手动开启
                ECGlobalSession.begin("rec_wbperformplanin", DBRoute.of("cas"), true);
            }
            ECGlobalSession.register("conc", "conp", "RecRegisterService", planInParam, null, "");
        }

        //根据核心单据回写配置回写其他关联系统
        coreBillSettingWriteBack(infos,isRec);
    }

    /**
     * 回写其他关联系统
     * @param infos
     * @param isRec
     */
    private static void coreBillSettingWriteBack(DynamicObject[] infos, boolean isRec) {
        //排除虚拟单据
        List<DynamicObject> recBills = Arrays.stream(infos)
                .filter(s -> !"2".equals(s.getString("hotaccount")))
                .collect(Collectors.toList());

        // Gathers each distinct e_corebilltype across the remaining bills, so every setting is
        // loaded once.
        Set<String> coreBillTypeSet = new HashSet<>(16);
        //第一步收集上游核心单据类型
        for(DynamicObject recBill : recBills){
            //单据行
            DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
            Set<String> collectSet = entrys.stream().map( s -> s.getString("e_corebilltype")).collect(Collectors.toSet());
            coreBillTypeSet.addAll(collectSet);
        }
        //第二步通过核心单据类型加载业务配置
        Map<String,Pair<List<Map<String, Object>>,CommonParam>> coreBillTypeMap = new HashMap<>(16);
        List<DynamicObject> writeBackSetting = CoreBillSettingHelper.loadRecWriteBackInfo(coreBillTypeSet);
        // Settings are keyed by their number, which is matched against e_corebilltype;
        // Collectors.toMap throws IllegalStateException if two settings share a number.
        Map<String, DynamicObject> backCoreBillType = writeBackSetting.stream().collect(
                Collectors.toMap(s -> s.getString("number"), Function.identity()));

        // When no setting exists for any collected type, nothing is registered.
        if(backCoreBillType.size() <= 0){
            return;
        }
        //第三步循环收款单根据核心单据类型分组数据
        for(DynamicObject recBill : recBills){
            //单据行
            DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
            for(int i = 0; i < entrys.size(); i++){
                DynamicObject entry = entrys.get( i);
                Map<String, Object> detailMap = new HashMap<String, Object>();
                //核心单据类型
                String coreBillType = entry.getString("e_corebilltype");
                // Groups are created lazily and only for types that have a setting; entries of
                // other types are skipped. A type seen on several bills shares one group, so one
                // payload per type is sent across all bills.
                if(backCoreBillType.containsKey(coreBillType) && !coreBillTypeMap.containsKey(coreBillType)){
                    coreBillTypeMap.put(coreBillType,Pair.of(new ArrayList<>(),new CommonParam()));
                }
                if(coreBillTypeMap.containsKey(coreBillType)){
                    Pair<List<Map<String, Object>>,CommonParam> pair = coreBillTypeMap.get(coreBillType);
                    // 注入行号，方便同步报错时定位问题
                    int entrySeq = i + 1;
                    // entrySeq restarts at 1 for each bill; for example, the second row of any
                    // bill gets 2.
                    getDetailMapBySetting(recBill,entry,detailMap,isRec,entrySeq,backCoreBillType.get(coreBillType));
                    pair.getLeft().add(detailMap);
                }
            }
        }
        //第四步按配置回写分组后的数据
        for (DynamicObject writeBack : writeBackSetting) {
            String coreNumber = writeBack.getString("number");
            // Settings were loaded for types collected from these same entries, so each setting is
            // expected to have a group here.
            Pair<List<Map<String, Object>>,CommonParam> pair = coreBillTypeMap.get(coreNumber);
            CommonParam param = pair.getRight();
            param.put("list", pair.getLeft());

            String method = writeBack.getString("backmethodname");
            // Without a backmethodname, the parameter carries only the list.
            if(CasHelper.isNotEmpty(method)) {
                param.put("method",method);
            }

            //没有分布式事务会话时，手动开启
            ECSession dtxSession = (ECSession)DtxContext.getDtxSession();
            if (null == dtxSession) {
                // The session name comes from the setting's backkdtxnumber rather than a fixed
                // name.
                ECGlobalSession.begin(writeBack.getString("backkdtxnumber"), DBRoute.of("cas"), true);
            }
            ECGlobalSession.register(writeBack.getString("backcloud")
                    ,writeBack.getDynamicObject("backappid").getString("number")
                    ,writeBack.getString("backservicename")
                    , param, null, "");
        }
    }

    /**
     * 根据核心单据配置封装信息
     * @param recBill
     * @param entry
     * @param detailMap
     * @param isRec
     * @param entrySeq
     * @param setting
     */
    private static void getDetailMapBySetting(DynamicObject recBill, DynamicObject entry, Map<String, Object> detailMap, boolean isRec, int entrySeq, DynamicObject setting) {
        // The common keys are put first. CoreBillSettingHelper writes afterwards, so any key it
        // writes under the same name replaces these values.
        long uniquekey = DB.genGlobalLongId();
        detailMap.put("uniquekey", uniquekey);
        detailMap.put("operate", isRec ? "receivingrec" : "cancelrec");
        detailMap.put("entityNumber", recBill.getDynamicObjectType().getName() );
        detailMap.put("accessType", "REC");
        CoreBillSettingHelper.setRecWriteBackInfo(recBill,entry,detailMap,entrySeq,setting);
    }

    /**
     * 封装信息
     * @param info
     * @param entry
     * @param detail
     * @param isRec
     * @param entrySeq
     */
    public static void getDetailMap(DynamicObject info,DynamicObject entry,Map<String, Object> detail, boolean isRec, int entrySeq){

        // The payer id is also paired with payertype below to work out internalAsst.
        long payer = info.getLong("payer"); //业务往来单位
        detail.put("asstactID", payer);
        detail.put("confirmLogo", info.getBoolean("confirmlogo"));
        DynamicObject currency = info.getDynamicObject("currency"); //币别
        // A missing currency or settlement type becomes 0L rather than null.
        detail.put("currencyId", currency != null?currency.getPkValue():0L);
        DynamicObject settleType = info.getDynamicObject("settletype");
        detail.put("settleTypeId", settleType != null?settleType.getPkValue():0L);
        detail.put("payeeDate", info.getDate("payeedate"));//我方收款日期
        detail.put("operate", isRec ? "receivingrec" : "cancelrec");
        detail.put("entityNumber", info.getDynamicObjectType().getName() );
        detail.put("pkId", info.getPkValue());
        detail.put("recBillNo", info.getString("billno"));
        // Each entry must have a receiving type, because getString is called on it directly.
        String bizType = entry.getDynamicObject("e_receivingtype").getString("biztype"); //收款类型的业务类型
        detail.put("bizType", bizType);
        // This value is null when the payer type is employee, company or other.
        detail.put("internalAsst", isExistInternalBusinessUnit(info.getString("payertype"), payer));//是否内部往来单位
        long uniquekey = DB.genGlobalLongId();
        detail.put("uniquekey", uniquekey);
        detail.put("recMainBillEntity", entry.getString("e_corebilltype")); //回写单据实体编码
        String coreBillId = entry.getString("e_corebillid");
        // e_corebillid is held as a string: an empty value gives 0, and otherwise it is parsed to
        // a long, for example "123" gives 123.
        detail.put("recMainBillID", CasHelper.isNotEmpty(coreBillId) ? Long.parseLong(coreBillId) : 0L); //主单据ID
        detail.put("recMainBillEntryID", entry.getLong("e_corebillentryid")); //主单据分录ID
        DynamicObject settleOrg = entry.getDynamicObject("e_settleorg");
        Long settleOrgID = CasHelper.isNotEmpty(settleOrg) ? settleOrg.getLong("id") : 0L;
        detail.put("settleOrgID", settleOrgID);//结算组织
        detail.put("accessType", "REC");
        BigDecimal receivableamt = entry.getBigDecimal("e_receivableamt");//收款金额
        // e_receivableamt of 500 is sent as 500 on receipt and as -500 on cancellation.
        if(isRec){

            detail.put("amount", receivableamt);
        }else{
            detail.put("amount", receivableamt.negate());
        }
        detail.put("entryPkId", entry.getPkValue());
        detail.put("entrySeq", entrySeq);
        detail.put("recMainBillNo", entry.getString("e_corebillno")); //主单据编号
        detail.put("recMainBillEntrySeq", entry.getInt("e_corebillentryseq")); //主单据行号
    }

    /**
     * 判断往来单位是否是内部单位
     * @param entityName
     * @param assIds
     * @return
     */
    public static Boolean isExistInternalBusinessUnit(String entityName,Long assIds){
        // Returns null for three payer types, so callers receive a three-way Boolean: null, TRUE
        // or FALSE.
        if(AsstActTypeEnum.EMPLOYEE.getValue().equals(entityName) || AsstActTypeEnum.COMPANY.getValue().equals(entityName)
                || AsstActTypeEnum.OTHER.getValue().equals(entityName)){
            return null;
        }
        // entityName is the payer type, used directly as the entity to load. The filter looks for
        // a record whose internal_company equals the payer id. Example: payer 300 and a record
        // with internal_company 300 gives TRUE; no such record gives FALSE.
        DynamicObject customerOrSupplier = BusinessDataServiceHelper.loadSingle(entityName,
                "id,internal_company",
                new QFilter[]{new QFilter("internal_company", "=", assIds)});
        if(CasHelper.isNotEmpty(customerOrSupplier) && CasHelper.isNotEmpty(customerOrSupplier.get("internal_company"))){
            return Boolean.TRUE;
        }else{
            return Boolean.FALSE;
        }
    }

    /**
     *
     * @param cloud
     *            目标云标识
     * @param app
     *            目标应用标识
     * @param service
     *            服务标识
     * @param method
     *            方法名
     * @param params
     *            参数
     * @return 返回结果
     */
    protected static <T> T invoke(String cloud, String app, String service, String method, Object... params) {
		// "fi" calls go straight to the dispatcher within the caller's transaction. Other clouds
		// run in a new transaction "recinvokeScmc"; on failure it is marked for rollback, the
		// exception is logged and rethrown, and try-with-resources closes the handle either way.
		// The result is cast unchecked to T.
		if ("fi".equals(cloud)) {
			return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
		} else {
			try(TXHandle tx = TX.requiresNew("recinvokeScmc")){
                try {
                	return (T) DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.info("error message",e);
                    throw e;
                }
            }
		}
    }

}
