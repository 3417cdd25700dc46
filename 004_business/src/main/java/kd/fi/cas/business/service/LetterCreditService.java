/*
 * Connects payment bills ("cas_paybill") with a letter-of-credit service in both directions.
 * Inbound, chgPayBillStatus chooses a path from the operation string. Save or submit checks each
 * request item against its stored bill and writes the settlement number. Delete clears settlement
 * numbers and cancels payment. The unaudit operations run cancel-pay, or its validation, on bills
 * in status D and map any failures back to letter-of-credit bill ids. This inbound path reports
 * its outcome through an OperationResult instead of throwing. Outbound, writeBackLetterCredit runs
 * callLetterCreditService in a new transaction; that method sends one request map per bill to a
 * dispatched service, and any per-bill messages it returns are raised as a business exception.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 提供调用c-tmc-lc服务方法
 */
public class LetterCreditService {
    private static final Log logger = LogFactory.getLog(LetterCreditService.class);

    /**
     * Keys that each save/submit item must carry with a non-empty value; lcBillId is not among
     * them because only the unaudit branches read it.
     */
    private static final List<String> REQ_PARAM_LIST = Stream.of("payBillId", "creditNo", "settletNumber",
            "orgId", "bankId", "currencyId", "amount", "benefiterType", "beneficiaryName").collect(Collectors.toList());

