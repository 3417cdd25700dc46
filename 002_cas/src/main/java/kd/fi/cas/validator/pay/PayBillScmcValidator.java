/*
 * Asks supply-chain services whether any paid amount on these payment bills goes over the allowed
 * overpayment, and records each returned message as an error on its bill. For each configured
 * source bill type, it picks the bills that have a qualifying entry and builds one parameter map
 * per bill from that bill's entries of that type. It then calls the mapped remote service once for
 * the whole batch. It matches the returned bill ids back to the data entities. A bill can collect
 * errors from several source types in one run.
 */
package kd.fi.cas.validator.pay;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.PayBizTypeEnum;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * @description: 来源采购/合同应付提交时，如果单据内的关联应付单中的付款金额大于可超付金额，则不让进行提交操作
 **/
public class PayBillScmcValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(PayBillScmcValidator.class);

    /**
     * Keys are the core bill type values read from each entry's e_corebilltype, and values are
     * dotted service identifiers. Each validate run makes at most one remote call per entry.
     * HashMap iteration gives no defined order between these calls.
     */
    private final static Map<String, String> INTERFACE_MAP = new HashMap<String, String>() {{
        put("sctm_scpo", "scmc.sctm.SctmPoFiValidateService.payBillOverPayValService");
        put("pm_purorderbill", "scmc.pm.PurOrderFiValidateService.payBillOverPayValService");
        put("conm_purcontract", "scmc.conm.PurConmService.payBillOverPayValService");
    }};

    @Override
    public void validate() {
        // 获取当前单据信息
        ExtendedDataEntity[] payBillEntitys = this.getDataEntities();
        List<DynamicObject> payBillList = Arrays.stream(payBillEntitys).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        String operateKey = this.getOperateKey();
        for (Map.Entry<String, String> interfaceObj : INTERFACE_MAP.entrySet()) {
            String scmcSourceType = interfaceObj.getKey();
            // A bill qualifies if its entry collection is non-null and at least one entry has this
            // core bill type. On the submit operation that match is enough. On any other operation
            // the entry's payment type must also have the prepayment biz type, and a missing
            // payment type counts as a non-match.
            List<DynamicObject> sameSourcePayBills = payBillList.stream().filter(p -> {
                DynamicObjectCollection entryList = p.getDynamicObjectCollection("entry");
                return entryList != null && entryList.stream().anyMatch(e -> {
                    boolean isScmcCoreBill = scmcSourceType.equals(e.getString("e_corebilltype"));
                    if (WriteBackOperateEnum.SUBMIT.getValue().equals(operateKey)) {
                        return isScmcCoreBill;
                    } else {
                        DynamicObject ePaymentType = e.getDynamicObject("e_paymenttype");
                        String bizType = ePaymentType != null ? ePaymentType.getString("biztype") : "";
                        return isScmcCoreBill && PayBizTypeEnum.PRE_PAYMENT.getValue().equals(bizType);
                    }
                });
            }).collect(Collectors.toList());
            logger.info("need request bills size:" + sameSourcePayBills.size());
            // No service call is made for a source type when no bill qualifies for it.
            if (CollectionUtils.isEmpty(sameSourcePayBills)) {
                continue;
            }
            // Only entries of the current source type are copied. Under non-submit operations this
            // includes entries that are not prepayments, so their biz type is passed along in
            // e_paymenttype_biztype. The entry collection here is non-null because the filter
            // above required it.
            List<Map<String, Object>> paramList = sameSourcePayBills.stream().map(payBill -> {
                Map<String, Object> param = new HashMap<>(8);
                param.put("id", payBill.getPkValue());
                param.put("billno", payBill.getString("billno"));
                param.put("payee", payBill.getLong("payee"));
                param.put("optype", operateKey);
                DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
                List<Map<String, Object>> entrys = new ArrayList<>(entryList.size());
                param.put("entry", entrys);
                for (DynamicObject payEntry : entryList) {
                    if (scmcSourceType.equals(payEntry.getString("e_corebilltype"))) {
                        Map<String, Object> entryParam = new HashMap<>(16);
                        entryParam.put("e_corebilltype", payEntry.getString("e_corebilltype"));
                        entryParam.put("e_corebillid", payEntry.getLong("e_corebillid"));
                        entryParam.put("settleorg", DynamicObjectHelper.getPk(payEntry, "settleorg"));
                        entryParam.put("e_payableamt", payEntry.getBigDecimal("e_payableamt"));
                        entryParam.put("e_refundamt", payEntry.getBigDecimal("e_refundamt"));
                        DynamicObject ePaymentType = payEntry.getDynamicObject("e_paymenttype");
                        entryParam.put("e_paymenttype_biztype", ePaymentType != null ? ePaymentType.getString("biztype") : "");
                        entrys.add(entryParam);
                    }
                }
                return param;
            }).collect(Collectors.toList());
            // 服务标识格式：云.应用.服务名.方法名
            String[] serviceInfo = interfaceObj.getValue().split("[.]");
            logger.info("PayBillScmcValidator start: " + interfaceObj.getValue() + ", {}", JSONObject.toJSONString(paramList));
            // The result is cast to a map from bill primary key to error text. The list of bill
            // maps is passed as the single argument.
            Map<Long, String> resultMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService(serviceInfo[0], serviceInfo[1], serviceInfo[2],
                    serviceInfo[3], new Object[]{paramList});
            logger.info("PayBillScmcValidator end: {}", JSONObject.toJSONString(resultMap));
            // A null or empty result means the service reported no problems for this source type.
            if (resultMap == null || resultMap.isEmpty()){
                continue;
            }
            // 返回的错误信息
            for (Map.Entry<Long, String> result : resultMap.entrySet()) {
                // Each key is matched to the data entity whose bill primary key equals it as a
                // Long. Keys with no matching entity are ignored, and only the first match gets
                // the message.
                Optional<ExtendedDataEntity> entityOp = Arrays.stream(payBillEntitys).filter(p -> {
                    Long billPkId = (Long)p.getBillPkId();
                    return billPkId != null &&  billPkId.equals(result.getKey());
                }).findFirst();
                entityOp.ifPresent(extendedDataEntity -> addErrorMessage(extendedDataEntity, result.getValue()));
            }
        }
    }
}
