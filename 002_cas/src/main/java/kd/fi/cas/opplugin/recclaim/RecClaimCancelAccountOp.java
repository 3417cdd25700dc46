/*
 * Runs the cancel-claim operation on claim notice bills inside the operation transaction.
 * beginOperationTransaction splits the selected notices into a "confirm" group and a "partConfirm"
 * group. For each confirm notice it either deletes the linked receipt bills or resets the notice
 * and its claim bills, then deletes saved payment bills and reverses the write-off. Part-confirm
 * notices go next to processClaimPartConfirmData, which undoes the claim entry by entry,
 * optionally limited to claim numbers passed in the operation options. After the transaction,
 * notices that came from electronic receipt tickets have their signing record cleared.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.RecClaimCancelAccountValidator;

/**
 * Description 认领单反认领
 */
public class RecClaimCancelAccountOp extends AbstractOperationServicePlugIn {

    /**
     * Adds every field the later steps read or write, such as org for the parameter lookup,
     * unclaimamount and partconfirmflag for grouping, payamount for payment deletion, and
     * datasource and sourceid for the after-transaction step.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        lst.add("billno");
        lst.add("claimstatus");
        lst.add("confirmuser");
        lst.add("entryentity");
        // Adds the notice entry fields so that e_handlestatus, e_confirmed, e_claimbill and
        // e_billstatus are loaded on each entry.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity"));
        lst.add("isunclaim");
        lst.add("payamount");
        lst.add("businesstype");
        lst.add("datasource");
        lst.add("sourceid");
        lst.add("reamount");
        lst.add("unclaimamount");
        lst.add("partconfirm");
        lst.add("partconfirmflag");
        lst.add("confirmedamount");
        lst.add("confirmamount");
        lst.add("unconfirmamount");
        lst.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Validation runs before beginOperationTransaction, so only notices that pass reach the
        // deletion and reset logic.
        args.addValidator(new RecClaimCancelAccountValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        // Built once for all selected notices and passed to every claimCenterCancel call in both
        // the confirm and the part-confirm paths.
        Map<String, DynamicObject> billTypeMap = ClaimWriteOffHelper.getAllBillTypeCoreBillMap(Arrays.asList(e.getDataEntities()));
        //组织 信息
        List<Long> orgIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        //部分确认 参数
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList,"claimpartconfirm");
        // Notices whose business type is not REC always go to "confirm". A REC notice goes to
        // "partConfirm" if partconfirmflag is set, or if its org's claimpartconfirm parameter is
        // true and it is not a fully claimed single receipt within one org. Example: flag false,
        // parameter true, unclaimamount 0, isOneRec true, isOneRecAndDiffOrg false gives
        // "confirm", while the same notice with unclaimamount 50 gives "partConfirm".
        Map<String, List<DynamicObject>> partConfirmClaimGroupMap = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(data -> {
                    if (!StringUtils.equals(data.getString("businesstype"), BusinessTypeEnum.REC.getValue())) {
                        return "confirm";
                    } else {
                        // The parameter map is looked up with the org id converted to a string, so
                        // the key is the id's decimal text.
                        Object config = claimPartConfirmParamMap.get(data.getDynamicObject("org").getLong("id") + "");
                        BigDecimal unClaimAmount = data.getBigDecimal("unclaimamount");
                        boolean partConfirmFlag = data.getBoolean("partconfirmflag");
                        if (partConfirmFlag || (SystemParameterHelper.getBoolean(config) && !(BigDecimal.ZERO.compareTo(unClaimAmount) == 0 && RecClaimHelper.isOneRec(data) && !RecClaimHelper.isOneRecAndDiffOrg(data, false)))) {
                            return "partConfirm";
                        } else {
                            return "confirm";
                        }
                    }
                }));
        // groupingBy creates no key for an empty group, so getOrDefault supplies an empty list
        // when no notice falls into "confirm".
        List<DynamicObject> confirmClaimNoticeList = partConfirmClaimGroupMap.getOrDefault("confirm", new ArrayList<>(0));
        Set<Long> confirmClaimNoticeIdSet = confirmClaimNoticeList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject info : e.getDataEntities()) {
            // Only confirm-group notices are handled here. Part-confirm notices pass through this
            // loop untouched and are handled after it.
            if (confirmClaimNoticeIdSet.contains(info.getLong("id"))) {
                //反认领删除收款，认领单复原
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                        "id,billstatus,sourcebilltype,sourcebillid,hotaccount,isunclaim", new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),
                                new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
                //认领单中单据是否全部为暂估且认领单中已暂估的收款单号
                boolean isAllunclaim = true;
                // isAllunclaim stays true only if every loaded receipt has isunclaim set and
                // hotaccount equal to HOTEDBILL. It also stays true when no receipt was found.
                // Receipts in CHARGEBANK status were already left out by the query.
                if (recBills != null) {
                    for (DynamicObject recBill : recBills) {
                        if (recBill.getBoolean("isunclaim") && HotAccountEnum.HOTEDBILL.getValue().equals(recBill.getString("hotaccount"))) {
                            isAllunclaim = true;
                        } else {
                            isAllunclaim = false;
                            break;
                        }
                    }
                }
                //删除关联收款单
                if (recBills != null && !isAllunclaim && recBills.length > 0) {
                    // Reached only when at least one linked receipt is not an unclaimed
                    // hot-accounted bill. A receipt is skipped only when the notice itself is
                    // flagged isunclaim and that receipt is hot-accounted.
                    for (DynamicObject recBill : recBills) {
                        if (!info.getBoolean("isunclaim") || !HotAccountEnum.HOTEDBILL.getValue().equals(recBill.getString("hotaccount"))) {
                            OperateOption opOption = OperateOption.create();
                            // The byclaim variable goes to the receipt delete operation with each
                            // call, so that operation can tell the delete was started from a claim
                            // cancel.
                            opOption.setVariableValue("byclaim", "true");
                            OperationResult operationResult = OperateServiceHelper.executeOperate("delete","cas_recbill", new Object[]{recBill.getPkValue()}, opOption);
                            // An exception is thrown only when the failed result carries at least
                            // one error or validation message. A failure without messages lets the
                            // loop go on.
                            if(!operationResult.isSuccess()&&operationResult.getAllErrorOrValidateInfo().size()>0){
                                throw new KDBizException(getErrMsg(operationResult));
                            }
                        }
                    }
                } else {
                    // When there are no deletable receipts, the notice is reset in place: claimed
                    // status, no confirming user, and every entry set to not handled and not
                    // confirmed.
                    info.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                    info.set("confirmuser", null);
                    DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                    entrys.forEach(entry -> {
                        entry.set("e_handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                        entry.set("e_confirmed", false);
                    });
                    //认领状态处理
                    RecClaimHelper.calPartConfirmClaimNoticeInfo(info);
                    // The notice is saved only after calPartConfirmClaimNoticeInfo has
                    // recalculated it from the reset entries.
                    SaveServiceHelper.save(new DynamicObject[]{info});
                    //认领-认领状态回写
                    QFilter qFilter = new QFilter("claimno", "=", info.getString("billno"));
                    DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill",
                            "id,claimstatus,handlestatus", new QFilter[]{qFilter});
                    if (EmptyUtil.isNoEmpty(colls)) {
                        for (DynamicObject coll : colls) {
                            coll.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                            coll.set("handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                        }
                        SaveServiceHelper.save(colls);
                    }
                }
                //删除付款单
                BigDecimal payAmount = info.getBigDecimal("payamount");
                // Payment bills are looked up only when payamount is non-zero, and only those
                // still in SAVE status are deleted. Unlike the receipt path, the error text is
                // taken directly from the first message.
                if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                            "id,billstatus,sourcebilltype,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),
                                    new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue())});
                    for (DynamicObject payBill : payBills) {
                        OperateOption opOption = OperateOption.create();
                        opOption.setVariableValue("byclaim", "true");
                        OperationResult operationResult = OperateServiceHelper.executeOperate("delete","cas_paybill", new Object[]{payBill.getPkValue()}, opOption);
                        if(!operationResult.isSuccess()&&operationResult.getAllErrorOrValidateInfo().size()>0){
                            throw new KDBizException(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
                        }
                    }
                }
                //反核销
                ClaimWriteOffHelper.claimCenterCancel(billTypeMap, info);
            }
        }

        // Part-confirm notices are processed only after every confirm notice has been handled.
        List<DynamicObject> partConfirmClaimNoticeList = partConfirmClaimGroupMap.getOrDefault("partConfirm", new ArrayList<>(0));
        processClaimPartConfirmData(e.getDataEntities(), partConfirmClaimNoticeList, billTypeMap);
    }

    /**
     * Cancels the claim for chosen entries of part-confirm notices. It deletes the saved receipts
     * tied to those entries, resets the entries, recomputes notice status, updates the matching
     * claim bills and reverses the write-off. Claim bills and notices are saved in batches before
     * one delete call covers all collected receipts.
     */
    private void processClaimPartConfirmData(DynamicObject[] dataEntities, List<DynamicObject> partConfirmClaimNoticeList, Map<String, DynamicObject> billTypeMap) {
        OperateOption option = getOption();
        String partConfirmStr = option.getVariableValue("cancelConfirmFlag", "0");
        Set<String> selectedClaimNoSet = Arrays.stream(option.getVariableValue("selectedClaimNoList", "").split(",")).collect(Collectors.toSet());
        // Splitting an empty option value yields a single empty string, so it is removed. Example:
        // "" becomes an empty set, so selective mode is off. "CL01,CL02" becomes {CL01, CL02}.
        selectedClaimNoSet.remove("");
        // Selective mode needs both cancelConfirmFlag equal to "1" and at least one claim number.
        // Otherwise every confirmed entry without e_billstatus is cancelled.
        boolean partConfirm = StringUtils.equals(partConfirmStr, "1") && EmptyUtil.isNoEmpty(selectedClaimNoSet);
        if (EmptyUtil.isNoEmpty(partConfirmClaimNoticeList)) {
            Set<Long> partConfirmClaimNoticeIdSet = partConfirmClaimNoticeList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            Set<Object> needDelRecIdSet = new HashSet<>(8);
            List<Long> idList = partConfirmClaimNoticeList.stream().map(c -> c.getLong("id")).collect(Collectors.toList());
            // One query returns a row per receipt entry for all saved receipts sourced from these
            // notices. Each row carries the notice entry id it came from.
            DynamicObjectCollection relaRecBills = QueryServiceHelper.query("cas_recbill",
                    "id,entry.e_sourcebillentryid",
                    new QFilter[]{
                            new QFilter("sourcebillid", "in", idList),
                            new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue())
                    });
            Set<Long> entryIdSet;
            // Starts with the entries whose claim number was selected, then widens the set so that
            // a receipt covering any selected entry brings in every entry it covers. Example:
            // receipt 900 has rows for entries 11 and 12 and only entry 11 is selected, so
            // entryIdSet becomes {11, 12}.
            if (partConfirm) {
                Set<Long> entryIdTempSet = partConfirmClaimNoticeList
                        .stream()
                        .map(c -> c.getDynamicObjectCollection("entryentity"))
                        .flatMap(Collection::stream)
                        .filter(recInfoEntry -> selectedClaimNoSet.contains(recInfoEntry.getString("e_claimbill")))
                        .map(recInfoEntry -> recInfoEntry.getLong("id"))
                        .collect(Collectors.toSet());

                entryIdSet = new HashSet<>(16);
                entryIdSet.addAll(entryIdTempSet);
                if (EmptyUtil.isNoEmpty(relaRecBills)) {
                    Map<Long, Set<Long>> recIdAndClaimNoticeEntryIdSet = relaRecBills.stream()
                            .collect(Collectors.groupingBy(relaRec -> relaRec.getLong("id"),
                                    Collectors.mapping(relaRec -> relaRec.getLong("entry.e_sourcebillentryid"), Collectors.toSet())));
                    entryIdTempSet.forEach(claimRecInfoEntryId -> {
                        recIdAndClaimNoticeEntryIdSet.forEach((recId, claimNoticeEntryIds) -> {
                            if (claimNoticeEntryIds.contains(claimRecInfoEntryId)) {
                                entryIdSet.addAll(claimNoticeEntryIds);
                            }
                        });
                    });
                }
            } else {
                // Without selection, the chosen entries are those marked confirmed whose
                // e_billstatus is false.
                entryIdSet = partConfirmClaimNoticeList.stream()
                        .map(c -> c.getDynamicObjectCollection("entryentity"))
                        .flatMap(Collection::stream)
                        .filter(recInfoEntry -> !recInfoEntry.getBoolean("e_billstatus"))
                        .filter(recInfoEntry -> recInfoEntry.getBoolean("e_confirmed"))
                        .map(recInfoEntry -> recInfoEntry.getLong("id"))
                        .collect(Collectors.toSet());
            }

            // Collects the claim numbers of the chosen entries so the matching claim bills can be
            // loaded in one query by billno.
            Set<String> claimNoSet = partConfirmClaimNoticeList
                    .stream()
                    .map(c -> c.getDynamicObjectCollection("entryentity"))
                    .flatMap(Collection::stream)
                    .filter(recInfoEntry -> entryIdSet.contains(recInfoEntry.getLong("id")))
                    .map(recInfoEntry -> recInfoEntry.getString("e_claimbill"))
                    .collect(Collectors.toSet());
            QFilter qFilter = new QFilter("billno", "in", claimNoSet);
            DynamicObject[] claimList = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,billno,claimstatus,handlestatus", new QFilter[]{qFilter});
            // Collectors.toMap throws IllegalStateException if two loaded claim bills share a
            // billno.
            Map<String, DynamicObject> claimNoAndDyMap = Arrays.stream(claimList).collect(Collectors.toMap(dy -> dy.getString("billno"), Function.identity()));
            Set<DynamicObject> updateClaimNoticeSet = new HashSet<>(8);
            Set<DynamicObject> updateClaimSet = new HashSet<>(8);
            for (DynamicObject info : dataEntities) {
                if (partConfirmClaimNoticeIdSet.contains(info.getLong("id"))) {
                    DynamicObjectCollection claimRecInfoEntries = info.getDynamicObjectCollection("entryentity");
                    Set<DynamicObject> needUpdateClaimEntrySet = new HashSet<>(8);
                    for (DynamicObject claimRecInfoEntry : claimRecInfoEntries) {
                        long claimRecInfoEntryId = claimRecInfoEntry.getLong("id");
                        // Entries outside entryIdSet keep their state.
                        if (!entryIdSet.contains(claimRecInfoEntryId)) {
                            continue;
                        }
                        // An entry is reset only when at least one saved receipt row points back
                        // to it. A chosen entry with no such receipt is left unchanged, and its
                        // claim bill is not updated.
                        List<DynamicObject> relaRecList = EmptyUtil.isNoEmpty(relaRecBills) ? relaRecBills.stream()
                                .filter(recBill -> recBill.getLong("entry.e_sourcebillentryid") == claimRecInfoEntryId)
                                .collect(Collectors.toList()) : null;
                        if (relaRecList != null && relaRecList.size() > 0) {
                            Set<Object> delIdSet = relaRecList.stream().map(relaRec -> relaRec.getLong("id")).collect(Collectors.toSet());
                            if (EmptyUtil.isNoEmpty(delIdSet)) {
                                needDelRecIdSet.addAll(delIdSet);
                                claimRecInfoEntry.set("e_handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                                claimRecInfoEntry.set("e_confirmed", false);
                                needUpdateClaimEntrySet.add(claimRecInfoEntry);
                            }
                        }
                    }
                    //认领状态处理
                    RecClaimHelper.processClaimNoticeInfo(info);
                    //部分确认标识
                    RecClaimHelper.processPartConfirmFlag(info, false);
                    // Claim bills copy the notice's claimstatus after processClaimNoticeInfo has
                    // recomputed it above, so that order must be kept.
                    if (EmptyUtil.isNoEmpty(needUpdateClaimEntrySet)) {
                        needUpdateClaimEntrySet.forEach(claimRecInfoEntry -> {
                            DynamicObject claim = claimNoAndDyMap.get(claimRecInfoEntry.getString("e_claimbill"));
                            if (EmptyUtil.isNoEmpty(claim)) {
                                claim.set("claimstatus", info.getString("claimstatus"));
                                claim.set("handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                                updateClaimSet.add(claim);
                            }
                        });
                    }

                    //反核销
                    ClaimWriteOffHelper.claimCenterCancel(billTypeMap, info);
                    // Each processed notice is collected once for a single batched save after the
                    // loop.
                    updateClaimNoticeSet.add(info);
                }
            }
            if (EmptyUtil.isNoEmpty(updateClaimSet)) {
                SaveServiceHelper.save(updateClaimSet.toArray(new DynamicObject[0]));
            }

            if (EmptyUtil.isNoEmpty(updateClaimNoticeSet)) {
                SaveServiceHelper.save(updateClaimNoticeSet.toArray(new DynamicObject[0]));
            }

            // All receipts found for all part-confirm notices are deleted in one call. That call
            // carries byclaim and bypartclaim, and the first error message is raised if it fails.
            if (EmptyUtil.isNoEmpty(needDelRecIdSet)) {
                OperateOption opOption = OperateOption.create();
                opOption.setVariableValue("byclaim", "true");
                opOption.setVariableValue("bypartclaim", "true");
                OperationResult operationResult = OperateServiceHelper.executeOperate("delete", "cas_recbill", needDelRecIdSet.toArray(), opOption);
                if (!operationResult.isSuccess() && operationResult.getAllErrorOrValidateInfo().size() > 0) {
                    throw new KDBizException(getErrMsg(operationResult));
                }
            }
        }
    }

    /**
     * After the transaction, a notice whose data source is elerecticket and whose business type is
     * recticket has the cdm_electronic_sign_deal record named by its sourceid cleared of sign
     * opinion, user name and remark.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            String businessType = info.getString("businesstype");
            String dataSource = info.getString("datasource");
            if ("elerecticket".equals(dataSource) && "recticket".equals(businessType)) {
                //电子回单中的反认领则掉此处代码
                long sourceId = info.getLong("sourceid");
                DynamicObject eleRecBill = BusinessDataServiceHelper.loadSingle(sourceId, "cdm_electronic_sign_deal");
                eleRecBill.set("signopinion", "");
                eleRecBill.set("username", "");
                eleRecBill.set("remark", "");
                SaveServiceHelper.save(new DynamicObject[]{eleRecBill});
            }
        }

    }

    /**
     * Returns "success" for a successful result. Otherwise it returns the first error or
     * validation message, or the result's general message when there is none.
     */
    private String getErrMsg(OperationResult operationResult){
        if(operationResult.isSuccess()) {
            return "success";
        }
        if(operationResult.getAllErrorOrValidateInfo().size()>0) {
            return operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
        }else {
            return operationResult.getMessage();
        }
    }
}