    /**
     * 信用证按操作类型处理付款单（保存/提交、删除、反审核校验、反审核）
     *
     * @param param
     *          operation:
     *          payBillInfoList:
     *              payBillId【付款单id】、creditNo【信用证开证登记单】、settletNumber【结算号】、bankId【开证银行id】
     *              lcBillId【信用证开证登记单id】、orgId【组织id】、currencyId【币种id】
     *              amount【金额】、benefiterType【收款人类型】、beneficiaryName【收款人】
     * @return 处理结果
     */
    public OperationResult chgPayBillStatus(Map<String, Object> param) {
        OperationResult result = new OperationResult();
        // Starts as a success; only an error in a branch switches it to failure, so an empty item
        // list comes back successful with nothing changed.
        result.setSuccess(true);
        // Read before the try so the catch block can log it; a null operation makes the string
        // switch throw NullPointerException, which the catch turns into a failed result.
        String operation = (String) param.get("operation");
        try {
            List<Map<String, Object>> payBillInfoList = (List<Map<String, Object>>) param.get("payBillInfoList");
            if (CollectionUtils.isEmpty(payBillInfoList)) {
                return result;
            }
            switch (operation) {
                // 付款单保存/提交时
                case "save": case "submit":
                    saveSettletNumber(payBillInfoList, result);
                    break;

                // 付款单删除时
                case "delete":
                    // Delete needs only the settlement numbers; duplicates collapse in the set.
                    Set<String> settletNumberSet = payBillInfoList.stream().map(
                            info -> (String) info.get("settletNumber")
                    ).collect(Collectors.toSet());
                    clearSettletNumber(settletNumberSet, result);
                    break;

                // 信用证付款信息未审核---校验
                case "unauditValidate":
                    // The validation variant runs the bill's "validcancelpay" operation, and the
                    // real unaudit runs "cancelpay", through the same mapping code.
                    lcOpExecPayBillOp(payBillInfoList, result, "validcancelpay");
                    break;
                // 信用证付款信息未审核
                case "unaudit":
                    lcOpExecPayBillOp(payBillInfoList, result, "cancelpay");
                    break;

                // An unknown operation fails with a message naming it and touches no data.
                default:
                    String msg = String.format(
                            ResManager.loadKDString("“%1$s”非法操作，请联系管理员。",
                                    "LcCallBillService_0", "fi-cas-business", new Object[0]), operation);
                    result.setSuccess(false);
                    result.setMessage(msg);
                    break;
            }
        } catch (Exception e) {
            // Any exception, including a ClassCastException from a parameter of the wrong type,
            // becomes a failed result carrying the exception message.
            logger.error(operation + " error", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 付款单保存时，修改付款单中结算号
     */
    private void saveSettletNumber(List<Map<String, Object>> payBillInfoList, OperationResult result) {
        // Messages for every failing item are collected so the caller sees all problems at once.
        List<String> errorMsgList = new ArrayList<>(10);
        List<DynamicObject> updateObjList = new ArrayList<>(10);

        // Ids must be Long values; any other type throws ClassCastException here.
        Set<Long> payBillIdSet = payBillInfoList.stream().map(
                payBillInfo -> (Long) payBillInfo.get("payBillId")
        ).collect(Collectors.toSet());

        // One query loads all referenced bills, with just the fields checkPayBillInfo compares
        // plus billno for messages.
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load("cas_paybill",
                "id,billno,settletnumber,org,payerbank,actpayamt,payeetype,payeename,currency",
                new QFilter[]{
                        new QFilter("id", "in", payBillIdSet)
                });

        // groupingBy produces lists keyed by id; the loop reads the first element of each list.
        Map<Long, List<DynamicObject>> idToPayBillMap = Arrays.stream(payBillArr).collect(Collectors.groupingBy(
                b -> b.getLong("id")));

        for (int i = 0; i < payBillInfoList.size(); i++) {
            Map<String, Object> info = payBillInfoList.get(i);

            // For example, an item at index 2 that lacks bankId and amount gives a message
            // containing 2 and [bankId, amount], in the order of REQ_PARAM_LIST.
            List<String> emptyParamList = checkReqParamNotEmpty(info, REQ_PARAM_LIST);
            if (!emptyParamList.isEmpty()) {
                String msg = ResManager.loadKDString("请求参数中下标为%1$s的信息字段%2$s为空。", "LcCallBillService_2",
                        "fi-cas-business", new Object[0]);
                String errorMsg = String.format(msg, i, emptyParamList);
                errorMsgList.add(errorMsg);
            }
            else {
                Long payBillId = (Long) info.get("payBillId");
                List<DynamicObject> dbData = idToPayBillMap.get(payBillId);
                // A request id with no stored bill is reported as missing instead of being skipped
                // silently.
                if (dbData != null) {
                    DynamicObject dbPayBill = dbData.get(0);
                    String errorMsg = checkPayBillInfo(info, dbPayBill);
                    if (StringUtils.isBlank(errorMsg)) {
                        String settletNumber = (String) info.get("settletNumber");
                        dbPayBill.set("settletnumber", settletNumber);
                        updateObjList.add(dbPayBill);
                    } else {
                        errorMsgList.add(errorMsg);
                    }
                }
                else {
                    String errorMsg = String.format(ResManager.loadKDString("id为”%s”的付款单不存在。",
                            "LcCallBillService_1", "fi-cas-business", new Object[0]), payBillId);
                    errorMsgList.add(errorMsg);
                }
            }
        }

        // All or nothing: a single error anywhere means no bill is updated, and all messages are
        // joined by CRLF.
        if (!errorMsgList.isEmpty()) {
            String errorMsg = String.join("\r\n", errorMsgList);
            result.setSuccess(false);
            result.setMessage(errorMsg);
        }
        else {
            // Only the settlement number changed on the loaded bills, and every bill in the list
            // passed its checks.
            SaveServiceHelper.update(updateObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 清除付款单上匹配信用证的字段
     */
    private void clearSettletNumber(Set<String> payBillIdSet, OperationResult result) {
        // The set holds settlement numbers. Only bills whose settlement type is credit-open match,
        // so other bills with the same number are left alone.
        QFilter qFilter = new QFilter("settletnumber", "in", payBillIdSet)
                .and("settletype.settlementtype", "=", SettleMentTypeEnum.CREDITOPEN.getValue());
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load("cas_paybill",
                "id,billno,billstatus,settletnumber",
                new QFilter[]{
                        qFilter
                });
        // No matching bill means nothing to clear, and the result stays successful.
        if (payBillArr.length == 0) {
            return;
        }

        // Blanking happens in memory; it reaches the database only inside the transaction below.
        for (DynamicObject dbPayBill : payBillArr) {
            dbPayBill.set("settletnumber", "");
        }
        // A new independent transaction makes the update and the cancel-pay commit or roll back
        // together, apart from any transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(payBillArr);
                // Only bills in status D also get cancel-pay; the other matched bills just lose
                // their settlement number.
                Set<Long> payedIdSet = Arrays.stream(payBillArr).filter(p -> "D".equals(p.getString("billstatus"))).map(
                        p -> p.getLong("id")
                ).collect(Collectors.toSet());
                if (!payedIdSet.isEmpty()) {
                    OperateOption operateOption = OperateOption.create();
                    // 强制取消支付 true-强制取消支付 false-不强制取消支付
                    operateOption.setVariableValue("isStrict", "false");
                    OperateServiceHelper.execOperate("cancelpay", "cas_paybill", payedIdSet.toArray(),
                            operateOption);
                }
            } catch (Exception ex) {
                // The rollback is marked before rethrowing, so the outer catch reports the failure
                // after nothing was saved.
                tx.markRollback();
                throw ex;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            logger.error("clearSettletNumber fail", e);
        }
    }

    /**
     * 信用证反审核（及其校验）时，调用付款单单据操作回退付款单
     */
    private void lcOpExecPayBillOp(List<Map<String, Object>> payBillInfoList,
                                   OperationResult result,
                                   String payBillOp) {
        // Letter-of-credit bill ids are first all recorded as successes; the id linked to each
        // failing payment bill is later removed and reported as an error.
        List<Object> successPkIds = result.getSuccessPkIds();

        // 组装对应关系（结算号：信用证id）
        Map<String, List<Long>> creditNoToLcBillIdMap = payBillInfoList.stream()
                .filter(p -> StringUtils.isNotBlank((String)p.get("settletNumber"))
                        && !EmptyUtil.isEmpty(p.get("lcBillId")))
                .collect(Collectors.groupingBy(
                p -> (String) p.get("settletNumber"),
                Collectors.mapping(p -> (Long) p.get("lcBillId"), Collectors.toList())));

        // Items with a blank settlement number or an empty lcBillId are dropped before grouping;
        // items (S1,10), (S1,11), (S2,12) give {S1:[10,11], S2:[12]}. If nothing remains, the
        // request is rejected.
        if (creditNoToLcBillIdMap.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(
                    ResManager.loadKDString("请求参数异常，请检查参数。",
                            "LcCallBillService_13", "fi-cas-business", new Object[0]));
            return;
        }

        // Continuing the example, ids 10, 11 and 12 start as successes.
        creditNoToLcBillIdMap.values().forEach(successPkIds::addAll);

        Set<String> settletnumberSet = creditNoToLcBillIdMap.keySet();
        // Only bills in status D with these settlement numbers are acted on; if none exist, the
        // method returns with every id still counted as a success.
        QFilter filter = new QFilter("settletnumber", "in", settletnumberSet)
                .and("billstatus", "=", "D");
        DynamicObjectCollection dbPayBillColl = QueryServiceHelper.query("cas_paybill",
                "id,billno,billstatus,settletnumber",
                new QFilter[] {
                        filter
                });
        if (dbPayBillColl.isEmpty()) {
            return;
        }

        // Errors are added to the result's own validate-error list so the caller sees them per
        // letter-of-credit id.
        List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
        try {
            // Reverse map from payment bill id to its settlement numbers, used to trace a failing
            // bill back to its letter of credit.
            Map<Long, List<String>> payBillIdToCreditNoMap = dbPayBillColl.stream().collect(
                    Collectors.groupingBy(p -> p.getLong("id"),
                    Collectors.mapping(p -> p.getString("settletnumber"), Collectors.toList())));

            Set<Long> payedIdSet = payBillIdToCreditNoMap.keySet();

            OperateOption operateOption = OperateOption.create();
            // Only the real cancel-pay gets these options; the validation operation runs with
            // default options.
            if ("cancelpay".equals(payBillOp)) {
                // 强制取消支付 true-强制取消支付 false-不强制取消支付
                operateOption.setVariableValue("isStrict", "false");
                // 是否有权限 org_grant
                operateOption.setVariableValue("ishasright", "true");
            }

            OperationResult cancelPayResult = OperationServiceHelper.executeOperate(payBillOp,
                    "cas_paybill",
                    payedIdSet.toArray(),
                    operateOption);

            List<IOperateInfo> allErrorOrValidateInfo = cancelPayResult.getAllErrorOrValidateInfo();
            // Each failure is traced back to the letter of credit. Bill id, then its first
            // settlement number, then the first lcBillId under that number; that id is removed
            // from successes and becomes the error's key. If bill 900 with S1 fails, id 10 becomes
            // an error while 11 stays a success.
            for (IOperateInfo validateInfo : allErrorOrValidateInfo) {
                ValidateResult validateResult = new ValidateResult();
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(validateInfo.getMessage());
                Long payBillId = (Long) validateInfo.getPkValue();
                String creditNo = payBillIdToCreditNoMap.get(payBillId).get(0);
                Long lcBillId = creditNoToLcBillIdMap.get(creditNo).get(0);
                successPkIds.remove(lcBillId);
                info.setPkValue(lcBillId);
                info.setErrorLevel(ErrorLevel.Error.name());
                validateResult.addErrorInfo(info);
                validateErrors.add(validateResult);
            }

            // Any mapped error fails the whole result with a general message for the operation;
            // details stay in the validate errors.
            if (validateErrors.size() > 0) {
                result.setSuccess(false);
                result.setMessage(getErrorMsg(payBillOp));
            }
        } catch (Exception e) {
            // An exception during execution or mapping gives the same general failure message.
            result.setSuccess(false);
            result.setMessage(getErrorMsg(payBillOp));
        }
    }

    /**
     * Gives the localized failure text for the two payment-bill operation codes; any other code
     * yields an empty string.
     */
    private String getErrorMsg(String payBillOp) {
        String msg = "";
        if ("validcancelpay".equals(payBillOp)) {
            msg = ResManager.loadKDString("付款处理单取消付款校验操作异常。",
                    "LcCallBillService_11", "fi-cas-business", new Object[0]);
        }
        else if ("cancelpay".equals(payBillOp)) {
            msg = ResManager.loadKDString("付款处理单取消付款操作异常。",
                    "LcCallBillService_12", "fi-cas-business", new Object[0]);
        }
        return msg;
    }

    /**
     * Returns, in the order of fields, the names whose value EmptyUtil.isEmpty judges empty; an
     * empty list means every field is present.
     */
    private List<String> checkReqParamNotEmpty(Map<String, Object> payBillInfo, List<String> fields) {
        List<String> emptyParamList = new ArrayList<>(10);
        for (String param : fields) {
            Object obj = payBillInfo.get(param);
            if (EmptyUtil.isEmpty(obj)) {
                emptyParamList.add(param);
            }
        }
        return emptyParamList;
    }

    /**
     * 比较开证的参数信息
     */
    private String checkPayBillInfo(Map<String, Object> reqInfo, DynamicObject dbData) {
        // 开证信息
        Long orgId = (Long) reqInfo.get("orgId");
        // The required-field check has already run, so these values are not empty; each must still
        // have the cast type, or a ClassCastException reaches chgPayBillStatus.
        Long bankId = (Long) reqInfo.get("bankId");
        Long currencyId = (Long) reqInfo.get("currencyId");
        BigDecimal amount = (BigDecimal) reqInfo.get("amount");
        String benefiterType = (String) reqInfo.get("benefiterType");
        String beneficiaryName = (String) reqInfo.get("beneficiaryName");

        // 数据库中的付款信息
        Long dbOrgId = dbData.getDynamicObject("org").getLong("id");
        // Expects the bill to have its organization, payer bank and currency set, because each
        // reference is read directly.
        Long dbBankId = dbData.getDynamicObject("payerbank").getLong("id");
        Long payBillCurrencyId = dbData.getDynamicObject("currency").getLong("id");
        BigDecimal dbAmount = dbData.getBigDecimal("actpayamt");
        String dbPayeeType = dbData.getString("payeetype");
        String dbPayeeName = dbData.getString("payeename");

        // Stays null when every comparison passes; the caller tests the result with isBlank.
        String errorMsg = null;
        StringBuilder sb = new StringBuilder();

        // Each mismatch appends its own sentence, so several differences are reported in one
        // message.
        if (!orgId.equals(dbOrgId)) {
            sb.append(ResManager.loadKDString("开证人与付款人不一致。",
                    "LcCallBillService_3", "fi-cas-business", new Object[0]));
        }
        if (!bankId.equals(dbBankId)) {
            sb.append(ResManager.loadKDString("开证银行与付款银行不一样。",
                    "LcCallBillService_4", "fi-cas-business", new Object[0]));
        }
        if (!currencyId.equals(payBillCurrencyId)) {
            sb.append(ResManager.loadKDString("开证币种与付款币种不一样。",
                    "LcCallBillService_5", "fi-cas-business", new Object[0]));
        }
        // Only an amount below the bill's actual pay amount fails: 1000 against 800 passes, 500
        // against 800 fails.
        if (amount.compareTo(dbAmount) < 0) {
            sb.append(ResManager.loadKDString("开证金额小于付款金额。",
                    "LcCallBillService_6", "fi-cas-business", new Object[0]));
        }
        // Type "fbd_other" matches any payee type, mirroring the outbound mapping that sends
        // bos_user and other payees as fbd_other.
        if (!"fbd_other".equals(benefiterType) && !benefiterType.equals(dbPayeeType)) {
            sb.append(ResManager.loadKDString("受益人类型与收款人类型不一样。",
                    "LcCallBillService_7", "fi-cas-business", new Object[0]));
        }
        // Names must match exactly, as case-sensitive strings.
        if (!beneficiaryName.equals(dbPayeeName)) {
            sb.append(ResManager.loadKDString("受益人与收款人不一样。",
                    "LcCallBillService_8", "fi-cas-business", new Object[0]));
        }
        if (StringUtils.isNotBlank(sb.toString())) {
            String creditNo = (String) reqInfo.get("creditNo");
            String billNo = dbData.getString("billno");

            // Places the credit number and bill number in front of the collected sentences.
            errorMsg = String.format(ResManager.loadKDString("开证处理单“%1$s“与付款单“%2$s”，校验信息：%3$s",
                    "LcCallBillService_9", "fi-cas-business", new Object[0]), creditNo, billNo, sb.toString());
        }
        return errorMsg;
    }

    /**
     * 在事务环境中调用信用证的相关服务
     */
    public static void writeBackLetterCredit(String lcOperate, List<DynamicObject> payBillList) {
        // Declared outside the transaction block so the messages can still be used after the
        // transaction closes.
        Map<Long, String> idToMsgMap;
        // The remote call runs in its own transaction. An exception marks it for rollback, is
        // logged, and propagates to the caller unchanged.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                idToMsgMap = callLetterCreditService(lcOperate, payBillList);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error("writeBackLetterCredit error:", ex);
                throw ex;
            }
        }

        // A null or empty map means success. This covers an empty bill list, an empty response,
        // and a response that is not an OperationResult.
        if (idToMsgMap != null && !idToMsgMap.isEmpty()) {
            // toMap throws on duplicate ids, so the list must not contain the same bill twice.
            Map<Long, String> idToBillNoMap = payBillList.stream().collect(Collectors.toMap(
                    p -> p.getLong("id"),
                    p -> p.getString("billno")));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Long, String> idMsg : idToMsgMap.entrySet()) {
                Long id = idMsg.getKey();
                String msg = idMsg.getValue();
                // Each line is the bill number followed directly by the service's message for that
                // bill id.
                sb.append(idToBillNoMap.get(id)).append(msg).append("\r\n");
            }
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * 信用证服务
     * @param lcOperate 具体操作
     * @param dynObjList 付款单据集合
     */
    public static Map<Long, String> callLetterCreditService(String lcOperate, List<DynamicObject> dynObjList) {
        // With no bills, the service is never called and null is returned.
        if (EmptyUtil.isEmpty(dynObjList)) {
            return null;
        }
        List<Map<String, Object>> reqParamList = new ArrayList<>(16);
        for (DynamicObject dataEntity: dynObjList) {
            // One map is built per bill, and the whole list is sent in a single call.
            Map<String, Object> reqParam = new HashMap<>(16);
            // 操作标记
            reqParam.put("operate", lcOperate);
            // 付款单id
            reqParam.put("targetpk", dataEntity.getPkValue());
            // 付款单单据编号
            reqParam.put("targetbillno", dataEntity.getString("billno"));
            // 付款单结算号（信用证单据编号）
            reqParam.put("settletnumber", dataEntity.getString("settletnumber"));
            DynamicObject currency = dataEntity.getDynamicObject("currency");
            // Currency, organization and payer bank keys are added only when the reference is set,
            // so the receiving service may find them absent.
            if (currency != null) {
                // 币种id
                reqParam.put("currencypk", currency.getPkValue());
            }
            // 付款单金额
            reqParam.put("amount", dataEntity.getBigDecimal("actpayamt"));
            // 业务日期
            reqParam.put("bizdate", dataEntity.getDate("bizdate"));
            // 组织id
            DynamicObject org = dataEntity.getDynamicObject("org");
            if (org != null) {
                reqParam.put("payerid", org.getPkValue());
            }
            // 付款银行id
            DynamicObject payerBank = dataEntity.getDynamicObject("payerbank");
            if (payerBank != null) {
                reqParam.put("paybankid", payerBank.getPkValue());
            }
            String payeeType = dataEntity.getString("payeetype");
            // bos_user and other payee types are sent as "fbd_other"; checkPayBillInfo accepts
            // that value against any stored type.
            List<String> payeeTypeList = Arrays.asList("bos_user", "other");
            if (payeeTypeList.contains(payeeType)) {
                payeeType = "fbd_other";
            }
            // 收款人类型
            reqParam.put("payeetype", payeeType);
            // 收款人
            reqParam.put("payee", dataEntity.getString("payeename"));
            reqParamList.add(reqParam);
        }

        Map<Long, String> idToMsgMap = null;
        try {
            // The whole request list is passed as the single argument of the service's execute
            // method.
            Object obj = DispatchServiceHelper.invokeBizService(
                    "tmc",
                    "lc",
                    "letterCreditOpenService",
                    "execute",
                    new Object[]{
                            reqParamList
                    }
            );
            // An empty response returns null, which writeBackLetterCredit treats as success.
            if (EmptyUtil.isEmpty(obj)) {
                return idToMsgMap;
            }
            if (obj instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) obj;
                if (!operationResult.isSuccess()) {
                    String errorMsg = operationResult.getMessage();
                    // A failed result throws only for operations whose name does not end with
                    // "Validate" and only when there is a message; validation operations continue
                    // and return per-bill messages.
                    if (!lcOperate.endsWith("Validate") && EmptyUtil.isNoEmpty(errorMsg)) {
                        String kdeMsg = String.format(ResManager.loadKDString("调用信用证(%1$s)操作异常，%2$s。",
                                "LcCallBillService_14", "fi-cas-business", new Object[0]), lcOperate, errorMsg);
                        throw new KDBizException(kdeMsg);
                    }
                }
                // Each error or validation entry maps bill id to message; a later entry for the
                // same id overwrites an earlier one.
                idToMsgMap = new HashMap<>(16);
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for(IOperateInfo validateInfo : allErrorOrValidateInfo) {
                    idToMsgMap.put((Long) validateInfo.getPkValue(), validateInfo.getMessage());
                }
            }
            return idToMsgMap;
        } catch (KDBizException kde) {
            // Business exceptions, including the one thrown above, pass through without another
            // layer of wrapping.
            throw kde;
        } catch (Exception e) {
            // Any other failure is wrapped with its message and the request trace id so it can be
            // found in the logs.
            String msg = String.format(ResManager.loadKDString("%1$s，请联系管理员查看日志（tranceid：%2$s）。",
                            "LcCallBillService_10", "fi-cas-business", new Object[0]),
                            e.getMessage(), RequestContext.get().getTraceId());
            throw new KDBizException(msg);
        }
    }

}
