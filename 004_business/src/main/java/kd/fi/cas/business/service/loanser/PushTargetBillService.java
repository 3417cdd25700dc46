/*
 * Turns a JSON push request into cashier payment or receipt bills. push reads the source bill ids
 * and the operation type, then calls pushAndSave twice for each id: once for the financing-side
 * source entity and once for the investment-side source entity. pushAndSave checks that the source
 * bill has a main organization, pushes it through BOTP, and buffers the single target bill and its
 * source link in instance fields. push resets these fields on each call, saves the buffered bills
 * and their links in one new transaction, and returns the per-id error messages as JSON.
 */
package kd.fi.cas.business.service.loanser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.bean.RpcStatus;
import kd.fi.cas.business.service.bean.loanser.PushInfo;
import kd.fi.cas.business.service.bean.loanser.PushOperate;
import kd.fi.cas.business.service.bean.loanser.PushResult;
import kd.fi.cas.enums.CasEntityEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 下推目标单据服务
 * <p>
 *     根据传入的单据与操作类型，下推生成出纳付款单或收款单并保存关联关系；
 *     下推失败的信息按源单id收集后随结果返回
 * </p>
 */
public class PushTargetBillService {
    /**
     * Target bills buffered by pushAndSave for one batch save. They are split by target entity:
     * payment bills go here and every other target goes to saveTargetRecBills.
     */
    private List<DynamicObject> saveTargetPayBills;
    private List<DynamicObject> saveTargetRecBills;
    /**
     * Keys are the id-only source objects built in pushAndSave, and values are their pushed
     * targets. The links are written only after the bills themselves are saved.
     */
    private Map<DynamicObject, DynamicObject> relationPayMap;
    private Map<DynamicObject, DynamicObject> relationRecMap;
    /**
     * Holds failure messages by source id. Each id can collect up to two messages, one from each
     * pushAndSave call made for it.
     */
    private Map<Object, List<String>> errorInfoMap;

    private static Log logger = LogFactory.getLog(PushTargetBillService.class);
    public String push(String reqStr){
        logger.info("PushTargetBillService push req:{}", reqStr);
        // The status stays SUCCESS in the code shown here; failures of single bills show up only
        // in errorInfoMap.
        PushResult result = new PushResult(RpcStatus.SUCCESS);

        // 解析反序列化
        PushInfo pushInfo = (PushInfo) SerializationUtils.fromJsonString(reqStr, PushInfo.class);
        List<Object> sourceBillIds = pushInfo.getBillIds();

        // A null or empty id list returns success at once, without resetting the buffers.
        if (sourceBillIds == null || sourceBillIds.size()<=0){
            return SerializationUtils.toJsonString(result);
        }

        saveTargetPayBills = new ArrayList<>(sourceBillIds.size());
        saveTargetRecBills = new ArrayList<>(sourceBillIds.size());
        relationPayMap = new HashMap<>(sourceBillIds.size());
        relationRecMap = new HashMap<>(sourceBillIds.size());
        errorInfoMap = new HashMap<>(sourceBillIds.size());

        // An operation other than the three handled below leaves every buffer empty, so nothing is
        // saved and an empty error map is returned.
        PushOperate operate = pushInfo.getOperate();
        // 迭代下推、构建单据组装并绑定关系
        for (Object sourceBillId:sourceBillIds){
            // 根据不同操作类型确定下推目标类型
            if (PushOperate.loan == operate){
                // For example, with loan and id 7: cfm_loanbill 7 becomes a receipt bill if its
                // company is set, and cim_invest_loanbill 7 becomes a payment bill if its loanorg
                // is set.
                pushAndSave("cfm_loanbill", CasEntityEnum.RECBILL.getValue(), sourceBillId, "company");
                pushAndSave("cim_invest_loanbill", CasEntityEnum.PAYBILL.getValue(), sourceBillId, "loanorg");
            }
            else if (PushOperate.repay == operate){
                pushAndSave("cfm_repaymentbill", CasEntityEnum.PAYBILL.getValue(), sourceBillId, "company");
                pushAndSave("cim_invest_repaybill", CasEntityEnum.RECBILL.getValue(), sourceBillId, "loanorg");
            }
            else if (PushOperate.interest == operate){
                pushAndSave("cfm_interestbill", CasEntityEnum.PAYBILL.getValue(), sourceBillId, "company");
                pushAndSave("cim_invest_interestbill", CasEntityEnum.RECBILL.getValue(), sourceBillId, "loanorg");
            }
        }

        // The save runs in its own new transaction. A failure in any save or link rolls back both
        // bill types and is rethrown, unlike push failures, which are only collected.
        TXHandle tx = TX.requiresNew();
        try {
            //批量保存付款单和关联关系
            if (saveTargetPayBills.size() > 0){
                SaveServiceHelper.save(saveTargetPayBills.toArray(new DynamicObject[0]));
                for (Map.Entry<DynamicObject, DynamicObject> entry : relationPayMap.entrySet()) {
                    CasBotpHelper.saveRelation(entry.getKey(), entry.getValue());
                }
            }

            //批量保存收款单和关联关系
            if (saveTargetRecBills.size()>0){
                SaveServiceHelper.save(saveTargetRecBills.toArray(new DynamicObject[0]));
                for (Map.Entry<DynamicObject, DynamicObject> entry: relationRecMap.entrySet()) {
                    CasBotpHelper.saveRelation(entry.getKey(), entry.getValue());
                }
            }
        }
        catch (Exception e){
            tx.markRollback();
            throw e;
        }
        finally {
            tx.close();
        }

        result.setErrorInfoMap(errorInfoMap);
        String resultStr = SerializationUtils.toJsonString(result);
        logger.info("PushTargetBillService push resp:"+resultStr);
        return resultStr;
    }

