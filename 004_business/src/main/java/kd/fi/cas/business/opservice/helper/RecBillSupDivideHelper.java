/*
 * Decides, for a receipt bill (cas_recbill), whether follow-up documents are generated or removed
 * across organizations. The public entry points read org-level system parameters. Parameter cs118
 * gates pushing a virtual receipt through the "push2virtualrec" operation when some entry
 * qualifies. Parameter cs089 gates running "genapbill" when an entry's settlement org differs from
 * the bill org and can be matched by name. Cancelling uses the business-flow tracker: downstream
 * cas_recbill and ap_finapbill bills created from the given entry ids are looked up, each must
 * still be in the saved (draft) status, and then they are deleted and their link records cleared,
 * with the lookup run once for validation and again for deletion.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款单财务组织分摊逻辑
 */
public class RecBillSupDivideHelper {

    private static Log logger = LogFactory.getLog(RecBillSupDivideHelper.class);

    /**
     * 签收操作处理财务组织分摊
     * 核算组织和入账组织相同，走原流程
     * 核算组织和入账组织不相同，生成虚拟收款单
     * 参数：cs118 是否生成虚拟收款单
     * @param recBill
     */
    public static void recBillRecOpDoDivideOp(DynamicObject recBill) {
        // Only the parameter of the bill's "org" is read here, while the entry check inside
        // genVirtualRecBill compares settlement orgs against "openorg" instead.
        if(isOpenSysPush2VirRecParam(recBill)){
            genVirtualRecBill(recBill);
        }
    }

    /**
     * 保存时处理财务组织分摊
     * 参数：cs118 是否生成虚拟收款单
     * @param recBill
     */
    @SdkDeprecated
    public static void recBillSaveOrgsDivideOp(DynamicObject recBill) {
        // The virtual receipt push runs first, and the payable check below runs whatever cs118 is
        // set to.
        if(isOpenSysPush2VirRecParam(recBill)){
            genVirtualRecBill(recBill);
        }
        //如果来源的收款单，本单的核算组织参数与往来单位的内部组织相同，生成其他应付单
        push2OtherAppaybill(recBill);
    }

    /**
     * 取消财务组织分摊：校验下游单据均为暂存状态后，删除指定分录下推生成的下游收款单和财务应付单并清除关联关系
     * @param recBill
     */
    @SdkDeprecated
    public static void recBillSaveOpDoCancelDivideOp(DynamicObject recBill,List<Long> entryCancelIds) {
        // Every downstream bill is checked before anything is deleted, so a single non-draft bill
        // stops the whole cancellation and nothing is removed; all messages are joined with commas
        // into one exception.
        List<String> validErrors = validCancelOrgDivideIsOk(recBill,entryCancelIds);
        if(validErrors.size() != 0){
            throw new KDBizException(String.join(",", validErrors));
        }
        // The downstream bills are queried again here rather than reused from validation; the map
        // only ever holds cas_recbill and ap_finapbill keys, and the check below keeps deletion
        // limited to them.
        Map<String,List<DynamicObject>> targetBillMap = getEntryPushTargetBillMap(recBill,entryCancelIds);
        for(Map.Entry<String,List<DynamicObject>> tagbillsListMap:targetBillMap.entrySet()){
            String tagEntityName = tagbillsListMap.getKey();
            if("cas_recbill".equals(tagEntityName) || "ap_finapbill".equals(tagEntityName)) {
                List<DynamicObject> tagbillList = tagbillsListMap.getValue();
                // All bills of one entity type are deleted in one call by primary key, then the
                // link record of each deleted bill is cleared one by one.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(tagEntityName),tagbillsListMap.getValue().stream().map(DataEntityBase::getPkValue).toArray());
                for(DynamicObject tagbill : tagbillList) {
                    CasBotpHelper.deleteRation(tagbill.getPkValue(), new String[]{ tagEntityName});
                }
            }
        }
    }

