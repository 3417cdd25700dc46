/*
 * Builds requests from cash payment bills and sends them to services in the "fi"/"ap" app, either
 * directly through DispatchServiceHelper or as async write-backs registered on an ECGlobalSession.
 * The direct calls (settle, unsettle, validate) serialize a param bean to JSON, log it, invoke the
 * remote method and turn the reply into a Result by a JSON round trip. The ap refund builders use
 * getParamBills to decide, per bill, whether the bill itself or its entrust source bill is written
 * back. They then hand the chosen bills to a refund or cancel-refund consumer that builds the
 * invoke parameters.
 */
package kd.fi.cas.business.writeback.ar;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.writeback.ar.bean.ApPaySettleParam;
import kd.fi.cas.business.writeback.ar.bean.ApPayUnSettleParam;
import kd.fi.cas.business.writeback.ar.bean.DisposeValidateParam;
import kd.fi.cas.business.writeback.ar.bean.PayInfo;
import kd.fi.cas.business.writeback.ar.bean.PayRecSettleParam;
import kd.fi.cas.business.writeback.ar.bean.PayRefundEntryInfo;
import kd.fi.cas.business.writeback.ar.bean.RefundAndRenoteOrCancelParam;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.refund.CancelRefundWriteBackConsumer;
import kd.fi.cas.business.writeback.refund.RefundWriteBackConsumer;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

/**
 * 应收提供的接口
 *
 */
public class ArWriteBackHelper {

    private static final Log logger = LogFactory.getLog(ArWriteBackHelper.class);