    /**
     * Catches every exception, including its own two checks, and records its message under
     * sourcePk, so a failed bill never stops the others.
     */
    private void pushAndSave(String sourceEntityName, String targetEntityName, Object sourcePk, String mainOrgFieldName){
        try {
            // <1>check 是否有主组织
            boolean isPush = QueryServiceHelper.exists(sourceEntityName, new QFilter[]{new QFilter("id","=",sourcePk), new QFilter(mainOrgFieldName, "!=", 0L)});
            if (!isPush){
                return;
            }
            // <2>botp下推
            DynamicObject sourceBill = BusinessDataServiceHelper.newDynamicObject(sourceEntityName);
            sourceBill.set("id", sourcePk);
            DynamicObject[] targetBills = CasBotpHelper.push(sourceBill, targetEntityName);
            // No target at all, or more than one target, counts as a failure.
            if (null==targetBills || targetBills.length == 0){
                throw new KDBizException(String.format(ResManager.loadKDString("出纳下推%s失败。", "PushTargetBillService_0", "fi-cas-business",  new Object[0]), CasEntityEnum.getName(targetEntityName)));
            }
            else if(targetBills.length > 1){
                throw new KDBizException(String.format(ResManager.loadKDString("下推出纳%s数量大于1，请检查BOTP配置。", "PushTargetBillService_1", "fi-cas-business",  new Object[0]), CasEntityEnum.getName(targetEntityName)));
            }
            // <3>存储
            if (CasEntityEnum.PAYBILL.getValue().equals(targetEntityName)){
                saveTargetPayBills.add(targetBills[0]);
                relationPayMap.put(sourceBill, targetBills[0]);
            }
            else {
                saveTargetRecBills.add(targetBills[0]);
                relationRecMap.put(sourceBill, targetBills[0]);
            }
        }
        catch (Exception e){
            // Appends to the list of messages already held for this id instead of replacing it.
            List<String> errorInfos = errorInfoMap.get(sourcePk);
            if (null == errorInfos){
                errorInfos = new ArrayList<>(2);
            }
            errorInfos.add(e.getMessage());
            errorInfoMap.put(sourcePk, errorInfos);
        }
    }
}