    /**
     * 如果来源的收款单，本单的核算组织参数与往来单位的内部组织相同，生成其他应付单
     * @param info
     */
    private static void push2OtherAppaybill(DynamicObject info) {
        //当前单据的出纳结算组织
        long id = (Long) info.getDynamicObject("org").getPkValue();
        // 当前组织下的参数
        boolean isCS089 = SystemParameterHelper.getParameterBoolean(id, "cs089");
        // When cs089 is off for the bill's org, the method does nothing.
        if(isCS089){
            OperateOption option = OperateOption.create();
            option.setVariableValue("app", "cas");

            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            boolean isPush=false;
            // The loop stops at the first qualifying entry, so "genapbill" runs at most once per
            // bill however many entries qualify. Example: org id "100" and an entry with
            // settlement org "200" named "X"; if matchByName(100, "X") finds an org, the push is
            // triggered.
            for(DynamicObject entry :coll){
                String  settleId= entry.getString("e_settleorg.id");
                String orgId=info.getString("org.id");
                logger.info(String.format("===结算id：%s  组织id:%s===",settleId,orgId));
                // isSettleType reads only the bill header, so it gives the same answer for every
                // entry.
                if(isSettleType(info) && StringUtils.isNotEmpty(settleId) && StringUtils.isNotEmpty(orgId)) {
                    if(!orgId.equals(settleId)){
                        String settleName = entry.getString("e_settleorg.name");
                        DynamicObject settleorg = RecBillHepler.matchByName(id, settleName);
                        if(settleorg!=null){
                            isPush=true;
                            break;
                        }
                    }
                }
            }
            if(isPush){
                logger.info("===生成其他应付单===");
                // The operation result is only decoded and logged, so a failure here is not raised
                // to the caller.
                OperationResult opResult = OperateServiceHelper.execOperateWithoutThrow("genapbill",
                        "cas_recbill",
                        new Long[]{Long.valueOf(info.getLong("id"))},
                        option);
                String result = OperateServiceHelper.decodeErrorMsg(opResult);
                logger.info(result);
            }else{
                return;
            }
        }
    }

    /**
     * 是否允许转应付单
     * @param info
     * @return
     */
    private static boolean isSettleType(DynamicObject info) {
        // Only the receiving type's id is taken from the bill; its ispartreceivable flag comes
        // from a fresh load of cas_receivingbilltype that fetches just that field.
        DynamicObject receivingtype =info.getDynamicObject("receivingtype");
        receivingtype =BusinessDataServiceHelper.loadSingle(receivingtype.getPkValue(),"cas_receivingbilltype","ispartreceivable");
        return receivingtype.getBoolean("ispartreceivable");
    }

    /**
     * 取消签收财务组织分摊验证
     * 1.没有下游单据，校验通过
     * 2.有下游单据，收集所有非暂存状态的下游单据的错误信息
     * @param recBill
     */
    private static List<String> validCancelOrgDivideIsOk(DynamicObject recBill,List<Long> entryCancelIds) {
        List<String> errorList = new ArrayList<>(10);

        // Both downstream types get the same draft-status check. An empty map, meaning no tracked
        // targets or none tied to the given entries, yields an empty list, and validation passes.
        Map<String,List<DynamicObject>> targetBillMap = getEntryPushTargetBillMap(recBill,entryCancelIds);
        for(Map.Entry<String,List<DynamicObject>> tagbillsListMap:targetBillMap.entrySet()){
            String entityName = tagbillsListMap.getKey();
            List<DynamicObject> tagbillDoList = tagbillsListMap.getValue();
            if("cas_recbill".equals(entityName)){
                if(!EmptyUtil.isEmpty(tagbillDoList) && tagbillDoList.size() > 0) {
                    errorList = getPushErrorInfo(errorList, tagbillDoList);
                }
            }
            if("ap_finapbill".equals(entityName)){
                if(!EmptyUtil.isEmpty(tagbillDoList) && tagbillDoList.size() > 0) {
                    errorList = getPushErrorInfo(errorList, tagbillDoList);
                }
            }


        }
        return errorList;
    }

    /**
     * Appends to the list passed in and returns that same list. A message is added for each bill
     * whose billstatus is not the SAVE value, naming the bill type's display name and the bill
     * number.
     */
    private static List<String> getPushErrorInfo(List<String> errorList, List<DynamicObject> tagbillDoList) {
        for(DynamicObject targbill : tagbillDoList){
            if(!BillStatusEnum.SAVE.getValue().equals(targbill.getString("billstatus"))){
                errorList.add(String.format(ResManager.loadKDString("已存在下游%1$s单据（编码:%2$s）不是暂存状态,不能进行此操作。","RecBillSupDivideHelper_0",
                        "fi-cas-business",new Object[0]),targbill.getDynamicObjectType().getDisplayName(),targbill.getString("billno")));
            }
        }
        return errorList;
    }

    /**
     * 获取当前单据行能分摊的所有下游单据
     * @param recBill
     * @param entryCancelIds
     * @return
     */
    private static Map<String,List<DynamicObject>> getEntryPushTargetBillMap(DynamicObject recBill,List<Long> entryCancelIds) {
        // 按实体编码分组的下游单据
        Map<String,List<DynamicObject>> targetDOBills = new HashMap<>(16);

        // The tracker returns target ids for the whole bill, keyed by target entity name; the
        // filters below narrow them to bills that have an entry sourced from one of
        // entryCancelIds.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(
                recBill.getDataEntityType().getName(),
                new Long[]{(Long)recBill.getPkValue()});
        if(CollectionUtils.isEmpty(targetBills)|| targetBills.size() <= 0){
            return targetDOBills;
        }

