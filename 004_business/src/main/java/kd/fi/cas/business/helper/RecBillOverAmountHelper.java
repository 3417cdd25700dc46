/*
 * Writes receipt or claim bill changes back to upstream reimbursement bills (fr_glreim_*) and
 * sales orders, based on each entry's e_corebilltype and e_corebillno. writeBackOp and
 * getWriteBackVad decide which upstream types apply for the operation. validateRequest then keeps
 * the matching entries through filterEntryCollection, queues a realtime write-back task in its own
 * transaction, and optionally validates the result. Receipt bills keep details in entry and other
 * entities in entryentity, and that name also picks the write-back consumer.
 */
package kd.fi.cas.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.RecClaimWriteBackConsumer;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class RecBillOverAmountHelper {
    private static final Log logger = LogFactory.getLog(RecBillOverAmountHelper.class);

    /**
     * 按分录来源类型回写往来报销单及销售订单
     * @param info
     * @param writeEnum
     * @param isValidate 是否校验回写结果
     */
    @SdkDeprecated
    public static OperationResult getWriteBackVad(DynamicObject info, WriteBackOperateEnum writeEnum,
                                                    boolean isValidate) {
        // Every path returns null; a caller learns of failure only through exceptions rethrown by
        // validateRequest.
        if (info == null) {
            return null;
        }
        String entryName = "entryentity";
        // 收款单收款明细字段名称为entry
        if ("cas_recbill".equals(info.getDataEntityType().getName())
                || "cas_recbill_change".equals(info.getDataEntityType().getName())) {
            entryName = "entry";
        }
        DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);

        // 判断是否有须校验的来源：往来报销系统（付款单/收款单）
        boolean validateFr = false;
        // 判断是否有须校验的来源：销售订单
        boolean validateSm = false;
        for (DynamicObject entry : entrys) {
            String billType = entry.getString("e_corebilltype");
            String corebillNo = entry.getString("e_corebillno");
            // 来源单号未填写的不需要回写
            if (CasHelper.isEmpty(corebillNo)) {
                continue;
            }
            // 来源为：往来报销付款单或收款单
            if ("fr_glreim_paybill".equals(billType) || "fr_glreim_recbill".equals(billType)) {
                validateFr = true;
            }
            // 来源为：销售订单，sm_salorder
            if ("sm_salorder".equals(billType)) {
                validateSm = true;
            }
        }

        if (validateFr) {
            validateRequest(info, "fr_glreim_bill", entryName, isValidate, writeEnum);
        }
        // Sales orders are written back only for receive and cancel-receive, reimbursement bills
        // for any operation passed in.
        if (validateSm && ( WriteBackOperateEnum.RECEIVE == writeEnum|| WriteBackOperateEnum.CANCELRECEIVE == writeEnum)) {
            validateRequest(info, "sm_salorder", entryName, isValidate, writeEnum);
        }
        return null;
    }

    public static void writeBackOp(DynamicObject info, WriteBackOperateEnum writeEnum,
         boolean isValidate) {
        // Defaults to also writing back sales orders.
        writeBackOp(info, writeEnum, isValidate,true);
    }

    /**
     * 按分录来源类型回写往来报销单及销售订单
     * @param info
     * @param writeEnum
     * @param isValidate 是否校验回写结果
     * @param backSale 是否回写销售订单
     */
    public static void writeBackOp(DynamicObject info, WriteBackOperateEnum writeEnum,
         boolean isValidate, boolean backSale) {
        // 收款单收款明细字段名称为entry
        String entryName = "entryentity";
        if ("cas_recbill".equals(info.getDataEntityType().getName())
                || "cas_recbill_change".equals(info.getDataEntityType().getName())) {
            entryName = "entry";
        }
        DynamicObjectCollection entries = info.getDynamicObjectCollection(entryName);
        if (EmptyUtil.isEmpty(entries)) {
            return;
        } else {

            // 判断是否有须校验的来源：往来报销系统（付款单/收款单）
            Predicate<DynamicObject> frGlreimType = e -> Arrays
                .asList("fr_glreim_paybill", "fr_glreim_recbill")
                .contains(e.getString("e_corebilltype"));

            // 判断是否有须校验的来源：销售订单
            Predicate<DynamicObject> smSalorderType = e -> StringUtils
                .equals("sm_salorder", e.getString("e_corebilltype"));

            String sourceBillType = info.getString("sourcebilltype");
            // The type predicates ignore e_corebillno. Rows without it are dropped later by
            // filterEntryCollection, which can leave validateRequest nothing to queue.
            if (entries.stream().anyMatch(frGlreimType)) {
                // For reimbursement sources, submit, unsubmit and submit-validate skip
                // claim-center sourced bills, while receive and cancel-receive always write back.
                // Any other operation writes nothing back here.
                if (WriteBackOperateEnum.SUBMIT == writeEnum || WriteBackOperateEnum.UNSUBMIT == writeEnum
                        || WriteBackOperateEnum.SUBMITVALIDATE == writeEnum) {
                    //来源单据为认领中心单时，不回写往来报销单
                    if(!EmptyUtil.isEmpty(sourceBillType) && StringUtils.equals(sourceBillType,"cas_claimcenterbill")) {
                        //不回写
                    }else {
                        validateRequest(info, "fr_glreim_bill", entryName, isValidate, writeEnum);
                    }
                } else if (WriteBackOperateEnum.RECEIVE == writeEnum|| WriteBackOperateEnum.CANCELRECEIVE == writeEnum) {
                    validateRequest(info, "fr_glreim_bill", entryName, isValidate, writeEnum);
                }
            }
            // Sales orders need backSale, a receive or cancel-receive, and a blank or claim-center
            // source type; a bill sourced from cas_recbill, for example, is skipped.
            if (backSale && entries.stream().anyMatch(smSalorderType) && (WriteBackOperateEnum.RECEIVE == writeEnum
                    || WriteBackOperateEnum.CANCELRECEIVE == writeEnum)) {
                //来源类型为空或来源为认领中心单时才回写销售订单
                if(EmptyUtil.isEmpty(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
                    validateRequest(info, "sm_salorder", entryName,
                            isValidate, writeEnum);
                }
            }
        }

    }

    private static void validateRequest(DynamicObject info, String billType, String entryName,
         boolean isValidate, WriteBackOperateEnum writeEnum) {
        // requiresNew gives the write-back its own transaction, so marking it for rollback affects
        // only this write-back, not the caller's transaction.
        TXHandle tx = TX.requiresNew();
        Throwable e = null;
        try {
            try {
                DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
                // 需要单独重新确认，entrys里只取和规则匹配的来源单号填写的数据
                entrys = filterEntryCollection(entrys, billType);
                // Nothing is queued when no entry matches billType.
                if (entrys.size() != 0) {
                    List<Object> entryPks = entrys.stream().map(row -> row.getPkValue()).collect(
                        Collectors.toList());
                    Map<String, Object> params = new HashMap<>();
                    params.put("entryPks", entryPks);
                    params.put("info", info);

                    Object result = null;
                    // The entry name selects the consumer: receipt bills use RecWriteBackConsumer,
                    // other entities RecClaimWriteBackConsumer. params carry the matched entry
                    // keys and the bill itself.
                    if ("entry".equals(entryName)) {
                        result = WriteBackTaskHelper.addRealtimeTaskEntry(info, entrys, billType,
                            entryName, writeEnum, RecWriteBackConsumer.class, params);
                    } else {
                        result = WriteBackTaskHelper.addRealtimeTaskEntry(info, entrys, billType,
                            entryName, writeEnum, RecClaimWriteBackConsumer.class, params);
                    }

                    if (isValidate && CasHelper.isNotEmpty(result)) {
                        WriteBackValidateHelper.WriteBackResultDeal(info, result, billType, writeEnum);
                    }
                }
            } catch (Exception e1) {
                // A failure rolls back only this write-back. It is rethrown just for validated
                // reimbursement write-backs; in all other cases it is logged and the caller
                // continues.
                tx.markRollback();
                logger.error("提交校验异常：" + e1);
                // 如果是报销的回写校验，要在这里“拦截/抛异常”阻断提交。对于销售则不阻断，也不提示。
                if (isValidate && "fr_glreim_bill".equals(billType)) {
                    // 往来报销回写抛出的问题要抛给前台
                    throw e1;
                }
            }
        } catch (Throwable e1) {
            // Keeps the propagating error so that an exception from closing the transaction is
            // attached to it as suppressed rather than replacing it.
            e = e1;
            throw e1;
        } finally {
            if (tx != null) {
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * true ： 来源单号 不为空 且 来源类型和 回写规则的单据类型 一致
     * false：来源单号 为空，或 来源类型和 回写规则的单据类型 不一致
     */
    public static DynamicObjectCollection filterEntryCollection(DynamicObjectCollection entrys,
         String billType) {

        // Returns a new collection of the kept rows; the collection passed in is not changed.
        return entrys.stream().filter(entry -> {
            String eCoreBillNo = entry.getString("e_corebillno");
            String eCoreBillType = entry.getString("e_corebilltype");

            // 针对上游单据类型，来源单号未填写 不需要校验的跳过
            boolean isWriteBackFill = false;
            // The sales-order and receivable cases need the entry type to equal billType, while
            // fr_glreim_bill accepts both reimbursement pay and receipt entry types. Any billType
            // not listed keeps no rows, so cas_paybill, for example, yields an empty collection.
            switch (billType) {
                case "ar_finarbill": {
                    // 应收核销单
                    isWriteBackFill = CasHelper.isNotEmpty(eCoreBillNo) && billType.equals(eCoreBillType);
                    break;
                }
                case "sm_salorder": {
                    // 销售订单
                    isWriteBackFill = CasHelper.isNotEmpty(eCoreBillNo) && billType.equals(eCoreBillType);
                    break;
                }
                case "fr_glreim_bill": {
                    // 往来报销付款单或收款单
                    isWriteBackFill = CasHelper.isNotEmpty(eCoreBillNo) && ("fr_glreim_paybill"
                            .equals(eCoreBillType) || "fr_glreim_recbill".equals(eCoreBillType));
                    break;
                }
                default: {
                    // 不应该走到这里来。
                }
            }
            return isWriteBackFill;
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }
}