    /**
     * 若退款单参与了结算，则调用应付接口取消结算
     * @param payBill 退款单
     * @return result
     */
    public static Result cancelSettle(DynamicObject payBill){
        // Settlement records in "ap_settlerecord" are checked both where the bill is the main side
        // and where it is the assist side. The remote unsettle is called only if either exists.
        boolean existsByMain = ArApSettleRecordCheck.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
        boolean existsByAsst = ArApSettleRecordCheck.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
        if (!existsByMain && !existsByAsst){
            // An empty Result means there was nothing to unsettle; its fields are whatever the
            // no-arg constructor sets.
            return new Result();
        }
        ApPayUnSettleParam param = new ApPayUnSettleParam();
        param.setRefund(true);
        param.setPayIds(Collections.singletonList(payBill.getLong("id")));
        logger.info("rec refund cancelSettle param:"+SerializationUtils.toJsonString(param));
        Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "apPaySettleApi",
                "unSettleByPayId", new Object[]{SerializationUtils.toJsonString(param)});
        logger.info("rec refund cancelSettle result:"+SerializationUtils.toJsonString(result));
        // The reply is declared as Object, so it is serialized and parsed again to get a typed
        // Result.
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), Result.class);
    }

    @Deprecated
    public static void writerBackAP(RefundAndRenoteOrCancelParam params,String serviceName){
        logger.info("rec refund writerBackAP param:"+SerializationUtils.toJsonString(params));
        List<PayRefundEntryInfo> payInfos = params.getPayInfos();
        // Pay ids are collected as strings in a Set, so an id repeated across entries appears once
        // in the session's business info.
        Set<String> payIds = payInfos.stream().map(p -> String.valueOf(p.getPayId())).collect(Collectors.toSet());
        CommonParam commonParam = new CommonParam();
        commonParam.put("paramJson", SerializationUtils.toJsonString(params));
        // A new global id goes under "uniquekey" on each call, so two calls with identical params
        // still carry different keys.
        commonParam.put("uniquekey", DB.genGlobalLongId());
        // The session is begun on the "cas" route before its type, business keys and async flag
        // are set. register comes last and sends commonParam to the named ap service.
        ECGlobalSession.begin("cas_recbillrefund", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("cas_recbillrefund");
        List<String> businessList = new ArrayList<>(payIds.size() + 1);
        businessList.addAll(payIds);
        businessList.add(String.valueOf(params.getRecId()));
        ECGlobalSession.setBusinessInfo(businessList);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("fi", "ap", serviceName, commonParam, null, "");
    }

    /**
     * Merges the refund pay infos of every element of refundParams into one request for the
     * receivable id, then registers it the same way as the deprecated overload. An empty list
     * gives a request with no infos and a business list holding only revId.
     */
    public static void writerBackAP(Long revId,WriteBackOperateEnum operate,List<RefundRenoteOrCancelParam> refundParams, String serviceName) {
        RefundRenoteOrCancelParam arParam = new RefundRenoteOrCancelParam();
        arParam.setRecId(revId);
        arParam.setOperate(operate.getValue());
        for(RefundRenoteOrCancelParam refundParam : refundParams){
            arParam.getRefundPayInfos().addAll(refundParam.getRefundPayInfos());
        }
        logger.info("new rec refund writerBackAP param:"+SerializationUtils.toJsonString(arParam));
        List<RefundPayBillInfo> refundPayInfos = arParam.getRefundPayInfos();
        // For example, infos targeting 10, 10 and 11 with revId 5 give business info 10 and 11 (in
        // set order) followed by 5.
        Set<String> payIds = refundPayInfos.stream().map(p -> String.valueOf(p.getTargetPk())).collect(Collectors.toSet());
        List<String> businessList = new ArrayList<>(payIds.size() + 1);
        businessList.addAll(payIds);
        businessList.add(String.valueOf(revId));
        CommonParam commonParam = new CommonParam();
        commonParam.put("paramJson", SerializationUtils.toJsonString(arParam));
        commonParam.put("uniquekey", DB.genGlobalLongId());
        ECGlobalSession.begin("cas_recbillrefund", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("cas_recbillrefund");
        ECGlobalSession.setBusinessInfo(businessList);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("fi", "ap", serviceName, commonParam, null, "");
    }

    /**
     * Creates one PayInfo per entry of payBill, each carrying the bill id, the entry id and the
     * entry's "e_refundamt". All of them go into a single PayRecSettleParam tied to the rec bill.
     */
    public static Result payRecSettle(DynamicObject payBill,DynamicObject recBill){
        PayRecSettleParam param = new PayRecSettleParam();
        param.setRecId(recBill.getLong("id"));
        List<PayInfo> payInfos = new ArrayList<>();
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entrys){
            PayInfo payInfo = new PayInfo();
            payInfo.setPayId(payBill.getLong("id"));
            payInfo.setEntryId(entry.getLong("id"));
            payInfo.setEntryRefundAmt(entry.getBigDecimal("e_refundamt"));
            payInfos.add(payInfo);
        }
        param.setPayInfos(payInfos);
        logger.info("rec refund payRecSettle param:"+SerializationUtils.toJsonString(param));
        Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "payRecSettleApi",
                "settleByEntryId", new Object[]{SerializationUtils.toJsonString(Collections.singletonList(param))});
        logger.info("rec refund payRecSettle result:"+SerializationUtils.toJsonString(result));
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), Result.class);
    }

    public static Result apPaySettle(DynamicObject payBill){
        ApPaySettleParam param = new ApPaySettleParam();
        // Unlike payRecSettle, this param carries no rec id. It is marked as a refund, and each
        // entry also carries the amount still needed.
        param.setIsRefund(true);
        List<PayInfo> payInfos = new ArrayList<>();
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entrys){
            PayInfo payInfo = new PayInfo();
            payInfo.setPayId(payBill.getLong("id"));
            payInfo.setEntryId(entry.getLong("id"));
            payInfo.setEntryRefundAmt(entry.getBigDecimal("e_refundamt"));
            // Needed amount is payable minus refund; for example, "e_payableamt" 100 and
            // "e_refundamt" 30 give 70.
            payInfo.setEntryNeedAmt(entry.getBigDecimal("e_payableamt").subtract(entry.getBigDecimal("e_refundamt")));
            payInfos.add(payInfo);
        }
        param.setPayInfos(payInfos);
        logger.info("rec refund apPaySettle param:"+SerializationUtils.toJsonString(param));
        Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "apPaySettleApi",
                "settleByPayEntryId", new Object[]{SerializationUtils.toJsonString(param)});
        logger.info("rec refund apPaySettle result:"+SerializationUtils.toJsonString(result));
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), Result.class);
    }

    /**
     * Sends one DisposeValidateParam per entry, keyed by the entry's source bill id and source
     * entry id, with the header's source bill type repeated on each.
     */
    public static Result cancelRefundValidate(DynamicObject payBill){
        List<DisposeValidateParam> payEntryInfos = new ArrayList<>();
        String sourcebilltype = payBill.getString("sourcebilltype");
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for(DynamicObject row : entrys){
            DisposeValidateParam param = new DisposeValidateParam();
            param.setSourceType(sourcebilltype);
            param.setSourceId(row.getLong("e_sourcebillid"));
            param.setSourceEntryId(row.getLong("e_sourcebillentryid"));
            param.setEntryRefundAmt(row.getBigDecimal("e_refundamt"));
            payEntryInfos.add(param);
        }
        logger.info("rec refund cancelRefundValidate param:"+SerializationUtils.toJsonString(payEntryInfos));
        Object result = DispatchServiceHelper.invokeBizService("fi", "ap", "disposeValidateApi",
                "validate", new Object[]{SerializationUtils.toJsonString(payEntryInfos)});
        logger.info("rec refund cancelRefundValidate result:"+SerializationUtils.toJsonString(result));
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), Result.class);
    }

    /**
     * 构造退款/退票接口参数
     * @param payBill 退款单
     * @param revId 应收单据id
     * @param writeBackOperate 操作
     */
    public static RefundAndRenoteOrCancelParam buildRefundRenoteParam(DynamicObject payBill, Long revId, WriteBackOperateEnum writeBackOperate) {
        // Only builds the param; nothing is sent here. The operate key comes from
        // writeBackOperate, and every entry is tagged with the same pay bill id.
        RefundAndRenoteOrCancelParam refundAndRenoteParam = new RefundAndRenoteOrCancelParam();
        refundAndRenoteParam.setOperateKey(writeBackOperate.getValue());
        refundAndRenoteParam.setRecId(revId);
        List<PayRefundEntryInfo> payEntryInfos = new ArrayList<>();
        long payBillId = payBill.getLong("id");
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys){
            PayRefundEntryInfo entryInfo = new PayRefundEntryInfo();
            entryInfo.setPayId(payBillId);
            entryInfo.setEntryId(entry.getLong("id"));
            entryInfo.setEntryRefundAmt(entry.getBigDecimal("e_refundamt"));
            payEntryInfos.add(entryInfo);
        }
        refundAndRenoteParam.setPayInfos(payEntryInfos);
        return refundAndRenoteParam;
    }

	/**
	 * 判断来源单据是否为应收/应付单据
	 */
	public static boolean isArApSourceType(String billSourceType) {
		return "ap_finapbill".equals(billSourceType) || "ar_finarbill".equals(billSourceType) ||
				"ap_payapply".equals(billSourceType);
	}

	/**
	 * A null Result, or one whose code is "0", passes; any other code throws the Result's error
	 * info.
	 */
	public static void arApValidate(Long revid,WriteBackOperateEnum operate,List<RefundRenoteOrCancelParam> refundParams, String serviceName) {
        try {
            RefundRenoteOrCancelParam arParam = new RefundRenoteOrCancelParam();
            arParam.setRecId(revid);
            arParam.setOperate(operate.getValue());
            for (RefundRenoteOrCancelParam refundParam : refundParams) {
                arParam.getRefundPayInfos().addAll(refundParam.getRefundPayInfos());
            }
            logger.info("arApValidate params:{}", SerializationUtils.toJsonString(arParam));
            // The request is serialized with fastjson, while the reply is parsed with
            // SerializationUtils.
            Object res = DispatchServiceHelper.invokeBizService("fi", "ap", serviceName, "validate", new Object[]{JSONObject.toJSONString(arParam)});
            Result re = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(res), Result.class);
            if (re != null && !"0".equals(re.getCode())) {
                throw new KDBizException(re.getErrorInfo());
            }
        } catch (Exception e) {
            logger.error("rev refund renote arap validator error", e);
            throw new KDBizException(e.getMessage() + "");
        }
    }

    /**
     * 构建墊款反写参数
     */
    public static RefundRenoteOrCancelParam buildApRefundParam(DynamicObject[] bills, Map<Long, DynamicObject> entrustSourceBills,
                                                               Map<String, Object> param,
                                                               WriteBackOperateEnum operate) {
        List<DynamicObject> apParamBills = getParamBills(bills, entrustSourceBills);
        // Copies param before adding "bills", so the caller's map is left unchanged.
        // "releBillType" is read from the copy and passed on as the bill type.
        Map<String, Object> params = new HashMap<>(param);
        params.put("bills", apParamBills.toArray(new DynamicObject[0]));
        RefundWriteBackConsumer writeBackConsumer = new RefundWriteBackConsumer();
        return writeBackConsumer.initInvokeParams(params, (String) params.get("releBillType"), null, operate);
    }

    /**
     * 构建退款单取消时墊款反写的参数
     */
    public static RefundRenoteOrCancelParam buildApCancelRefundParam(Long revId, List<DynamicObject> bills, Map<Long, DynamicObject> entrustSourceBills,
                                                                     WriteBackOperateEnum operate) {
        Collection<DynamicObject> entrustSourceBillColl = entrustSourceBills.values();
        // Bills that are themselves entrust source bills are removed first, matched by id. After
        // that they reach getParamBills only as the source of another bill, if at all.
        DynamicObject[] writeBackBills = bills.stream().filter(b -> !containsById(entrustSourceBillColl, b)).toArray(DynamicObject[]::new);
        List<DynamicObject> apParamBills = getParamBills(writeBackBills, entrustSourceBills);
        CancelRefundWriteBackConsumer cancelConsumer = new CancelRefundWriteBackConsumer(revId, apParamBills);
        return cancelConsumer.initInvokeParams("cas_paybill", null, operate);
    }

    /**
     * A linear scan comparing "id" values, so two DynamicObject instances of the same bill count
     * as a match.
     */
    private static boolean containsById(Collection<DynamicObject> bills, DynamicObject bill) {
        for(DynamicObject dynamicObject : bills){
           if(Objects.equals(dynamicObject.getLong("id"), bill.getLong("id"))){
               return true;
           }
        }
        return false;
    }

    /**
     * 获取反写的单据：无委托来源单时取本单，否则在双方分录均非部分付款时取来源单
     */
    private static List<DynamicObject> getParamBills(DynamicObject[] bills, final Map<Long, DynamicObject> entrustSourceBills) {
        List<DynamicObject> apParamBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // The lookup uses the bill's primary key cast to Long, so the map must be keyed by
            // bill id.
            DynamicObject sourceBill = entrustSourceBills.get((Long) bill.getPkValue());
            if (sourceBill == null) {
                apParamBills.add(bill);
            } else {
                // An entry counts as partial payment only when its "e_paymenttype" is set and
                // flagged "ispartpayment"; entries without a payment type don't count.
                Predicate<DynamicObject> matchFun = en ->{
                    DynamicObject paymentType = en.getDynamicObject("e_paymenttype");
                    if(paymentType != null){
                        return paymentType.getBoolean("ispartpayment");
                    }
                    return false;
                };
                // If either the bill or its source has a partial-payment entry, neither is added,
                // so the list can be shorter than bills. For example, bill A with no source and
                // bill B whose source S has a partial entry give [A].
                if (!bill.getDynamicObjectCollection("entry").stream().anyMatch(matchFun) && !sourceBill.getDynamicObjectCollection("entry").stream().anyMatch(matchFun)) {
                    apParamBills.add(sourceBill);
                }
            }
        }
        return apParamBills;
    }

}
