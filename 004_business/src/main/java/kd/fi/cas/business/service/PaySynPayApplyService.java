/*
 * Applies payment-bill write-back events to payment application bills (cas_payapplybill) and their
 * payment-detail rows (cas_payinfo). synPayInfo takes a batch of maps, each naming an operation
 * (save, submit, pay, cancel pay, chargeback or delete) for one detail row. The method runs in a
 * fixed order. First it parses release info and deleted-bill ids from every item. Then
 * saveOrSubmitSyn marks rows as paying and records payment bill numbers. Then modifyPayBillNo
 * clears bill numbers on repeated deletes. Finally a main pass adjusts paid amounts, paid-entry
 * records, statuses and draft bills, recomputes header status, saves, and runs notice operations.
 * A sessionless cache, guarded by a distributed lock keyed per application bill, holds the ids of
 * detail rows that reached payment success.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.service.bean.ReleaseInfo;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.result.PayApplyStatusResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;

/**
 * Holds no instance state besides the static logger, so every call works only on the maps it is
 * given and the bills it loads itself.
 */
public class PaySynPayApplyService {
    private static final Log logger = LogFactory.getLog(PaySynPayApplyService.class);

    /**
     * Expects params to be a List of Maps; the cast is unchecked, so another type fails with
     * ClassCastException. Keys read include sourcepk, sourceentrypk and targetpk (Long), operate,
     * issuccess, amount, info, paydate, iscommitbe, bankreturnmsg, settletnumber, draftBills,
     * clearDraft, reason, targetbillno and paymentselectedbill, plus the release keys read by
     * analyseInfo.
     */
    public void synPayInfo(Object params) {
        List<Map<String, Object>> disposeData = (List<Map<String, Object>>) params;
        // Filled by analyseInfo for every item and keyed by payment-detail row id; a later item
        // that names the same row id overwrites an earlier entry.
        Map<Long, ReleaseInfo> entryReleaseInfo = new HashMap<>(16);
        //从mapList获取所有的申请单id
        Long[] sourcePks = disposeData.parallelStream().map(d -> d.get("sourcepk")).distinct().toArray(Long[]::new);
        // Ids are made distinct first, so each application bill is loaded once even when several
        // items touch its rows.
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(sourcePks, MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        // Serves as the working copy for the main pass: every change below is made on these
        // objects and saved once at the end.
        Map<Long, DynamicObject> dataMap = Arrays.stream(payApplyBills)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity()));
        //付款组织系统参数ispaychargebackretain
        Set<Long> payOrgs = Arrays.stream(payApplyBills)
                .map(payApplyBill -> payApplyBill.getDynamicObject("payorg").getLong("id"))
                .collect(Collectors.toSet());
        // Keyed by organization id as a string, which is how copyNewPayInfoData looks the value
        // up.
        Map<String, Object> isPayChargeBackRetainMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(payOrgs), "ispaychargebackretain");
        // Balances are fetched once for the whole batch and are used only when a chargeback on a
        // non-partial bill copies a new pending row.
        Map<String, BizBalanceModelBean> balanceByModel = getBalanceByModel(payOrgs, payApplyBills);
        // 保存、提交操作的付款单数据
        List<DynamicObject> saveOrSubmitDataList = new ArrayList<>(10);
        // 需要一并更新的删除付款申请单id
        Set<Long> delPayApplyBillIds = new HashSet<>(16);
        // The first pass parses release info and deleted-bill ids from every item, whatever its
        // operate. It also collects the payment bills of save and submit items so they can be
        // synchronised before anything else.
        for (Map<String, Object> applyMap : disposeData) {
            String operate = applyMap.get("operate").toString();
            if (WriteBackOperateEnum.SAVE.getValue().equals(operate)
                    || WriteBackOperateEnum.SUBMIT.getValue().equals(operate)) {
                // For save and submit items, "info" carries the payment bill object itself rather
                // than amounts.
                DynamicObject payBillData = (DynamicObject) applyMap.get("info");
                saveOrSubmitDataList.add(payBillData);
            }
            // 解析单据反结算信息，key为申请单分录id
            analyseInfo(applyMap, entryReleaseInfo);
            // 解析删除付款申请单id
            delPayApplyBillIds.addAll(getDelPayApplyBillIds(applyMap));
        }
        // “保存审核”的数据先同步，再根据反结算信息释放锁定金额
        saveOrSubmitSyn(saveOrSubmitDataList, entryReleaseInfo, delPayApplyBillIds);
        // Runs after saveOrSubmitSyn and before the main pass, and only acts on delete items whose
        // row already shows the deleted state.
        modifyPayBillNo(disposeData, dataMap);
        // paySuccessDOs collects bills whose header ends as paid for the paysuccess_notice
        // operation. chargeBackDOs collects bills touched by a chargeback for chargeback_notice.
        List<DynamicObject> paySuccessDOs = new ArrayList<>(disposeData.size());
        List<DynamicObject> chargeBackDOs = new ArrayList<>(disposeData.size());
        // The second pass handles pay, cancel pay, chargeback and delete; save and submit were
        // already applied by saveOrSubmitSyn.
        for (Map<String, Object> applyMap : disposeData) {
            String operate = applyMap.get("operate").toString();
            if (WriteBackOperateEnum.SAVE.getValue().equals(operate)
                    || WriteBackOperateEnum.SUBMIT.getValue().equals(operate)) {
                continue;
            }
            // This value is only unboxed when the operation is pay, because the && in the check
            // short-circuits, so other operations may omit issuccess.
            Boolean isSuccess = (Boolean) applyMap.get("issuccess");
            boolean isPay = StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate);
            Long sourcePk = (Long) applyMap.get("sourcepk");
            Long sourceEntryPk = (Long) applyMap.get("sourceentrypk");
            Long targetPk = (Long) applyMap.get("targetpk");
            // Builds one log string without separators, for example
            // "sourcepk:1sourceentrypk:2targetpk:3operate:" followed by the operate value.
            StringBuilder pkInfo = new StringBuilder();
            pkInfo.append("sourcepk:").append(sourcePk);
            pkInfo.append("sourceentrypk:").append(sourceEntryPk);
            pkInfo.append("targetpk:").append(targetPk);
            pkInfo.append("operate:").append(operate);
            String pkInfoStr = pkInfo.toString();
            logger.info("付款申请单同步付款单信息，%s", pkInfoStr);
            if (isPay && !isSuccess) {
                logger.info("已支付但支付未成功，%s", pkInfoStr);
                return;
            } else {
                DynamicObject payApplyData = dataMap.get(sourcePk);
                if (payApplyData != null) {
                    DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
                    // Matches the row whose id equals sourceentrypk; equals on the boxed id means
                    // the types must agree for a match.
                    Optional<DynamicObject> currPayInfoOptional = payInfoEntry.stream()
                            .filter(e -> e.get("id").equals(sourceEntryPk)).findFirst();
                    if (!currPayInfoOptional.isPresent()) {
                        logger.info(String.format("付款明细分录不存在，%s", pkInfoStr));
                        return;
                    }
                    DynamicObject currPayInfo = currPayInfoOptional.get();
                    // 判断各状态字段值是否已改变，重复执行时退单、删除跳过，其他直接return
                    if (!idemPotencyValidate(operate, currPayInfo)) {
                        logger.info(String.format("付款申请单同步付款单重复执行，%s", pkInfoStr));
                        if (doDeleteOrBack(operate)) {
                            continue;
                        }
                        return;
                    }
                    // payAmount starts as the amount sent with the item. Pay adds it as is, while
                    // the other operations may negate it or set it to zero below.
                    BigDecimal payAmount = BigDecimal.ZERO;
                    DynamicObjectCollection payedEntry = payApplyData.getDynamicObjectCollection("cas_payapplypaidentry");
                    BigDecimal amount = (BigDecimal) applyMap.get("amount");
                    payAmount = amount;
                    if (isPay) {
                        // 支付
                        DynamicObject addNew = payedEntry.addNew();
                        addNew.set("e_paymentid", targetPk);
                        addNew.set("e_payedamount", payAmount);
                        addNew.set("e_applyid", sourceEntryPk);
                        addNew.set("e_wbtime", new Date());
                        //已付金额需要加上这次的金额
                    } else {
                        // Non-pay operations look for the paid-entry record with the same payment
                        // bill, the same detail row and an equal amount. compareTo is used, so
                        // 10.0 matches 10.00.
                        List<DynamicObject> dataList = payedEntry.stream()
                                .filter(dy -> dy.getLong("e_paymentid") == targetPk && dy.getLong("e_applyid") == sourceEntryPk && dy.getBigDecimal("e_payedamount").compareTo(amount) == 0)
                                .collect(Collectors.toList());
                        boolean ispayed = false;
                        // Only the first match is removed, so two identical payments need two
                        // reversals.
                        if (dataList.size() > 0) {
                            ispayed = true;
                            DynamicObject data = dataList.get(0);
                            payedEntry.remove(data);
                        }
                        // A removed record turns the amount into a reversal, for example 100
                        // becomes -100. With no matching record the amount becomes 0, so nothing
                        // is subtracted twice.
                        if (ispayed) {
                            payAmount = payAmount.negate();
                        } else {
                            payAmount = BigDecimal.ZERO;
                        }
                        // Delete never changes the paid amount even when a record was removed,
                        // while chargeback keeps the negative amount only if a record was found.
                        if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
                            payAmount = BigDecimal.ZERO;
                        } else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
                            if (!ispayed) {
                                payAmount = BigDecimal.ZERO;
                            }
                            //判断子PK的金额是否相同,相同则做负数处理,不同则不处理
                        }

                    }
                    BigDecimal paidamount = currPayInfo.getBigDecimal("entry_paidamount");
                    if (BigDecimal.ZERO.compareTo(paidamount.abs()) > 0) {
                        currPayInfo.set("entry_paidamount", payAmount);
                    } else {
                        // Adds the signed amount; for example, paid 300 plus a cancel of 100 gives
                        // 200, and a payment of 100 gives 400.
                        currPayInfo.set("entry_paidamount", paidamount.add(payAmount));
                    }
                    // entry_applyid on the detail row links it to the application row whose
                    // e_splitid holds the same value.
                    Object applyEntryId = currPayInfo.get("entry_applyid");
                    DynamicObjectCollection payApplyEntry = payApplyData.getDynamicObjectCollection("cas_payapplyentry");
                    DynamicObject currApplyInfo = null;
                    Optional<DynamicObject> currPayApplyInfoOptional = payApplyEntry.stream()
                            .filter(e -> e.get("e_splitid").equals(applyEntryId)).findFirst();
                    // A missing application row is only logged; currApplyInfo stays null, and
                    // copyNewPayInfoData then leaves the settlement type empty unless drafts
                    // supply it.
                    if (!currPayApplyInfoOptional.isPresent()) {
                        logger.info(String.format("付款申请单分录不存在，%s", pkInfoStr));
                    } else {
                        currApplyInfo = currPayApplyInfoOptional.get();
                        // The application row's e_paidamount receives the same signed amount as
                        // the detail row.
                        paidamount = currApplyInfo.getBigDecimal("e_paidamount");
                        if (BigDecimal.ZERO.compareTo(paidamount.abs()) > 0) {
                            currApplyInfo.set("e_paidamount", payAmount);
                        } else {
                            currApplyInfo.set("e_paidamount", paidamount.add(payAmount));
                        }
                    }
                    // The explanation is read before any change, so a partial-payment chargeback
                    // can put the new reason in front of it.
                    String oldReason = currPayInfo.getString("entry_statusexplain");
                    if (StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate)) {
                        // After a payment the remaining refundable amount equals the whole paid
                        // amount of the row.
                        currPayInfo.set("entry_remainrfamount", currPayInfo.get("entry_paidamount"));
                        // Absolute values are compared, so the test also works for negative
                        // amounts. For example, payee 500 and paid 300 gives PAYING, while paid
                        // 500 gives PAYMENTSUCCESS and records the row in the success cache.
                        BigDecimal payeeAmount = currPayInfo.getBigDecimal("entry_payeeamount").abs();
                        BigDecimal payedAmount = currPayInfo.getBigDecimal("entry_paidamount").abs();
                        if (payedAmount.compareTo(payeeAmount) < 0) {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                        } else {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYMENTSUCCESS.getValue());
                            cacheHeadPayStatus(String.valueOf(sourcePk), String.valueOf(sourceEntryPk));
                        }
                        currPayInfo.set("entry_paydate", applyMap.get("paydate"));
                        // The bank return message replaces the status explanation only when
                        // iscommitbe is true.
                        Boolean isCommitBe = (Boolean) applyMap.get("iscommitbe");
                        if (isCommitBe) {
                            currPayInfo.set("entry_statusexplain", applyMap.get("bankreturnmsg"));
                        }
                        currPayInfo.set("entry_settletnumber", applyMap.get("settletnumber"));
                        // When draftBills is present, the row's multi-value draft field is
                        // replaced with exactly that set. cas_draftinfo then gains one row for
                        // each draft whose primary key it does not already hold, so repeated
                        // payments do not duplicate draft rows.
                        Set<DynamicObject> draftBills = (Set<DynamicObject>) applyMap.get("draftBills");
                        if (draftBills != null) {
                            DynamicObjectCollection draftColl = MultiBaseDataHelper.generateEntryMultiPropValue(payApplyData, "entry_draftbill", draftBills.toArray(new DynamicObject[0]));
                            currPayInfo.set("entry_draftbill", draftColl);
                            DynamicObjectCollection draftInfoEntries = payApplyData.getDynamicObjectCollection("cas_draftinfo");
                            // 获取已有票据分录ids
                            Set<Object> applyDraftIdSet = draftInfoEntries.stream()
                                    .map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
                            // 新增票据信息
                            draftBills.forEach(draftBill -> {
                                if (!applyDraftIdSet.contains(draftBill.getPkValue())) {
                                    DraftHelper.addCasDraftInfoEntry(draftInfoEntries, draftBill);
                                }
                            });
                        }
                    } else if (StringUtils.equals(WriteBackOperateEnum.CANCELPAY.getValue(), operate)) {
                        // Cancel pay returns the row to PAYING, clears the pay date and resets the
                        // refundable amount to the reduced paid amount.
                        currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                        currPayInfo.set("entry_paydate", null);
                        currPayInfo.set("entry_remainrfamount", currPayInfo.get("entry_paidamount"));
                        // 取消支付清票据
                        Boolean clearDraft = (Boolean) applyMap.get("clearDraft");
                        if (clearDraft != null && clearDraft) {
                            DynamicObjectCollection draftBillColl = currPayInfo.getDynamicObjectCollection("entry_draftbill");
                            DynamicObjectCollection draftInfoEntries = payApplyData.getDynamicObjectCollection("cas_draftinfo");
                            if (EmptyUtil.isNoEmpty(draftBillColl) && EmptyUtil.isNoEmpty(draftInfoEntries)) {
                                // Removes the bill-level draft info rows whose draft is referenced
                                // by this detail row, then empties the row's settlement number and
                                // draft field.
                                Set<Object> draftBillIdSet = draftBillColl.stream().map(draft -> draft.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                                draftInfoEntries.removeIf(draftInfo -> draftBillIdSet.contains(
                                        draftInfo.getDynamicObject("draftbillinfo").getPkValue()));
                            }
                            // 清空清算号、票据明细
                            currPayInfo.set("entry_settletnumber", null);
                            currPayInfo.set("entry_draftbill", null);
                        }
                        // Dropping the cache entry stops the header-status cache from still
                        // listing this bill's rows as successful.
                        deleteHeadPayStatusCache(String.valueOf(sourcePk));
                    } else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
                        // A non-partial chargeback copies the row into a new pending row first,
                        // while the old row still carries its drafts, and then marks the old row
                        // cancelled. The copy also moves the drafts off the old row.
                        boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
                        if (!isPartPayment) {
                            // 非部分付款，退单需要新增一笔待付款的数据
                            copyNewPayInfoData(payInfoEntry, currPayInfo, currApplyInfo, isPayChargeBackRetainMap, balanceByModel);
                            currPayInfo.set("entry_paystatus", PayStatusEnum.CLANCEL.getValue());
                            // 外部系统获取退单原因填值到该字段
                            currPayInfo.set("entry_statusexplain", applyMap.get("reason"));
                            currPayInfo.set("entry_paydate", null);
                            deleteHeadPayStatusCache(String.valueOf(sourcePk));
                        } else {
                            // 部分付款
                            // 拼接原因 退单金额：XXX；退单原因：XXXX
                            String newReason = String.format(ResManager.loadKDString("退单金额：%1$s，退单原因：%2$s。", "PaySynPayApplyService_5", "fi-cas-business", new Object[0]),
                                    amount, applyMap.get("reason"));
                            String reason = String.join("\n", newReason, oldReason);
                            if (reason.length() > 1024) {
                                reason = reason.substring(0, 1024);
                            }
                            currPayInfo.set("entry_statusexplain", reason);
                            currPayInfo.set("entry_paydate", null);
                            // When release info exists, every partial-payment bill in the batch is
                            // re-evaluated from it. Otherwise only this row's status is derived
                            // from its locked amount.
                            if (entryReleaseInfo.size() > 0) {
                                changeEntryStatus(dataMap, entryReleaseInfo);
                            } else {
                                changeStatus(payApplyData, currPayInfo);
                            }
                        }
                    } else if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
                        // Delete restores the row to PAYSCHEFUND when it is scheduled
                        // (entry_isdosche), else to NOTPAYING, which is the same state
                        // idemPotencyValidate checks to detect a repeat.
                        boolean isDoSch = currPayInfo.getBoolean("entry_isdosche");
                        if (isDoSch) {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYSCHEFUND.getValue());
                        } else {
                            currPayInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
                        }
                        // 删除单据成功要清空付款单号
                        setBillNo(applyMap, currPayInfo);
                        // Runs for every delete item; with an empty release map it changes
                        // nothing, because changeEntry returns at once.
                        changeEntryStatus(dataMap, entryReleaseInfo);
                        // 上游支付单被删除，则根据入参paymentselectedbill是否是Y，来确认是否需要清空所选票据脏数据
                        Object paymentselectedbill = applyMap.get("paymentselectedbill");
                        // Any case of "Y" triggers the draft cleanup; a missing value or any other
                        // value leaves the drafts in place.
                        if (null != paymentselectedbill && "Y".equalsIgnoreCase(String.valueOf(paymentselectedbill))) {
                            DynamicObjectCollection dynamicObjectCollection = currPayInfo.getDynamicObjectCollection("entry_draftbill");
                            // 所选区域中清理掉票据数据
                            dynamicObjectCollection.clear();
                            // 所选区域中的清算号更新
                            currPayInfo.set("entry_settletnumber", "");
                            // 票据明细中更新掉关联的票据分录
                            DynamicObjectCollection cas_draftInfos = payApplyData.getDynamicObjectCollection("cas_draftinfo");
                            // Removes only the bill-level draft rows whose draft id is in
                            // draftBills; rows with no draft reference are kept.
                            if (EmptyUtil.isNoEmpty(cas_draftInfos) && cas_draftInfos.size() > 0) {
                                Set<DynamicObject> draftBills = (Set<DynamicObject>) applyMap.get("draftBills");
                                if (draftBills != null) {
                                    Set<Long> payDraftIdSet = draftBills.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                                    cas_draftInfos.removeIf(e -> null != e.getDynamicObject("draftbillinfo")
                                            && payDraftIdSet.contains(e.getDynamicObject("draftbillinfo").getLong("id"))
                                    );
                                }
                            }
                        }
                    }
                    //设置付款申请单状态
                    setHeadStatus(payApplyData);
                    Object payStatus = payApplyData.get("paidstatus");
                    if (PayApplyPayStatusEnum.SUCCESS.getValue().equals(payStatus)) {
                        paySuccessDOs.add(payApplyData);
                    }
                    if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
                        chargeBackDOs.add(payApplyData);
                    }
                    logger.info(String.format("反写付款申请单结束，%s", pkInfoStr));
                } else {
                    logger.info(String.format("付款申请单不存在，%s", pkInfoStr));
                }
            }
        }
        // After the loop, every partial-payment bill gets part-pay and paid status from its rows.
        // This runs after paySuccessDOs was filled from setHeadStatus.
        changePartPay(dataMap);
        Collection<DynamicObject> applyBillCol = dataMap.values();
        // Saves every loaded bill, including any that no item changed.
        if (applyBillCol.size() > 0) {
            SaveServiceHelper.save(applyBillCol.toArray(new DynamicObject[0]));
        }
        // Notice operations run only after the save, on the same bill objects.
        if (EmptyUtil.isNoEmpty(paySuccessDOs)) {
            OperateServiceHelper.execOperate("paysuccess_notice", "cas_payapplybill", paySuccessDOs.toArray(new DynamicObject[0]), OperateOption.create());
        }
        if (EmptyUtil.isNoEmpty(chargeBackDOs)) {
            OperateServiceHelper.execOperate("chargeback_notice", "cas_payapplybill", chargeBackDOs.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * 批量查询-余额模型
     *
     * @param payOrgs       付款组织
     * @param payApplyBills 付款申请单
     * @return key:accountId;currencyId value:BizBalanceModelBean
     */
    private static Map<String, BizBalanceModelBean> getBalanceByModel(Set<Long> payOrgs, DynamicObject[] payApplyBills) {
        // Reads the balancevalue parameter for each organization, keyed by organization id as a
        // string; organizations without a value are skipped below.
        Map<String, String> balanceTypeMap = SystemParameterFcsHelper.getBatchParameterString(new ArrayList<>(payOrgs), "balancevalue");
        Set<String> keySet = new HashSet<>(payApplyBills.length);
        // Only non-partial bills are collected, because only non-partial chargebacks create new
        // rows that need a balance.
        for (DynamicObject payApplyBill : payApplyBills) {
            // 部分付款或付款组织无余额类型参数的单据跳过
            if (payApplyBill.getBoolean("ispartpayment") || EmptyUtil.isEmpty(payApplyBill.getDynamicObject("payorg"))
                    || EmptyUtil.isEmpty(balanceTypeMap.get(payApplyBill.getDynamicObject("payorg").getString("id")))) {
                continue;
            }
            String balanceType = balanceTypeMap.get(payApplyBill.getDynamicObject("payorg").getString("id"));
            DynamicObjectCollection payInfoEntry = payApplyBill.getDynamicObjectCollection("cas_payinfo");
            for (DynamicObject payInfo : payInfoEntry) {
                // Rows without a payer account or currency have no usable key and are left out.
                if (EmptyUtil.isEmpty(payInfo.getDynamicObject("entry_payeraccbank")) || EmptyUtil.isEmpty(payInfo.getDynamicObject("entry_payeraccbank").getString("id")) ||
                        EmptyUtil.isEmpty(payInfo.getDynamicObject("entry_paycurrency")) || EmptyUtil.isEmpty(payInfo.getDynamicObject("entry_paycurrency").getString("id"))) {
                    continue;
                }
                String acctId = payInfo.getDynamicObject("entry_payeraccbank").getString("id");
                String currencyId = payInfo.getDynamicObject("entry_paycurrency").getString("id");
                // Key format "account;currency;type", for example account 11 and currency 22 give
                // "11;22;" followed by the type. The set merges rows that share all three parts
                // into one request.
                keySet.add(acctId + ";" + currencyId + ";" + balanceType);
            }
        }
        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(keySet.size());
        for (String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            // Splitting on ";" restores the three parts, because ids and the type are placed in
            // the key without that character.
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            bizBean.setBalanceType(keys[2]);
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = new HashMap<>(bizBeanList.size());
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // Sends one batch request as JSON to balanceModelService.getRunningBalanceBatch of the
            // tmc/fbp service.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
                    "getRunningBalanceBatch", new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
            //读取模型金额
            modelRequestBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                // The result map is keyed "account;currency", without the type, to match the
                // lookup in copyNewPayInfoData. If two beans share account and currency, the later
                // one wins. Beans missing either id are dropped.
                bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream().filter(d -> d != null && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId()))
                        .collect(Collectors.toMap(k -> k.getAccountId() + ";" + k.getCurrencyId(), v -> v, (v1, v2) -> v2));
            }
        }
        return bizBalanceModelBeanMap;
    }

    /**
     * 部分付款的申请单在删除操作重复回写时，从付款明细中移除付款单号并保存
     */
    private void modifyPayBillNo(List<Map<String, Object>> disposeData, Map<Long, DynamicObject> dataMap) {
        List<DynamicObject> applyBillCol = new ArrayList<>(16);
        for (Map<String, Object> applyMap : disposeData) {
            Long sourcePk = (Long) applyMap.get("sourcepk");
            Long sourceEntryPk = (Long) applyMap.get("sourceentrypk");
            String operate = applyMap.get("operate").toString();
            DynamicObject payApplyData = dataMap.get(sourcePk);
            if (payApplyData == null) {
                continue;
            }
            Boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
            // Only partial-payment bills can carry several payment bill numbers on one row, so
            // other bills are skipped.
            if (!isPartPayment) {
                continue;
            }
            DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
            Optional<DynamicObject> currPayInfoOptional = payInfoEntry.stream()
                    .filter(e -> e.get("id").equals(sourceEntryPk)).findFirst();
            if (!currPayInfoOptional.isPresent()) {
                continue;
            }
            DynamicObject currPayInfo = currPayInfoOptional.get();
            // Continues only when the check fails, that is when the delete has already been
            // applied to the row; first-time deletes are handled in the main pass.
            if (idemPotencyValidate(operate, currPayInfo)) {
                continue;
            }
            if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
                // 删除单据成功要清空付款单号
                setBillNo(applyMap, currPayInfo);
                applyBillCol.add(payApplyData);
            }
        }
        if (applyBillCol.size() > 0) {
            SaveServiceHelper.save(applyBillCol.toArray(new DynamicObject[0]));
        }
    }

    /**
     * For each partial-payment bill, maps each row status to the header vocabulary.
     * PAYMENTSUCCESS, or every row being paid, counts as SUCCESS; NOTPAYING maps to the header
     * NOTPAYING; any other status is kept as it is. The resulting status sets drive
     * PaymentPayHelper.
     */
    private void changePartPay(Map<Long, DynamicObject> dataMap) {
        for (DynamicObject payApplyData : dataMap.values()) {
            Boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
            if (!isPartPayment) {
                continue;
            }
            DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
            boolean isPartPay = false;
            Set<String> status = new HashSet<>(16);
            Set<String> paidStatus = new HashSet<>(16);
            boolean existReject = false;
            // 重新计算是否有部分付款申请或者是部分付款
            boolean isPayInfoAllPaid = PayApplyBillHelper.isPayInfoAllPaid(payInfoEntry);
            for (DynamicObject payInfo : payInfoEntry) {
                // 付款金额
                BigDecimal entryPaid = payInfo.getBigDecimal("entry_paidamount");
                // 付款状态
                String entryPayStatus = payInfo.getString("entry_paystatus");
                if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(entryPayStatus) || isPayInfoAllPaid) {
                    entryPayStatus = PayApplyPayStatusEnum.SUCCESS.getValue();
                } else if (PayStatusEnum.NOTPAYING.getValue().equals(entryPayStatus)) {
                    entryPayStatus = PayApplyPayStatusEnum.NOTPAYING.getValue();
                }
                // 当有部分付款申请或部分付款时，部分付款为true
                if (BigDecimal.ZERO.compareTo(entryPaid) != 0) {
                    isPartPay = true;
                }
                // Rows whose entry_invalid is true are left out of paidStatus and only raise
                // existReject, but they still count in status.
                boolean isValid = payInfo.getBoolean("entry_invalid");
                if (!isValid) {
                    paidStatus.add(entryPayStatus);
                } else {
                    existReject = true;
                }
                status.add(entryPayStatus);
            }
            PaymentPayHelper.setPartPay(payApplyData, status, isPartPay, existReject);
            PaymentPayHelper.setPaidStatus(payApplyData, paidStatus);
        }
    }

    /**
     * Applies the release info to every row of every partial-payment bill in the map; non-partial
     * bills are never changed here.
     */
    private void changeEntryStatus(Map<Long, DynamicObject> dataMap, Map<Long, ReleaseInfo> entryReleaseInfo) {
        for (DynamicObject payApplyData : dataMap.values()) {
            Boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
            if (!isPartPayment) {
                continue;
            }
            DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
            for (DynamicObject payInfo : payInfoEntry) {
                changeEntry(entryReleaseInfo, payInfo);
            }
        }
    }

    /**
     * Derives a single row's status from its locked amount, used for partial-payment chargebacks
     * that carry no release info. For example, locked 0 gives NOTPAYING and locked 30 gives
     * PAYING.
     */
    private void changeStatus(DynamicObject payApplyData, DynamicObject currPayInfo) {
        boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
        if (!isPartPayment) {
            return;
        }
        BigDecimal lockAmount = currPayInfo.getBigDecimal("entry_lockedamount");
        if (BigDecimal.ZERO.compareTo(lockAmount) == 0) {
            currPayInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
        } else {
            currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
        }
        // 清除付款申请单的付款状态缓存
        String sourcePk = payApplyData.getString("id");
        deleteHeadPayStatusCache(sourcePk);
    }

    /**
     * Rows without release info are left as they are.
     */
    private void changeEntry(Map<Long, ReleaseInfo> entryReleaseInfo, DynamicObject payInfo) {
        if (entryReleaseInfo == null || entryReleaseInfo.size() <= 0) {
            return;
        }
        BigDecimal lockedAmount = payInfo.getBigDecimal("entry_lockedamount");
        BigDecimal payAmount = payInfo.getBigDecimal("entry_payeeamount");
        ReleaseInfo releaseInfo = entryReleaseInfo.get(payInfo.getLong("id"));
        if (releaseInfo == null) {
            return;
        }
        // 如果是退单回调中的反结算，并且有备注原因，那退单原因由备注原因接替
        if (Boolean.parseBoolean(releaseInfo.getIsPayScheBack())
                && StringUtils.isNotBlank(releaseInfo.getBackReason())) {
            String payScheOPType = releaseInfo.getPayScheOPType();
            if (!(StringUtils.isNotEmpty(payScheOPType) && "delete".equals(payScheOPType))) {
                String newReason = String.format(ResManager.loadKDString("退单金额：%1$s，退单原因：%2$s。", "PaySynPayApplyService_5", "fi-cas-business",
                        new Object[0]), releaseInfo.getReleaseAmount(), releaseInfo.getBackReason());
                String explain = String.join("\n", newReason, payInfo.getString("entry_statusexplain"));
                payInfo.set("entry_statusexplain", StringUtils.substring(explain, 0, 1024));
            }
        }
        // 申请金额与释放金额相同，或没有锁定金额 -> 置为未付款
        if (payAmount.compareTo(releaseInfo.getReleaseAmount()) == 0 || BigDecimal.ZERO.compareTo(lockedAmount) == 0) {
            payInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
            if ("delete".equals(releaseInfo.getPayScheOPType())) {
                payInfo.set("entry_paybillno", "");
            }
            return;
        }
        // 锁定金额与释放金额相同 -> 释放占用金额
        if (lockedAmount.compareTo(releaseInfo.getReleaseAmount()) == 0) {
            payInfo.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
            if ("delete".equals(releaseInfo.getPayScheOPType())) {
                payInfo.set("entry_paybillno", "");
            } else if (BigDecimal.ZERO.compareTo(lockedAmount.subtract(releaseInfo.getReleaseAmount())) != 0) {
                payInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
            }
            // The row's parent is the application bill, whose id is the cache key.
            String sourcePk = ((DynamicObject) payInfo.getParent()).getString("id");
            deleteHeadPayStatusCache(sourcePk);
            return;
        }
        // 本次释放金额无法完全释放占用金额，设置为支付中。
        payInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
    }

    /**
     * Rebuilds the comma-separated list without every number equal to targetbillno. For example,
     * "P3,P2,P1" minus P2 gives "P3,P1", and removing the only number gives "".
     */
    private void setBillNo(Map<String, Object> applyMap, DynamicObject currPayInfo) {
        String backBillNo = (String) applyMap.get("targetbillno");
        String currBillNo = currPayInfo.getString("entry_paybillno");
        String[] currBillNos = currBillNo.split(",");
        StringBuilder sb = new StringBuilder();
        for (String billNo : currBillNos) {
            if (!billNo.equals(backBillNo)) {
                sb.append(billNo).append(",");
            }
        }
        String newBillNo = "";
        if (sb.length() > 0) {
            // Drops the trailing comma that the loop leaves after the last kept number.
            newBillNo = sb.substring(0, sb.lastIndexOf(","));
        }
        currPayInfo.set("entry_paybillno", newBillNo);
    }

    /**
     * Header status comes from PayApplyBillHelper over all detail rows; the three flags are stored
     * as the strings "1" and "0".
     */
    private void setHeadStatus(DynamicObject payApplyData) {
        PayApplyStatusResult headStatus = PayApplyBillHelper.getHeadStatus(payApplyData.getDynamicObjectCollection("cas_payinfo"));
        PayApplyPayStatusEnum payHeadStatus = headStatus.getPayStatus();
        payApplyData.set("paidstatus", payHeadStatus.getValue());
        payApplyData.set("backbillflag", headStatus.getBackBillFlag() ? "1" : "0");
        payApplyData.set("partpaysche", headStatus.getPartPaySchFlag() ? "1" : "0");
        payApplyData.set("partpay", headStatus.getPartPayFlag() ? "1" : "0");
    }

    /**
     * 复制退单的付款明细分录为一条新的待付款分录：
     * 按组织参数决定是否清空付款账户等付款信息，并重置付款单号、付款日期、已付金额、付款状态与余额
     *
     * @param payInfoEntry             原付款明细数据集合
     * @param oldData                  发生退单时对应的付款明细
     * @param applyInfo                付款申请单分录
     * @param isPayChargeBackRetainMap 组织参数：付款退单是否保留付款信息
     * @param balanceModelMap          余额模型
     */
    private void copyNewPayInfoData(DynamicObjectCollection payInfoEntry, DynamicObject oldData, DynamicObject applyInfo,
                                    Map<String, Object> isPayChargeBackRetainMap, Map<String, BizBalanceModelBean> balanceModelMap) {
        // The new row is appended before copying; any failure is logged and rethrown as
        // KDBizException, which stops the whole write-back.
        DynamicObject newEntryData = payInfoEntry.addNew();
        try {
            // Copies every property of cas_payinfo, including id, status and amounts; the fields
            // that must not carry over are reset below.
            Set<String> entryPropertyS = EntityPropertyHelper.getEntryPropertys("cas_payapplybill",
                    "cas_payinfo");
            // 复制源单付款单分录所有字段
            for (String entryProperty : entryPropertyS) {
                newEntryData.set(entryProperty, oldData.get(entryProperty));
            }
            //组织级参数【付款退单重新生效保留付款银行账户、支付渠道（表体）、结算方式::true,  false】
            DynamicObject payApplyObj = ((DynamicObject) oldData.getParent()).getDynamicObject("payorg");
            // An organization without the parameter counts as false, so the payer account,
            // channel, currency, exchange and amount fields are cleared on the new row.
            boolean isPayChargeBackRetain = (Boolean) isPayChargeBackRetainMap.getOrDefault(payApplyObj.getString("id"), false);
            if (!isPayChargeBackRetain) {
                newEntryData.set("entry_payeraccbank", null);
                newEntryData.set("entry_payinstitutioncode", null);
                newEntryData.set("entry_payinstitutionname", null);
                newEntryData.set("entry_payerbank", null);
                newEntryData.set("entry_paycurrency", null);
                newEntryData.set("entry_isdiffcur", Boolean.FALSE);
                newEntryData.set("entry_exratetable", null);
                newEntryData.set("entry_exratedate", null);
                newEntryData.set("entry_exchangerate", null);
                newEntryData.set("entry_quotation", null);
                newEntryData.set("entry_paymentchannel", null);
                newEntryData.set("entry_payamount", null);
            }
            // A missing account or currency becomes "0" in the lookup key. That key matches only
            // if the balance map holds an entry for it, otherwise balance and time stay null.
            String acctId = EmptyUtil.isEmpty(newEntryData.getDynamicObject("entry_payeraccbank")) || EmptyUtil.isEmpty(newEntryData.getDynamicObject("entry_payeraccbank").getString("id")) ? "0"
                    : newEntryData.getDynamicObject("entry_payeraccbank").getString("id");
            String currencyId = EmptyUtil.isEmpty(newEntryData.getDynamicObject("entry_paycurrency")) || EmptyUtil.isEmpty(newEntryData.getDynamicObject("entry_paycurrency").getString("id")) ? "0"
                    : newEntryData.getDynamicObject("entry_paycurrency").getString("id");
            BizBalanceModelBean bizBalanceModelBean = balanceModelMap.get(acctId + ";" + currencyId);
            // 对部分复制字段进行处理
            newEntryData.set("id", null);
            newEntryData.set("entry_paybillno", null);
            newEntryData.set("entry_paydate", null);
            newEntryData.set("entry_paidamount", BigDecimal.ZERO);
            newEntryData.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
            newEntryData.set("entry_balance",  bizBalanceModelBean == null ? null : bizBalanceModelBean.getAmount());
            newEntryData.set("entry_lastmodifytime",  bizBalanceModelBean == null ? null : bizBalanceModelBean.getLastTime());
            // 票据
            DynamicObjectCollection olddraftbill = oldData.getDynamicObjectCollection("entry_draftbill");
            // With drafts present, the settlement type, a rebuilt draft collection, the settlement
            // number and the draft total move to the new row, and the old row's drafts are
            // cleared. Without drafts, the settlement type comes from the application row, or
            // stays empty when there is none.
            if (olddraftbill != null && olddraftbill.size() > 0) {
                newEntryData.set("entry_settlementtype", oldData.get("entry_settlementtype"));
                newEntryData.getDataEntityType().getName();
                DynamicObjectCollection draftbill = olddraftbill;
                try {
                    // Builds a fresh collection owned by the old row's type. If that throws, the
                    // message is logged and the old row's own collection is set on the new row
                    // instead.
                    draftbill = generateMultiPropValue(oldData, oldData.getDynamicObjectType(), "entry_draftbill", olddraftbill.stream()
                            .map(item -> item.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new));
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
                newEntryData.set("entry_draftbill", draftbill);
                newEntryData.set("entry_settletnumber", oldData.get("entry_settletnumber"));
                newEntryData.set("entry_draftamttotal", oldData.get("entry_draftamttotal"));
                // 清空老数据的票据
                oldData.set("entry_draftbill", null);
            } else if (applyInfo != null) {
                newEntryData.set("entry_settlementtype", applyInfo.get("e_settlementtype"));
            } else {
                newEntryData.set("entry_settlementtype", null);
            }
        } catch (Exception e) {
            logger.error("复制付款明细分录失败", e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Builds a multi-value base-data collection for propName. Each item stores the object in
     * fbasedataid and its primary key in fbasedataid_id, and the collection's parent is entity.
     */
    private DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicObjectType entityType, String propName, DynamicObject... objs) {
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty)entityType.getProperty(propName);
        DynamicObjectCollection collection = new DynamicObjectCollection(currencyProp.getDynamicCollectionItemPropertyType(), entity);
        for (DynamicObject obj : objs) {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", obj);
            newObj.set("fbasedataid_id", obj.getPkValue());
            collection.add(newObj);
        }

        return collection;
    }

    /**
     * 保存审核同步
     * 1-设置每条付款明细分录的付款状态为“支付中”，并记录付款单号；
     * 2-重新计算付款申请单单据头的付款状态；
     *
     * @param payBillDataList    保存审核的付款单数据
     * @param entryReleaseInfo   反结算信息汇总 key=申请单分录id
     * @param delPayApplyBillIds 需要一并更新的删除付款申请单id
     */
    private void saveOrSubmitSyn(List<DynamicObject> payBillDataList, Map<Long, ReleaseInfo> entryReleaseInfo, Set<Long> delPayApplyBillIds) {
        // Finds the application bills to update through the source bill ids recorded on the
        // payment bills' entries in the database.
        List<Long> ids = payBillDataList.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection payBillDetails = QueryServiceHelper.query("cas_paybill",
                "entry.e_sourcebillid", new QFilter[]{new QFilter("id", "in", ids)});
        // 根据付款单id集合拿到付款单明细中对应的源单id
        Set<Long> sourceIdSet = payBillDetails.stream().map(s -> s.getLong("entry.e_sourcebillid")).collect(Collectors.toSet());
        // 查询不到时从传入的付款单分录中取源单id
        if (sourceIdSet.size() == 0) {
            sourceIdSet = payBillDataList.stream().filter(o -> o != null).
                    map(o -> o.getDynamicObjectCollection("entry")).flatMap(Collection::stream).map(o -> o.getLong("e_sourcebillid")).
                    collect(Collectors.toSet());
        }
        // Bills named by delPayApplyBillIds are loaded too, so changeEntryStatus and the header
        // recalculation also reach them and they are saved here.
        if (delPayApplyBillIds.size() > 0) {
            // 合并到sourceIdSet中用于更新该付款申请单的所有分录
            sourceIdSet.addAll(delPayApplyBillIds);
        }
        //对应于付款申请单
        if (sourceIdSet.size() == 0) {
            return;
        }
        // Loads a separate copy of these bills, which this method saves itself; it does not use
        // the caller's dataMap.
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(sourceIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        Map<Long, DynamicObject> dataMap = Arrays.stream(payApplyBills)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity()));
        // Index of every detail row across all loaded bills by row id, used to reach the source
        // row of each payment bill entry.
        Map<Long, DynamicObject> payApplyEntryMap = Arrays.stream(payApplyBills)
                .map(o -> o.getDynamicObjectCollection("cas_payinfo")).flatMap(Collection::stream).
                collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        for (DynamicObject payBillData : payBillDataList) {
            DynamicObjectCollection entrys = payBillData.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long sourceEntryId = entry.getLong("e_sourcebillentryid");
                DynamicObject currPayInfo = payApplyEntryMap.get(sourceEntryId);
                if (currPayInfo == null) {
                    continue;
                }
                // 付款状态为已退单的拦截保存提交操作
                if (PayStatusEnum.CLANCEL.getValue().equals(currPayInfo.getString("entry_paystatus"))) {
                    throw new KDBizException(ResManager.loadKDString("已退单状态单据不允许再次进行保存或提交操作。", "PaySynPayApplyService_4",
                            "fi-cas-business", new Object[0]));
                }
                // 付款单号使用逗号分隔拼接
                String payBillNo = currPayInfo.getString("entry_paybillno");
                String newPayBillNo = payBillData.getString("billno");
                String billno = newPayBillNo;
                if (StringUtils.isNotEmpty(payBillNo)) {
                    String[] billNo = payBillNo.split(",");
                    Set<String> billNoSet = new HashSet<>(billNo.length);
                    for (String number : billNo) {
                        billNoSet.add(number);
                    }
                    if (!billNoSet.contains(newPayBillNo)) {
                        billno = String.join(",", newPayBillNo, payBillNo);
                    } else {
                        billno = payBillNo;
                    }
                }
                currPayInfo.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
                currPayInfo.set("entry_paybillno", billno);
            }
        }
        // The order matters. Release info adjusts row statuses first, then partial-payment flags
        // are set, then rows dropped from the payment bill are reset, and the header status is
        // computed last from the final row states.
        changeEntryStatus(dataMap, entryReleaseInfo);
        changePartPay(dataMap);
        // 处理付款单中已删除的分录
        changeDeleteRow(payBillDataList, payApplyEntryMap);
        for (DynamicObject payApplyBill : payApplyBills) {
            setHeadStatus(payApplyBill);
        }
        SaveServiceHelper.save(payApplyBills);
    }

    /**
     * Works only when exactly one payment bill with a non-zero id is being saved and its
     * iswaitsche is false. It resets the source rows of entries that exist in the database but are
     * no longer on the incoming bill.
     */
    private void changeDeleteRow(List<DynamicObject> payBillDataList, Map<Long, DynamicObject> payApplyEntryMap) {
        if (EmptyUtil.isEmpty(payBillDataList) || EmptyUtil.isEmpty(payApplyEntryMap) || payBillDataList.size() != 1) {
            return;
        }
        Map<Long, Long> payBillEntry = new HashMap<>(4);
        DynamicObject payBill = payBillDataList.get(0);
        Long payId = payBill.getLong("id");
        if (payId == null || payId == 0L) {
            return;
        }
        boolean isWaitSche = payBill.getBoolean("iswaitsche");
        if (isWaitSche) {
            return;
        }
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        Set<Long> payBillEntryIds = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {
            Long entryId = (Long) entry.getPkValue();
            Long e_sourcebillentryid = entry.getLong("e_sourcebillentryid");
            payBillEntry.put(entryId, e_sourcebillentryid);
            payBillEntryIds.add(entryId);
        }
        boolean exist = true;
        // Each result row holds one database entry of the payment bill, aliased as entryid and
        // e_sourcebillentryid.
        DynamicObjectCollection payBillInDb = QueryServiceHelper.query("cas_paybill",
                "id, entry.e_sourcebillentryid as e_sourcebillentryid,entry.id as entryid",
                new QFilter[]{new QFilter("id", "=", payId)});
        if (!payBillEntryIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", payId).and(new QFilter("entry", "in", payBillEntryIds));
            exist = QueryServiceHelper.exists("cas_paybill", new QFilter[]{qFilter});
        }
        // Nothing is reset when the database has no rows for the bill or when the exists query
        // finds none.
        if (EmptyUtil.isEmpty(payBillInDb) || payBillInDb.isEmpty() || !exist) {
            return;
        }
        //找到需要删除的分录
        for (DynamicObject dbEntry : payBillInDb) {
            Long entryid = dbEntry.getLong("entryid");
            //不存在 需要删除
            if (payBillEntry.get(entryid) == null) {
                Long e_sourcebillentryid = dbEntry.getLong("e_sourcebillentryid");
                DynamicObject payApplyEntry = payApplyEntryMap.get(e_sourcebillentryid);
                if (payApplyEntry != null) {
                    payApplyEntry.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
                    payApplyEntry.set("entry_paybillno", "");
                }
            }
        }
    }

    /**
     * 幂等性校验
     * 校验范围:
     * 1、支付操作校验,对已支付的单据不再进行逻辑处理
     * 2、退单操作校验,对已退单的单据不再进行逻辑处理
     * 3、删除操作校验,对已恢复为待排程或未付款的分录不再进行逻辑处理
     *
     * @param operate
     * @param payInfoEntry
     * @return
     */
    private boolean idemPotencyValidate(String operate, DynamicObject payInfoEntry) {
        // Returns true when the operation still has to be applied. Operations other than pay,
        // chargeback and delete always return true.
        Boolean result = Boolean.TRUE;
        String payStatus = payInfoEntry.getString("entry_paystatus");
        if (StringUtils.equals(WriteBackOperateEnum.PAY.getValue(), operate)) {
            if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(payStatus)) {
                result = Boolean.FALSE;
            }
        } else if (StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)) {
            if (PayStatusEnum.CLANCEL.getValue().equals(payStatus)) {
                result = Boolean.FALSE;
            }
        } else if (StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate)) {
            boolean isDoSch = payInfoEntry.getBoolean("entry_isdosche");
            if (isDoSch) {
                if (PayStatusEnum.PAYSCHEFUND.getValue().equals(payStatus)) {
                    result = Boolean.FALSE;
                }
            } else if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                result = Boolean.FALSE;
            }
        }
        return result;
    }

    /**
     * 判断是否为退单或删除操作
     *
     * @param operate
     * @return
     */
    private boolean doDeleteOrBack(String operate) {
        // Lets the main pass skip a repeated chargeback or delete and move on to the next item.
        return StringUtils.equals(WriteBackOperateEnum.CHARGEBACK.getValue(), operate)
                || StringUtils.equals(WriteBackOperateEnum.DELETE.getValue(), operate);
    }

    /**
     * 解析单据反结算信息
     * <p>
     * 入参：
     * 1、isPayScheBack：是否进行反结算，参与拆单
     * 2、payScheRelease：释放金额，json串
     * E.g.
     * "payScheRelease":""
     * "payScheRelease":"{1678213004023250944:11.11,1678217084608880640:22.22}"
     * 3、payScheOPType : 操作类型，退单，删除单据或其他
     *
     * @param applyMap        反写数据
     * @param entryReleaseInfo 反结算信息汇总 key=申请单分录id
     */
    private void analyseInfo(Map<String, Object> applyMap, Map<Long, ReleaseInfo> entryReleaseInfo) {
        // Only the string "true" under isPayScheBack enables release parsing; a missing key, a
        // Boolean value or other text leaves entryReleaseInfo unchanged.
        if (!applyMap.containsKey("isPayScheBack")) {
            return;
        }
        String isPayScheBck = (String) applyMap.get("isPayScheBack");
        if (!"true".equals(isPayScheBck)) {
            return;
        }
        String payScheReleaseStr = (String) applyMap.get("payScheRelease");
        if (kd.fi.cas.util.StringUtils.isEmpty(payScheReleaseStr)) {
            return;
        }
        String payScheOPType = (String) applyMap.get("payScheOPType");
        // payScheRelease is a JSON object mapping detail-row ids to release amounts; an empty
        // string stops before parsing.
        Map<Long, BigDecimal> payScheRelease = JSONObject.parseObject(payScheReleaseStr, Map.class);
        for (Map.Entry<Long, BigDecimal> payRelease : payScheRelease.entrySet()) {
            // 申请单分录id
            Long mapKey = payRelease.getKey();
            // 释放金额
            BigDecimal mapValue = payRelease.getValue();
            // 快照
            ReleaseInfo releaseInfo = new ReleaseInfo(isPayScheBck, mapValue, payScheOPType);
            // 退单原因
            String backReason = (String) applyMap.get("backReason");
            if (StringUtils.isNotBlank(backReason)) {
                releaseInfo.setBackReason(backReason);
            }
            entryReleaseInfo.put(mapKey, releaseInfo);
        }

    }

    /**
     * 解析删除或退单付款申请单id
     *
     * @param applyMap
     * @return
     */
    private Set<Long> getDelPayApplyBillIds(Map<String, Object> applyMap) {
        // Ids are returned only when the item has an isPayScheBack key (whatever its value) and a
        // non-empty delPayApplyBillIds JSON array.
        Set<Long> result = new HashSet<>(4);
        if (!applyMap.containsKey("isPayScheBack")) {
            return result;
        }
        if (!applyMap.containsKey("delPayApplyBillIds")) {
            return result;
        }
        String payApplyBillIdsStr = (String) applyMap.get("delPayApplyBillIds");
        if (kd.fi.cas.util.StringUtils.isEmpty(payApplyBillIdsStr)) {
            return result;
        }
        return JSONObject.parseObject(payApplyBillIdsStr, Set.class);
    }

    /**
     * 缓存获取子PK状态信息
     * 如果缓存中不存在分录状态数据 则直接缓存
     * 如果缓存中存在 则变更map数据后再次直接放入缓存
     *
     * @param sourcePayApplyPk   源主PK
     * @param sourceEntryPk 源子PK
     */
    private void cacheHeadPayStatus(String sourcePayApplyPk, String sourceEntryPk) {
        // Read, change and write happen under a distributed lock on the application bill's key, so
        // concurrent successes on rows of the same bill do not overwrite one another. For example,
        // a cached {"11": success} becomes {"11": success, "12": success} when row 12 succeeds.
        String lockKey = PayApplyBillHelper.getLockKey(sourcePayApplyPk);
        DLock dLock = DLock.create(lockKey);
        dLock.lock();
        try {
            String successStatusCache = (String) FiCacheHelper.getSessionlessCacheInstance().get(lockKey);
            JSONObject jsonObject;
            if (EmptyUtil.isEmpty(successStatusCache)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = JSONObject.parseObject(successStatusCache);
            }
            jsonObject.put(String.valueOf(sourceEntryPk), PayStatusEnum.PAYMENTSUCCESS.getValue());
            // The JSON is written back under the same key as the lock, with an expiry value of 600
            // passed to the cache.
            FiCacheHelper.getSessionlessCacheInstance().put(lockKey, jsonObject.toString(), 600);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 删除主PK状态缓存数据
     * @param sourcePayApplyPk
     */
    private void deleteHeadPayStatusCache(String sourcePayApplyPk) {
        // Removes the whole success record of the bill, for all of its rows at once, and does so
        // without taking the lock.
        String lockKey = PayApplyBillHelper.getLockKey(sourcePayApplyPk);
        String successStatusCache = (String) FiCacheHelper.getSessionlessCacheInstance().get(lockKey);
        if (EmptyUtil.isNoEmpty(successStatusCache)) {
            FiCacheHelper.getSessionlessCacheInstance().remove(lockKey);
        }
    }



}
