/*
 * Creates and removes cash-management bills for fund transfer flows. push saves a batch of receipt
 * or payment bills with workflow notices off and writes them through DapBuildVoucherCommonUtil. It
 * then runs receivingrec or pay, and deletes the saved bills that were not processed if any step
 * fails. pushTransferApply builds one cas_transferapply bill per entry and saves or submits it
 * inside a new transaction, reporting a bill number or error per entry. cancelPay cancels paid
 * bills before deleting them and deletes the others directly; all three share the byfca,
 * currbizappid and ishasright option variables.
 */
package kd.fi.cas.business.fundtrans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PriorityEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferOperateEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @description 资金协同收款单保存、提交下推和删除/取消服务
 */
public class FundTransPushService {
    private static final Log LOGGER = LogFactory.getLog(FundTransPushService.class);

    /**
     * 保存、提交收款处理结果
     *
     * @param billObjs 收款单对象列表
     * @return 返回处理成功的收款单id列表
     */
    public List<Long> push(DynamicObject[] billObjs) {
        LOGGER.info("FundTransPushService push begin");
        List<Long> resultBillIds = new ArrayList<>(5);
        // Null or empty input returns an empty list without running any operation.
        if (billObjs == null || billObjs.length == 0) {
            return resultBillIds;
        }

        // The body runs under TX.notSupported rather than in a transaction of its own. For that
        // reason the catch block removes saved bills with an explicit delete instead of relying
        // only on rollback.
        try (TXHandle tx = TX.notSupported();) {
            List<Object> saveSuccessPkIds = new ArrayList<>(10);
            List<Object> paySuccessPkIds = new ArrayList<>(10);
            // The first bill's entity name is used for every operation, so all bills in the array
            // must belong to the same entity.
            String entityName = billObjs[0].getDataEntityType().getName();
            try {
                entityName = billObjs[0].getDataEntityType().getName();
                // 保存单据
                OperateOption opOption = OperateOption.create();
                // The same option object, including WF set to false, is reused for the following
                // receivingrec or pay operation, so neither step sends workflow notices.
                opOption.setVariableValue("byfca", "true");
                opOption.setVariableValue("currbizappid", "cas");
                opOption.setVariableValue("ishasright", "true");
                //禁用工作流通知,该参数只针对带工作流的单据生效，并非所有单据都生效
                opOption.setVariableValue("WF", String.valueOf(false));
                // 执行保存并获取操作结果
                OperationResult saveOpResult = OperationServiceHelper.executeOperate("save", entityName, billObjs, opOption);
                // A null success list keeps the empty list, so the later size check and the
                // cleanup still have a list to work on.
                saveSuccessPkIds = saveOpResult.getSuccessPkIds() == null ? saveSuccessPkIds : saveOpResult.getSuccessPkIds();

                // 写入非业务
                if (!saveSuccessPkIds.isEmpty()) {
                    try {
                        // Maps bill id to org id, but only for bills with a primary key and an
                        // org. Collectors.toMap throws on a duplicate id, and the surrounding
                        // catch only logs that.
                        Map<Long, Long> billAndMainOrgId = Arrays.stream(billObjs).filter(b -> b.getPkValue() != null && b.getDynamicObject("org") != null)
                                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getDynamicObject("org").getLong("id")));
                        boolean result = DapBuildVoucherCommonUtil.executeWriteBillDBOperation(entityName, "audit", saveSuccessPkIds, billAndMainOrgId, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
                        if (!result) {
                            LOGGER.error("voucherWhiteListOpe fail");
                        }
                    } catch (Exception ex) {
                        LOGGER.error(ex);
                    }
                }

                // 校验并处理操作结果
                if (!saveOpResult.isSuccess()) {
                    String errMsg = extractResultErrorMessage(saveOpResult);
                    throw new KDBizException(errorOfPushAndPayMsgTip(entityName) + errMsg);
                }

                // 提交/转付款操作
                String opName = "receivingrec";
                if ("cas_paybill".equals(entityName)) {
                    opName = "pay";
                }
                OperationResult payOpResult = OperationServiceHelper.executeOperate(opName, entityName, saveSuccessPkIds.toArray(), opOption);
                paySuccessPkIds = payOpResult.getSuccessPkIds() == null ? paySuccessPkIds : payOpResult.getSuccessPkIds();

                // 校验并获取操作结果
                if (!payOpResult.isSuccess()) {
                    String errMsg = extractResultErrorMessage(payOpResult);
                    throw new KDBizException(errorOfPushAndPayMsgTip(entityName) + errMsg);
                }

                // 校验下推是否成功
                if (saveSuccessPkIds.size() != paySuccessPkIds.size()) {
                    throw new KDBizException(errorOfPushAndPayMsgTip(entityName));
                }

                // The returned ids are the saved ones cast to Long, which requires the entity's
                // primary key to be a Long.
                for (Object id : saveSuccessPkIds) {
                    resultBillIds.add((Long) id);
                }
                LOGGER.info("FundTransPushService_push end resultBillIds:{}", resultBillIds);
            } catch (Exception e) {
                LOGGER.error("FundTransPushService push error:", e);
                //设置事务回滚
                tx.markRollback();
                // 如果提交失败则需要删除保存的单据
                if (!saveSuccessPkIds.isEmpty()) {
                    if (!paySuccessPkIds.isEmpty()) {
                        saveSuccessPkIds.removeAll(paySuccessPkIds);
                    }
                    OperateOption opOption = OperateOption.create();
                    opOption.setVariableValue("byfca", "true");
                    opOption.setVariableValue("currbizappid", "cas");
                    opOption.setVariableValue("ishasright", "true");
                    opOption.setVariableValue("isLock", "true");
                    OperationResult deleteOperate = OperationServiceHelper.executeOperate("delete", entityName, saveSuccessPkIds.toArray(), opOption);
                    if (!deleteOperate.isSuccess()) {
                        LOGGER.error("FundTransPushService push delete error:", extractResultErrorMessage(deleteOperate));
                    }
                }
                throw e;
            }
        }
        return resultBillIds;
    }

    /**
     * 转账下推处理结果
     *
     * @param entries  转账单DynamicObject对象接口
     * @param pushType 下推类型（保存、提交）
     * @return 每条分录的处理结果（单据编号或错误信息）
     */
    public List<Map<String, Object>> pushTransferApply(DynamicObjectCollection entries, String pushType) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        if (entries == null || entries.size() == 0) {
            return resultList;
        }

        // One failing entry marks the whole new transaction for rollback, so the other entries
        // are reported as failed as well.
        try (TXHandle tx = TX.requiresNew();) {
            // A one-element array lets the lambda record a failure, because a local captured by a
            // lambda must be effectively final.
            boolean[] rolledBack = {false};
            entries.forEach(entry -> {
                // Each entry gets a map holding either billno or errorMessage. If pushType matches
                // neither save nor submit, the map stays empty but is still added.
                Map<String, Object> resultMap = new HashMap<>(3);
                try {
                    // 生成单据对象
                    DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject("cas_transferapply");
                    // 设置单据头字段
                    billObj.set("applydate", new Date());
                    // The header is a main transfer in saved status, not yet paid and dated now.
                    // The payee currency equals the pay currency at rate 1, so payee and pay
                    // amounts are both e_transferamt.
                    billObj.set("transfertype", TransferTypeEnum.MAIN_TRANSFER.getValue());
                    billObj.set("billstatus", BillStatusEnum.SAVE.getValue());
                    billObj.set("creator", entry.get("e_creator"));
                    billObj.set("applyorg", entry.get("e_applyorg"));
                    billObj.set("paidstatus", PayApplyPayStatusEnum.NOTPAYING.getValue());
                    DynamicObject currency = entry.getDynamicObject("e_paycurrency");
                    billObj.set("paycurrency", currency);
                    billObj.set("payeecurrency", currency);
                    // 汇率设置为1
                    billObj.set("exchangerate", 1);
                    BigDecimal amount = entry.getBigDecimal("e_transferamt");
                    billObj.set("payeeamount", amount);
                    billObj.set("payamount", amount);
                    // 设置分录字段
                    DynamicObjectCollection transferApplyEntry = billObj.getDynamicObjectCollection("cas_transferapply_entry");
                    DynamicObject transferApply = transferApplyEntry.addNew();
                    // 付款组织
                    DynamicObject payOrg = entry.getDynamicObject("e_payorg");
                    transferApply.set("e_payorg", payOrg);
                    // 默认结算方式
                    DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
                    // The default settlement type is copied to the entry only when it is neither
                    // MONEY nor VIRTUAL; otherwise e_settlementtype stays unset.
                    String settlementtype = defaultSettleType.getString("settlementtype");
                    if (!SettleMentTypeEnum.MONEY.getValue().equals(settlementtype)
                            && !SettleMentTypeEnum.VIRTUAL.getValue().equals(settlementtype)) {
                        transferApply.set("e_settlementtype", defaultSettleType);
                    }
                    // 付款账号银行
                    DynamicObject payerAcctBank = entry.getDynamicObject("e_payeraccbank");
                    transferApply.set("e_payeraccbank", payerAcctBank);
                    transferApply.set("e_acctshort", payerAcctBank.get("name"));
                    transferApply.set("e_payerbank", payerAcctBank.get("bank"));
                    // 账户可用额度
                    BigDecimal balance = AcctBalanceHelper.getAccountBankCurrBalance(payOrg.getLong("id"), payerAcctBank.getLong("id"), currency.getLong("id"), new Date());
                    if (EmptyUtil.isEmpty(balance)) {
                        balance = BigDecimal.ZERO;
                    }
                    transferApply.set("e_balance", balance);
                    transferApply.set("e_lastmodifytime", new Date());
                    //转账申请设置支付方式：如果付款方账号开户行是互联网银行，则默认为线上银行，如果开通了银企直连，则默认为直联，否则为柜台
                    if (payerAcctBank.getBoolean("isopenbank")) {
                        transferApply.set("e_paymentchannel", PaymentChannelEnum.ONLINEBANK.getValue());
                    } else if (payerAcctBank.getBoolean("issetbankinterface")) {
                        transferApply.set("e_paymentchannel", PaymentChannelEnum.BEI.getValue());
                    } else {
                        transferApply.set("e_paymentchannel", PaymentChannelEnum.COUNTER.getValue());
                    }
                    transferApply.set("e_expectdate", new Date());
                    transferApply.set("e_payeeamount", amount);
                    // 收款人单位
                    transferApply.set("e_payee", entry.get("e_payee"));
                    // 收款人客户属性
                    transferApply.set("e_payeetype", AsstActTypeEnum.COMPANY.getValue());
                    // 收款账号银行
                    DynamicObject payeeAccountBank = entry.getDynamicObject("e_payeeaccbank");
                    transferApply.set("e_payeeaccbank",payeeAccountBank);
                    // The payee account is stored both as an object and by its primary key, and
                    // its name, account number and bank are copied into separate fields.
                    transferApply.set("e_payeeaccbankid", payeeAccountBank.getPkValue());
                    transferApply.set("e_accountname", payeeAccountBank.get("name"));
                    transferApply.set("e_payeeaccbanknum", payeeAccountBank.get("bankaccountnumber"));
                    transferApply.set("e_payeebank", payeeAccountBank.get("bank"));
                    // 付款状态
                    transferApply.set("e_paystatus", PayStatusEnum.NOTPAYING.getValue());
                    transferApply.set("e_usage", entry.get("e_usage"));
                    // 优先级
                    transferApply.set("e_priority", PriorityEnum.PUBLIC.getValue());

                    // 保存单据
                    OperateOption opOption = OperateOption.create();
                    opOption.setVariableValue("byfca", "true");
                    opOption.setVariableValue("currbizappid", "cas");
                    opOption.setVariableValue("ishasright", "true");
                    // pushType chooses save or submit. On success the bill number is read from the
                    // result's bill-number map under the key "0"; on failure only the extracted
                    // error text is recorded.
                    if (TransferOperateEnum.SAVE_TRANSFER_APPLY.getValue().equals(pushType)) {
                        // 执行保存操作
                        OperationResult saveOpResult = OperationServiceHelper.executeOperate("save", "cas_transferapply", new DynamicObject[]{billObj}, opOption);
                        if (saveOpResult.isSuccess()) {
                            resultMap.put("billno", saveOpResult.getBillNos().get("0"));
                        } else {
                            resultMap.put("errorMessage", extractResultErrorMessage(saveOpResult));
                        }
                    } else if (TransferOperateEnum.SUBMIT_TRANSFER_APPLY.getValue().equals(pushType)) {
                        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "cas_transferapply", new DynamicObject[]{billObj}, opOption);
                        if (submitResult.isSuccess()) {
                            resultMap.put("billno", submitResult.getBillNos().get("0"));
                        } else {
                            String errMsg = extractResultErrorMessage(submitResult);
                            resultMap.put("errorMessage", errMsg);
                        }
                    }
                    resultList.add(resultMap);
                } catch (Exception ex) {
                    //设置事务回滚
                    tx.markRollback();
                    // The flag is set only when an exception is thrown. A save or submit that
                    // merely returns an unsuccessful result records its error without marking
                    // rollback.
                    rolledBack[0] = true;
                    resultMap.put("errorMessage", ex.getMessage());
                    resultList.add(resultMap);
                    LOGGER.error("pushTransfer():", ex);
                }

            });
            // Once any entry has thrown, the whole transaction rolls back, so bill numbers already
            // reported are no longer valid. Each such entry is rewritten to carry the shared
            // rollback message instead. For example, if A succeeds, B throws and C succeeds, all
            // three end with an errorMessage.
            if (rolledBack[0]) {
                String rollbackMsg = ResManager.loadKDString("同批次其他分录处理失败，本分录已回滚。", "FundTransPushService_Err_4", "fi-cas-business");
                for (Map<String, Object> resultMap : resultList) {
                    if (resultMap.containsKey("billno")) {
                        resultMap.remove("billno");
                        resultMap.put("errorMessage", rollbackMsg);
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 删除/取消收款
     *
     * @param paybillIds
     */
    public void cancelPay(String entityName, Long[] paybillIds) {
        // Runs in a new transaction; any failure marks it for rollback and rethrows, so earlier
        // cancel or delete steps in this call are not kept.
        try (TXHandle requiresNew = TX.requiresNew();) {
            try {
                // cas_paybill uses cancelpay and every other entity uses cancelrec.
                String opName = "cancelrec";
                if ("cas_paybill".equals(entityName)) {
                    opName = "cancelpay";
                }
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
                DynamicObject[] bills = BusinessDataServiceHelper.load(paybillIds, type);
                OperateOption cancelOpOption = OperateOption.create();
                cancelOpOption.setVariableValue("byfca", "true");
                cancelOpOption.setVariableValue("currbizappid", "cas");
                cancelOpOption.setVariableValue("ishasright", "true");

                List<DynamicObject> paidBills = new ArrayList<>(5);
                List<DynamicObject> otherStatusBills = new ArrayList<>(5);
                // Bills in PAY status must be cancelled before they can be deleted; bills in any
                // other status are deleted directly.
                for (DynamicObject billData : bills) {
                    String billStatus = billData.getString("billstatus");
                    if (BillStatusEnum.PAY.getValue().equals(billStatus)) {
                        paidBills.add(billData);
                    } else {
                        otherStatusBills.add(billData);
                    }
                }

                // The delete options carry isLock and no currbizappid, unlike the cancel options
                // above.
                OperateOption delOpOption = OperateOption.create();
                delOpOption.setVariableValue("byfca", "true");
                delOpOption.setVariableValue("isLock", "true");
                delOpOption.setVariableValue("ishasright", "true");

                // For paid bills, cancel runs before delete; a failure in either step throws with
                // the entity-specific message prefix.
                if (!paidBills.isEmpty()) {
                    // 禁用工作流通知
                    cancelOpOption.setVariableValue("WF", String.valueOf(false));
                    // 执行取消操作
                    OperationResult cancelOpResult = OperationServiceHelper.executeOperate(opName, entityName, paidBills.toArray(new DynamicObject[0]), cancelOpOption);
                    //校验取消结果
                    if (!cancelOpResult.isSuccess()) {
                        String errMsg = extractResultErrorMessage(cancelOpResult);
                        throw new KDBizException(errorOfCancelPayMsgTip(entityName) + errMsg);
                    }
                    // 执行删除操作
                    OperationResult deleteOpResult = OperationServiceHelper.executeOperate("delete", entityName, paidBills.toArray(new DynamicObject[0]), delOpOption);
                    if (!deleteOpResult.isSuccess()) {
                        String errMsg = extractResultErrorMessage(deleteOpResult);
                        throw new KDBizException(errorOfCancelPayMsgTip(entityName) + errMsg);
                    }
                }
                if (!otherStatusBills.isEmpty()) {
                    // 删除非已付款状态的单据
                    OperationResult deleteOpResult = OperationServiceHelper.executeOperate("delete", entityName, otherStatusBills.toArray(new DynamicObject[0]), delOpOption);
                    if (!deleteOpResult.isSuccess()) {
                        String errMsg = extractResultErrorMessage(deleteOpResult);
                        throw new KDBizException(errorOfCancelPayMsgTip(entityName) + errMsg);
                    }
                }
            } catch (Exception ex) {
                //设置事务回滚
                requiresNew.markRollback();
                LOGGER.error("error:", ex);
                throw ex;
            }
        }
    }


    /**
     * 处理操作结果，返回错误消息字符串
     *
     * @param opResult 操作结果
     * @return
     */
    private String extractResultErrorMessage(OperationResult opResult) {
        // Concatenates every error or validation message with no separator, so "A" and "B" give
        // "AB". When the list is empty or all its messages are empty, it falls back to the
        // result's own message.
        List<IOperateInfo> opInfoList = opResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo info : opInfoList) {
            stringBuilder.append(info.getMessage());
        }
        if (StringUtils.isEmpty(stringBuilder.toString())) {
            stringBuilder.append(opResult.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * 删除/取消下推错误提示
     *
     * @param entityName
     * @return
     */
    private String errorOfCancelPayMsgTip(String entityName) {
        // Uses the payment-bill wording for cas_paybill and the receipt-bill wording for any other
        // entity; callers prepend it to the detailed error text.
        String msg = ResManager.loadKDString("取消删除收款单失败。", "FundTransPushService_Err_1", "fi-cas-business");
        if ("cas_paybill".equals(entityName)) {
            msg = ResManager.loadKDString("付款单删除失败，请重新尝试。", "FundTransPushService_Err_0", "fi-cas-business");
        }
        return msg;
    }

    /**
     * 下推或转付款错误提示
     *
     * @param entityName
     * @return
     */
    private String errorOfPushAndPayMsgTip(String entityName) {
        // Uses the payment-bill wording for cas_paybill and the receipt-bill wording otherwise;
        // callers may append extracted operation errors after it.
        String msg = ResManager.loadKDString("收款单下推失败，请检查相关信息是否填写正确。", "FundTransPushService_Err_3", "fi-cas-business");
        if ("cas_paybill".equals(entityName)) {
            msg = ResManager.loadKDString("付款单下推失败，请检查相关信息是否填写完整。", "FundTransPushService_Err_2", "fi-cas-business");
        }
        return msg;
    }
}
