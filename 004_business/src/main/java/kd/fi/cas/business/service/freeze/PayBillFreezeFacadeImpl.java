/*
 * Freezes and unfreezes payment bills (entity cas_paybill) tied to source-bill entries, using
 * state inherited from AbstractFreezeService: the set of in-scope source entry ids, per-entry
 * error lists, remaining freezable amounts and per-entry operated amounts. freezeValidate records
 * a status error for each in-scope row of a bill whose status is outside the org's cs119
 * parameter, then turns the error map into a FreezeResult. freeze and unfreeze later skip any row
 * whose source entry has a recorded error. Each affected bill is marked whole, marked row by row,
 * or split into one clone per affected row, depending on coverage and the iswaitsche flag.
 * Originals and clones are then saved in one new transaction.
 */
package kd.fi.cas.business.service.freeze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.paysche.bean.RpcStatus;
import kd.fi.cas.business.service.bean.freeze.FreezeDetailResult;
import kd.fi.cas.business.service.bean.freeze.FreezeInfo;
import kd.fi.cas.business.service.bean.freeze.FreezeResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PriorityEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;

public class PayBillFreezeFacadeImpl extends AbstractFreezeService {
    private static final Log logger = LogFactory.getLog(PayBillFreezeFacadeImpl.class);
    /**
     * The request passed in by the caller, returned unchanged by getFreezeInfo.
     */
    private FreezeInfo freezeInfo;

    public PayBillFreezeFacadeImpl(FreezeInfo freezeInfo) {
        this.freezeInfo = freezeInfo;
    }

    @Override
    public FreezeInfo getFreezeInfo() {
        return freezeInfo;
    }

    @Override
    public FreezeResult freezeValidate(DynamicObject[] targetBills) {
        // 2.1、付款单校验，状态不在系统参数“cs119”范围内不允许进行冻结
        FreezeResult result = new FreezeResult(RpcStatus.SUCCESS);
        for (DynamicObject targetBill : targetBills) {
            // A bill whose status is allowed by cs119 adds no errors; every other bill is checked
            // row by row.
            if (!isCanFreeze(targetBill)) {
                // 不在实时单据范围内
                DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    long sourceBillEntryId = row.getLong(getSourceBillIdFieldName());
                    // Only rows pointing at an in-scope source entry get a message. If several
                    // such rows share one source entry, each adds its own copy to that entry's
                    // list.
                    if (sourceBillEntryIds.contains(sourceBillEntryId)) {
                        String errorInfo = String.format(ResManager.loadKDString("付款单“%1$s”状态为“%2$s”，不允许冻结。", "PayBillFreezeFacadeImpl_0", "fi-cas-business"),
                                targetBill.getString("billno"), BillStatusEnum.getName(targetBill.getString("billstatus")));
                        List<String> errors = sourceBillErrInfoMap.get(sourceBillEntryId);
                        if (errors == null) {
                            errors = new ArrayList<>(10);
                        }
                        errors.add(errorInfo);
                        sourceBillErrInfoMap.put(sourceBillEntryId, errors);
                    }
                }
            }
        }

        // 2.2、组装错误信息
        if (sourceBillErrInfoMap.size() > 0) {
            // 2.2.1、来源单据 有错误信息
            Map<Long, Set<String>> totalErrMsgMap = new HashMap<>(sourceBillNoMap.size());// key=来源单据ID，value=错误信息集合
            // The error map is inherited state, so every entry it holds at this point is reported,
            // not only those added above. Each source entry becomes one ERROR detail.
            List<FreezeDetailResult> details = new ArrayList<>(sourceBillErrInfoMap.size());
            for (Map.Entry<Long, List<String>> entry : sourceBillErrInfoMap.entrySet()) {
                Long sourceBillEntryId = entry.getKey();
                List<String> errors = entry.getValue();
                Long sourceBillId = sourceBillInfoMap.get(sourceBillEntryId);

                FreezeDetailResult detail = new FreezeDetailResult();
                detail.setStatus(RpcStatus.ERROR);
                detail.setBillEntryId(sourceBillEntryId);
                detail.setBillId(sourceBillId);
                // Messages for one entry are concatenated with no separator.
                detail.setErrMsg(String.join("", errors));
                details.add(detail);

                // Messages are grouped per source bill in a HashSet. Two entries of the same bill
                // with identical text therefore yield one copy in the summary, and the order of
                // messages is not defined.
                Set<String> totalErrors = totalErrMsgMap.get(sourceBillId);
                if (totalErrors == null) {
                    totalErrors = new HashSet<>(10);
                }
                totalErrors.addAll(errors);
                totalErrMsgMap.put(sourceBillId, totalErrors);
            }

            // 2.2.2组装错误详情，格式如：[F1001]单据：下游某单据没有找到；[F1002]单据：下游某单据单据状态不是审核;
            StringBuffer totalErrMsgSb = new StringBuffer();
            for (Map.Entry<Long, Set<String>> entry : totalErrMsgMap.entrySet()) {
                Long sourceBillId = entry.getKey();
                Set<String> errors = entry.getValue();
                String sourceBillNo = sourceBillNoMap.get(sourceBillId);
                // One summary segment per source bill: the localized prefix formatted with the
                // bill number, followed by its joined messages.
                totalErrMsgSb.append(String.format(ResManager.loadKDString("[%s]单据：下游", "PayBillFreezeFacadeImpl_1", "fi-cas-business"), sourceBillNo)).append(String.join("", errors));
            }

            // Any recorded error turns the whole result to ERROR. Without errors the result keeps
            // SUCCESS and no details are set.
            result.setStatus(RpcStatus.ERROR);
            result.setErrMsg(totalErrMsgSb.toString());
            result.setDetails(details);
        }