        for(Map.Entry<String,HashSet<Long>> tagbillsListMap:targetBills.entrySet()){
            String entityName = tagbillsListMap.getKey();
            HashSet<Long> pushTargIdSet = tagbillsListMap.getValue();
            DynamicObject[] tagbills = null;
            if("cas_recbill".equals(entityName) && !EmptyUtil.isEmpty(pushTargIdSet) && pushTargIdSet.size() > 0){
                QFilter filter = new QFilter("id", "in",pushTargIdSet)
                        .and("entry.e_sourcebillentryid", "in", entryCancelIds);
                tagbills = BusinessDataServiceHelper.load(entityName,
                        "id,billstatus,billno",
                        new QFilter[] { filter});
            } else if ("ap_finapbill".equals(entityName) && !EmptyUtil.isEmpty(pushTargIdSet) && pushTargIdSet.size() > 0) {
                // The AP detail field is compared against the entry ids as strings, whereas the
                // receipt entry field is compared against the Long values as given.
                List<String> entryCancelIdStrs =  entryCancelIds.stream().map(o -> o.toString()).collect(Collectors.toList());
                QFilter filter = new QFilter("id", "in",pushTargIdSet)
                        .and("detailentry.e_sourcebillentryid", "in", entryCancelIdStrs);
                tagbills = BusinessDataServiceHelper.load(entityName,
                        "id,billstatus,billno",
                        new QFilter[] { filter});
            }
            // Entity types with no matching bill, or types other than the two handled, are left
            // out of the map, so callers see no key for them.
            if(!EmptyUtil.isEmpty(tagbills) && tagbills.length > 0){
                targetDOBills.put(entityName,Arrays.stream(tagbills).collect(Collectors.toList()));
            }
        }
        return targetDOBills;
    }

    /**
     * 生成虚拟收款单
     * @param recBill
     */
    private static void genVirtualRecBill(DynamicObject recBill) {

        // openorg is the header accounting org; an entry qualifies only when its settlement org
        // differs from it.
        Object openorg = recBill.getDynamicObject("openorg").getPkValue();
        DynamicObjectCollection recEntrys = recBill.getDynamicObjectCollection("entry");
        logger.info("当前单据头的核算组织openorg:"+openorg+";");

        boolean isCanPush = checkCanPush(recEntrys,openorg);

        if(isCanPush){
            logger.info("调用下推虚拟收款单===============开始");
            // One push operation runs per bill, regardless of how many entries qualify.
            OperateServiceHelper.execOperate("push2virtualrec", "cas_recbill", new Object[]{(Long.valueOf(recBill.getLong("id")))}, OperateOption.create());
            logger.info("调用下推虚拟收款单===============结束");
        }
    }

    /**
     * 存在结算组织与核算组织不同、业务类型为代理收款且非部分应收的分录时可生成虚拟收款单
     */
    private static boolean checkCanPush(DynamicObjectCollection recEntrys,Object openorg) {

        // Returns on the first qualifying entry. Example: openorg 100, an entry with settlement
        // org 200, and a receiving type whose biztype equals the agent-receiving value with
        // ispartreceivable false gives true. An entry without a receiving type keeps bizType ""
        // and can never qualify.
        for(DynamicObject recEntry : recEntrys){
            DynamicObject settleOrg = recEntry.getDynamicObject("e_settleorg");
            DynamicObject receivingType = recEntry.getDynamicObject("e_receivingtype");
            String bizType = "";
            boolean isPartReceivable = false;
            if(EmptyUtil.isNoEmpty(receivingType)){
                bizType = receivingType.getString("biztype");
                isPartReceivable = receivingType.getBoolean("ispartreceivable");
            }
            if(EmptyUtil.isNoEmpty(settleOrg)
                    && !settleOrg.getPkValue().equals(openorg)
                    && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(bizType)
                    && !isPartReceivable){
                return true;
            }
        }
        return false;
    }


    /**
     * 是否开启系统参数cs118生成虚拟收款单
     * @param recBill
     * @return
     */
    private static boolean isOpenSysPush2VirRecParam(DynamicObject recBill) {
        // cs118 is looked up for the id of the bill's "org".
        Long orgId = recBill.getDynamicObject("org").getLong("id");
        return SystemParameterHelper.getParameterBoolean(orgId, "cs118");
    }
}