        return result;
    }

    @Override
    public void freeze(DynamicObject[] targetBills) {
        // Clones split off from partly frozen bills are gathered here and saved after the
        // originals.
        List<DynamicObject> newfreezePayBills = new ArrayList<>();

        // 3.2、付款单处理
        for (DynamicObject targetBill : targetBills) {
            String priority = targetBill.getString("priority");
            // Bills that are already deferred, or whose status is outside cs119, are left as they
            // are but are still part of the save below.
            if (PriorityEnum.DEFER.getValue().equals(priority)) {
                // 已冻结
                continue;
            } else if (!isCanFreeze(targetBill)) {
                // 不在实时单据范围内
                continue;
            }

            // Stays true only if, after this pass, every row would be frozen. Out-of-scope rows
            // must already be frozen, and in-scope rows must be fully covered by the remaining
            // amount.
            boolean isWholeFreeze = true;// 用来存在整单冻结
            DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");

            // Keyed by seq so that rows inside the clones made below can be matched back to their
            // allocated amount.
            Map<Object, BigDecimal> rowFreezeAmtMap = new HashMap<>(entry.size());// key=分录序号(seq，序号使用seq,因为需要copy一单再提交),本次操作冻结金额
            for (DynamicObject row : entry) {
                long sourceBillEntryId = row.getLong(getSourceBillIdFieldName());// 来源单据分录ID
                if (!sourceBillEntryIds.contains(sourceBillEntryId)) {
                    // 不在冻结业务数据范围内
                    boolean isFreeze = row.getBoolean("e_isfreeze");// 是否拨付暂缓
                    // An out-of-scope row that is not yet frozen prevents a whole-bill freeze.
                    if (!isFreeze) {
                        // 未暂缓
                        isWholeFreeze = false;
                    }
                    continue;
                }

                boolean isValidFail = sourceBillErrInfoMap.get(sourceBillEntryId) != null;
                BigDecimal freezeLeftAmt = freezeLeftAmtMap.get(sourceBillEntryId);
                // Rows whose source entry failed validation, or has nothing left to freeze, get no
                // allocation and also prevent a whole-bill freeze.
                if (isValidFail || freezeLeftAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 来源单据校验未通过，或者 可冻结金额为0时
                    isWholeFreeze = false;
                    continue;
                }

                // 金额不等于0，说明有可冻结金额
                BigDecimal payableamt = row.getBigDecimal("e_payableamt");// 应付金额
                BigDecimal freezeAmt = BigDecimal.ZERO;
                // Absolute values are compared so that negative amounts are handled too. For
                // example, with 100 left and a payable of 150, the row freezes 100 and the
                // remainder becomes 0. With 200 left and a payable of 150, the row freezes 150 and
                // 50 remains.
                if (freezeLeftAmt.abs().compareTo(payableamt.abs()) < 0) {
                    isWholeFreeze = false;
                    freezeAmt = freezeLeftAmt;// 可冻结金额 小于 金额，按可冻结金额处理
                    freezeLeftAmt = BigDecimal.ZERO;// 可冻结金额全部用完
                } else {
                    freezeAmt = payableamt;
                    freezeLeftAmt = freezeLeftAmt.subtract(payableamt);// 可冻结金额减应付金额
                }

                // The reduced remainder is written back, so later rows and later bills pointing at
                // the same source entry draw only from what is left.
                freezeLeftAmtMap.put(sourceBillEntryId, freezeLeftAmt);// 更新来源单据可冻结金额
                rowFreezeAmtMap.put(row.get("seq"), freezeAmt);// 保存当前分录的冻结金额

                // 更新来源单据 本次操作金额
                BigDecimal totalAmt = sourceBillOpAmtMap.get(sourceBillEntryId);
                if (totalAmt == null) {
                    totalAmt = freezeAmt;
                } else {
                    totalAmt = totalAmt.add(freezeAmt);
                }
                sourceBillOpAmtMap.put(sourceBillEntryId, totalAmt);
            }


            if (isWholeFreeze) {
                // 1、整单冻结
                targetBill.set("priority", PriorityEnum.DEFER.getValue());
                // In a whole freeze every row's frozen amount is set to its full payable,
                // including out-of-scope rows that were already frozen.
                for (DynamicObject row : entry) {
                    row.set("e_isfreeze", true);
                    row.set("e_freezeamt", row.getBigDecimal("e_payableamt"));
                }
            } else {
                if (rowFreezeAmtMap.size() > 0) {
                    // 存在需要冻结的行（非可冻结金额为0 且 校验通过的行）
                    // 2、拆单或部分冻结
                    boolean iswaitsche = targetBill.getBoolean("iswaitsche");// 有源头资金计划
                    // With iswaitsche set, the bill is not split. The bill-level priority becomes
                    // DEFER even though some rows may stay unfrozen.
                    if (iswaitsche) {
                        // 2.1、有源头资金计划，不拆单，直接冻结
                        targetBill.set("priority", PriorityEnum.DEFER.getValue());
                        for (DynamicObject row : entry) {
                            Object rowIndex = row.get("seq");
                            BigDecimal freezeAmt = rowFreezeAmtMap.get(rowIndex);
                            // Only rows that received an allocation are changed; other rows keep
                            // their current flags and amounts.
                            if (CasHelper.isNotEmpty(freezeAmt)) {
                                // 只对需要冻结的行处理
                                row.set("e_isfreeze", true);
                                row.set("e_freezeamt", freezeAmt);
                            }
                        }
                    } else {
                        // 2.2、没有源头资金计划，按行拆单
                        for (Map.Entry<Object, BigDecimal> freezeRowInfo : rowFreezeAmtMap.entrySet()) {
                            Object rowIndex = freezeRowInfo.getKey();
                            BigDecimal freezeAmt = freezeRowInfo.getValue();

                            // 一个需要冻结的行，生成一张单据
                            DynamicObject newfreezePayBill = (DynamicObject) OrmUtils.clone(targetBill, targetBill.getDataEntityType(), true, true);
                            // A submitted clone goes back to saved status; any other status is
                            // copied as it is.
                            if (BillStatusEnum.SUBMIT.getValue().equals(newfreezePayBill.getString("billstatus"))) {
                                newfreezePayBill.set("billstatus", BillStatusEnum.SAVE.getValue());// 提交状态的单据改为保存状态
                            }
                            newfreezePayBill.set("priority", PriorityEnum.DEFER.getValue());

                            DynamicObjectCollection collection = newfreezePayBill.getDynamicObjectCollection("entry");
                            Iterator<DynamicObject> iterator = collection.iterator();
                            while(iterator.hasNext()) {
                                DynamicObject row = iterator.next();
                                if (!rowIndex.equals(row.get("seq"))) {
                                    iterator.remove();// 非冻结行，删除
                                } else {
                                    row.set("e_isfreeze", true);
                                    // The clone row's payable becomes the allocated amount and its
                                    // discount is cleared. In the 100-of-150 case the clone
                                    // carries 100.
                                    row.set("e_payableamt", freezeAmt);// 设置冻结金额（去折扣金额）
                                    row.set("e_discountamt", null);
                                }
                            }
                            // Bill-level totals and settlement amounts are recomputed from the
                            // trimmed entries.
                            PaymentFillPropHelper.calculateAmt(newfreezePayBill,true);
                            ArApPaymentHelper.calSettlAmt(newfreezePayBill);

                            // 4、组装好新数据，添加到 newfreezePayBills 中，最后保存
                            newfreezePayBills.add(newfreezePayBill);
                        }

                        // The original keeps only the unfrozen part. In the 100-of-150 case its
                        // row keeps 50. A row frozen in full is removed, and the original's
                        // priority is not changed.
                        for (Iterator<DynamicObject> iterator = entry.iterator(); iterator.hasNext();) {
                            DynamicObject row = iterator.next();
                            Object rowIndex = row.get("seq");
                            BigDecimal freezeAmt = rowFreezeAmtMap.get(rowIndex);
                            if (CasHelper.isNotEmpty(freezeAmt)) {
                                // 只对需要冻结的行处理，剩下是不需要冻结的行
                                BigDecimal payableamt = row.getBigDecimal("e_payableamt");
                                if (freezeAmt.abs().compareTo(payableamt.abs()) < 0) {
                                    row.set("e_payableamt", payableamt.subtract(freezeAmt));// 原单更新可用金额
                                } else {
                                    iterator.remove();// 这部分金额已经冻结，从原单删除
                                }
                            }
                        }
                        PaymentFillPropHelper.calculateAmt(targetBill,true);
                        ArApPaymentHelper.calSettlAmt(targetBill);
                    }
                }
            }
        }

        // 5、保存
        try (TXHandle tx = TX.requiresNew()) {
            // Both batches are saved inside one new transaction.
            try {
                OperateServiceHelper.execOperate("chargebacksave", "cas_paybill", targetBills, OperateOption.create());
                if (newfreezePayBills.size() > 0) {
                    OperateServiceHelper.execOperate("chargebacksave", "cas_paybill", newfreezePayBills.toArray(new DynamicObject[0]), OperateOption.create());
                }
            } catch (Exception ex) {
                // An exception from either save marks the transaction for rollback, so neither
                // batch is kept, and is then rethrown.
                tx.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void unfreeze(DynamicObject[] targetBills) {
        // Clones split off from partly unfrozen bills, saved after the originals.
        List<DynamicObject> newUnfreezePayBills = new ArrayList<>();

        // 处理付款单
        for (DynamicObject targetBill : targetBills) {
            String priority = targetBill.getString("priority");
            // Only deferred bills are processed; the rest are skipped but still included in the
            // save.
            if (PriorityEnum.DEFER.getValue().equals(priority)) {// 已冻结
            } else {// 未冻结
                continue;
            }

            // Stays true only if no out-of-scope row remains frozen and no in-scope row failed
            // validation.
            boolean isWholeUnFreeze = true;// 整单解冻
            DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");

            Set<Long> unFreezeRowIds = new HashSet<>(entry.size());

            for (DynamicObject row : entry) {
                long sourceBillEntryId = row.getLong(getSourceBillIdFieldName());
                if (!sourceBillEntryIds.contains(sourceBillEntryId)) {
                    // 不在冻结业务数据范围内
                    boolean isFreeze = row.getBoolean("e_isfreeze");// 是否拨付暂缓
                    if (isFreeze) {
                        // 已暂缓
                        isWholeUnFreeze = false;
                    }
                    // Out-of-scope rows are not touched.
                    continue;
                }

                boolean isValidFail = sourceBillErrInfoMap.get(sourceBillEntryId) != null;// 来源单据校验结果
                // A failed row keeps its frozen state and prevents a whole-bill unfreeze.
                if (isValidFail) {
                    // 来源单据校验未通过
                    isWholeUnFreeze = false;
                    continue;
                }

                // 有可解冻金额
                unFreezeRowIds.add(sourceBillEntryId);

                // 更新来源单据 本次操作金额
                BigDecimal payableamt = row.getBigDecimal("e_payableamt");// 应付金额
                BigDecimal rowFreezeAmt = row.getBigDecimal("e_freezeamt");// 冻结金额
                // An unfrozen row adds 0. A frozen row adds its frozen amount, or its full payable
                // when no frozen amount is stored. For example, a frozen row with an empty frozen
                // amount and a payable of 80 adds 80.
                BigDecimal unfreezeAmt = !row.getBoolean("e_isfreeze") ? BigDecimal.ZERO
                        : (CasHelper.isNotEmpty(rowFreezeAmt) ? rowFreezeAmt : payableamt);
                BigDecimal totalAmt = sourceBillOpAmtMap.get(sourceBillEntryId);
                if (totalAmt == null) {
                    totalAmt = unfreezeAmt;
                } else {
                    totalAmt = totalAmt.add(unfreezeAmt);
                }
                sourceBillOpAmtMap.put(sourceBillEntryId, totalAmt);

                // Flags are cleared before any split, so the clones copied below already hold
                // cleared rows.
                row.set("e_isfreeze", false);
                row.set("e_freezeamt", null);
            }

            if (isWholeUnFreeze) {
                // 1、整单解冻
                targetBill.set("priority", PriorityEnum.PUBLIC.getValue());
            } else {
                if (unFreezeRowIds.size() > 0) {
                    // 存在需要解冻的行（校验通过的行）
                    boolean iswaitsche = targetBill.getBoolean("iswaitsche");// 有源头资金计划

                    if (iswaitsche) {
                        // 2.1、有源头资金计划，不拆单
                        boolean isUnFreeze = true;
                        // 遍历分录，判断是否还有冻结的行
                        for (DynamicObject row : entry) {
                            // The in-scope rows were cleared above, so any row still frozen here
                            // is out of scope or failed validation.
                            boolean isFreeze = row.getBoolean("e_isfreeze");
                            if (isFreeze) {
                                isUnFreeze = false;
                            }
                        }

                        // Priority is reset only when no row is still frozen; otherwise the bill
                        // stays DEFER.
                        if (isUnFreeze) {
                            //整单解冻才能重置priority字段，否则还是已冻结状态
                            targetBill.set("priority", PriorityEnum.PUBLIC.getValue());
                        }
                    } else {
                        // 2.2 没有源头资金计划 拆单
                        for (Long unfreezeRowId : unFreezeRowIds) {
                            // 可以解冻的行，生成1张单据
                            DynamicObject newUnfreezePayBill = (DynamicObject) OrmUtils.clone(targetBill, targetBill.getDataEntityType(), true, true);
                            // One clone per unfrozen source entry, with public priority.
                            newUnfreezePayBill.set("priority", PriorityEnum.PUBLIC.getValue());

                            DynamicObjectCollection collection = newUnfreezePayBill.getDynamicObjectCollection("entry");
                            Iterator<DynamicObject> iterator = collection.iterator();
                            while(iterator.hasNext()) {
                                DynamicObject object = iterator.next();
                                long sourceBillEntryId = object.getLong(getSourceBillIdFieldName());
                                // Every row pointing at that source entry is kept, so one clone
                                // can hold several rows.
                                if (unfreezeRowId != sourceBillEntryId) {
                                    iterator.remove();// 不在解冻行集合，删除
                                }
                            }
                            // Totals and settlement amounts are recomputed for the trimmed clone.
                            PaymentFillPropHelper.calculateAmt(newUnfreezePayBill,true);
                            ArApPaymentHelper.calSettlAmt(newUnfreezePayBill);

                            // 3、组装好新数据，添加到 newUnfreezePayBills 中，最后保存
                            newUnfreezePayBills.add(newUnfreezePayBill);
                        }

                        // Those rows are removed from the original, which keeps its DEFER priority
                        // and only its still-frozen rows.
                        for (Iterator<DynamicObject> iterator = entry.iterator(); iterator.hasNext();) {
                            DynamicObject object = iterator.next();
                            long sourceBillEntryId = object.getLong(getSourceBillIdFieldName());
                            if (unFreezeRowIds.contains(sourceBillEntryId)) {
                                iterator.remove();// 可解冻行删除
                            }
                        }
                        PaymentFillPropHelper.calculateAmt(targetBill,true);
                        ArApPaymentHelper.calSettlAmt(targetBill);
                    }
                }
            }
        }

        //保存
        try (TXHandle tx = TX.requiresNew()) {
            // Same transactional save as in freeze: an exception from either batch rolls both back
            // and is rethrown.
            try {
                OperateServiceHelper.execOperate("chargebacksave", "cas_paybill", targetBills, OperateOption.create());
                if (newUnfreezePayBills.size() > 0) {
                    OperateServiceHelper.execOperate("chargebacksave", "cas_paybill", newUnfreezePayBills.toArray(new DynamicObject[0]), OperateOption.create());
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 判断付款单状态是否在 系统参数“cs119” 范围控制中
     */
    boolean isCanFreeze(DynamicObject targetBill) {
        // The primary key of the bill's org is cast to Long, so it must be a long id.
        long orgId = (Long) targetBill.getDynamicObject("org").getPkValue();
        Set<String> cs119 = SystemParameterHelper.getParameterComboxs(orgId, "cs119");

        String billStatus = targetBill.getString("billstatus");
        // Returns true when the bill status is one of the values selected in the org's cs119
        // parameter.
        if (cs119.contains(billStatus)) {
            return true;
        }

        return false;
    }

    @Override
    String getEntityName() {
        return "cas_paybill";
    }

    @Override
    String getSourceBillIdFieldName() {
        // Row field holding the source-bill entry id. Every scope, error and amount lookup in this
        // class is keyed by it.
        return "e_sourcebillentryid";
    }

    @Override
    String getSourceBillTypeFieldName() {
        return "sourcebilltype";
    }
}
