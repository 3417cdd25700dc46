/*
 * Checks whether each selected claim notice bill (cas_claimcenterbill) may have its claim result
 * confirmed, recording an error against the entity for every failed rule instead of stopping at
 * the first one. It first makes batch reads: the selected bills are reloaded from the database,
 * downstream receipt bills (cas_recbill) in submit, audit or "E" status are queried, audited claim
 * bills (cas_claimbill) sourced from these notices are queried, and the org parameters cs113 and
 * claimpartconfirm are fetched. Each bill then runs shared checks, after which a non-zero
 * payamount leads only to an amount reconciliation, while a zero payamount leads to status,
 * amount, required-field, merge, downstream receipt-bill and write-off checks.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.claim.ClaimValidateHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 认领通知单确认认领结果操作校验
 */
public class RecClaimToAccountValidator extends AbstractValidator {

    /**
     * Runs every rule against every entity in dataEntities, using only the batch results built at
     * the top plus per-bill helper calls. An entity can collect several messages in one run,
     * because no failed check returns early or skips the ones after it.
     */
    @Override
    public void validate() {
        // Kept for the partial-confirmation path further down, which reads the operation variable
        // selectedClaimNoList from it.
        OperateOption option = this.getOption();
        //获取单据ID
        List<Object> claimIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        //批量查询数据
        DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
        // Maps each reloaded bill to its primary key, so the loop can swap the operation's entity
        // for its stored copy by pkValue.
        Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        // Selects receipt bills pushed from any of the selected notices whose status is submit,
        // audit or "E". These are the only downstream states that the receipt-bill checks below
        // react to.
        QFilter qFilter = new QFilter("sourcebilltype", "=", "cas_claimcenterbill").and(new QFilter("sourcebillid", "in", claimIdList).and(new QFilter("billstatus", "in",
                new Object[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), "E"})));
        // The entry field entry.e_sourcebillentryid makes the result flat, with one row per
        // receipt-bill entry. A bill with three entries therefore shows up three times, so the
        // loops below remember bill numbers they have already reported.
        DynamicObjectCollection recBillDts = QueryServiceHelper.query("cas_recbill",
                "id,sourcebillid,billno,billstatus,isunclaim,hotaccount,entry.e_sourcebillentryid",
                new QFilter[]{qFilter});
        // Groups receipt-bill rows by their source notice id, so each notice can look up its own
        // downstream bills.
        Map<Object, List<DynamicObject>> recBillGroupMap = recBillDts.stream().collect(Collectors.groupingBy(o -> o.get("sourcebillid")));
        // 已审核的下游认领单
        QFilter filter = new QFilter("sourcetype", "=", "cas_claimcenterbill").and(new QFilter("sourceid", "in", claimIdList.stream().filter(EmptyUtil::isNoEmpty).map(Object::toString).collect(Collectors.toList()))).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // sourceid is compared as a string, so the notice ids are turned into strings and empty
        // ids are dropped before the IN filter is built.
        DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimbill", "id,sourceid,paymenttype,recpayer,billno", new QFilter[]{filter});
        // Parses sourceid back to long, so the groups can be looked up with info.getLong("id").
        Map<Long, List<DynamicObject>> claimGroupMap = claimBills.stream().collect(Collectors.groupingBy(o -> Long.parseLong(o.getString("sourceid"))));
        //取单据组织
        List<Long> orgIdList = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        // Both parameter maps are keyed by the org id as a string, which is why lookups below use
        // orgId + "" or getString("id").
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "cs113");
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "claimpartconfirm");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            //把info替换为数据库查询出的数据
            info = claimNoticeMap.get(info.getPkValue());
            // From here on, info is the stored copy of the bill, so every check reads persisted
            // values rather than the operation's in-memory entity.
            String claimStatus = info.getString("claimstatus");
            boolean partConfirmFlag = info.getBoolean("partconfirmflag");
            long orgId = info.getDynamicObject("org").getLong("id");
            // partConfirmParam and partConfirmFlag together switch receipt notices into
            // partial-confirmation mode, which relaxes several checks further down.
            boolean partConfirmParam = SystemParameterHelper.getBoolean(claimPartConfirmParamMap.get(orgId + ""));
            boolean isRec = StringUtils.equals(info.getString("businesstype"), BusinessTypeEnum.REC.getValue());
            DynamicObjectCollection recClaimEntries = info.getDynamicObjectCollection("entryentity");
            // Holds null when no audited claim bill was found for this notice, and the payer check
            // is then skipped.
            List<DynamicObject> claimBillList = claimGroupMap.get(info.getLong("id"));
            //校验有效认领单的付款人是否一致
            if (!StringUtils.equals(info.getString("businesstype"), BusinessTypeEnum.PAY.getValue()) && EmptyUtil.isNoEmpty(claimBillList)) {
                // The valid claim numbers come from entries whose e_billstatus is false. Only
                // audited claim bills whose billno is in this set count toward payer consistency.
                Set<String> validClaimNoSet = recClaimEntries.stream().filter(entry -> !entry.getBoolean("e_billstatus")).map(entry -> entry.getString("e_claimbill")).collect(Collectors.toSet());
                List<DynamicObject> collectClaimList = claimBillList.stream().filter(claimBill -> validClaimNoSet.contains(claimBill.getString("billno"))).collect(Collectors.toList());
                Set<String> payerSet = collectClaimList.stream().map(claimBill -> claimBill.getString("recpayer")).collect(Collectors.toSet());
                // Two audited claim bills with payers A and B give a set of size 2 and raise the
                // error, unless ExtendConfigHelper.claimConfirmConsistent() returns true. Notices
                // of pay business type never reach this check.
                if (!ExtendConfigHelper.claimConfirmConsistent() && payerSet.size() > 1) {
                    this.addMessage(dataEntity,
                            ResManager.loadKDString("认领通知单与认领单 收款类型，付款类型，付款人，数据存在不一致",
                                    "ClaimBillSubmitValidator_3", "fi-cas-opplugin"), ErrorLevel.Error);
                }
            }
            //支持部分认领
            String supportPartConfirmValidatorMsg = ClaimValidateHelper.supportPartConfirmValidator(info, partConfirmParam);
            // Each ClaimValidateHelper call returns a message, and a non-empty message means the
            // rule failed. That text is recorded as an error.
            if (EmptyUtil.isNoEmpty(supportPartConfirmValidatorMsg)) {
                this.addMessage(dataEntity, supportPartConfirmValidatorMsg, ErrorLevel.Error);
            }
            //是否收款单和认领单跨组织
            String isRecDiffOrgMsg = ClaimValidateHelper.isRecDiffOrg(info, partConfirmParam);
            if (EmptyUtil.isNoEmpty(isRecDiffOrgMsg)) {
                this.addMessage(dataEntity, isRecDiffOrgMsg, ErrorLevel.Error);
            }
            //校验是否有有效的付款且部分核销反认领
            String validateMsg = ClaimValidateHelper.canPartCancelBusinessType(info);
            if (EmptyUtil.isNoEmpty(validateMsg)) {
                this.addMessage(dataEntity, validateMsg, ErrorLevel.Error);
            }
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // A non-zero payamount takes a path that only reconciles amounts. The status,
            // required-field, merge, downstream-bill and write-off checks below are reached only
            // when payamount is zero.
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                //已认领金额
                BigDecimal claimedamount = info.getBigDecimal("claimedamount");
                //应付金额合计
                BigDecimal sumpay = BigDecimal.ZERO;
                //实付金额合计
                BigDecimal sumact = BigDecimal.ZERO;
                //可认领合计
                BigDecimal claimNotAmount = BigDecimal.ZERO;

                DynamicObjectCollection payentityCol = info.getDynamicObjectCollection("payentity");
                for (DynamicObject payentity : payentityCol) {
                    //单据合计
                    sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));
                    //实付金额合计
                    sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));
                }
                // The claimable amount is payamount - fee + Σe_payableamt - Σe_payactamt. For
                // example, 1000 - 10 + 200 - 150 gives 1040, so a claimedamount of 1040 passes and
                // 1000 fails.
                claimNotAmount = payAmount.subtract(info.getBigDecimal("fee"))
                        .add(sumpay)
                        .subtract(sumact);
                // compareTo ignores scale, so 1040.00 and 1040 are equal. A null claimedamount
                // skips the comparison altogether.
                if (null != claimedamount && claimedamount.compareTo(claimNotAmount) != 0) {
                    String msg = ResManager.loadKDString("已认领金额不等于可认领金额，请根据实际情况，驳回有误的认领单。",
                            "RecClaimToAccountValidator_1_1", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
            } else {
                //认领通知单是否存在合并
                String haveClaimNoticeBillMergeMsg = ClaimValidateHelper.haveClaimNoticeBillMerge(info);
                if (EmptyUtil.isNoEmpty(haveClaimNoticeBillMergeMsg)) {
                    this.addMessage(dataEntity, haveClaimNoticeBillMergeMsg, ErrorLevel.Error);
                }
                //部分认领场景下，判断是否调增了费用
                String haveAddFeeForPartConfirmMsg = ClaimValidateHelper.haveAddFeeForPartConfirm(info, partConfirmParam);
                if (EmptyUtil.isNoEmpty(haveAddFeeForPartConfirmMsg)) {
                    this.addMessage(dataEntity, haveAddFeeForPartConfirmMsg, ErrorLevel.Error);
                }
                //收款的部分认领场景，检验是否存在可确认认领单
                if (isRec && (partConfirmParam || partConfirmFlag)) {
                    // Partial confirmation needs at least one entry that is neither e_confirmed
                    // nor e_billstatus. Appeal and change statuses are exempt, because those paths
                    // confirm rejected entries again instead.
                    boolean canPartConfirm = EmptyUtil.isNoEmpty(recClaimEntries)
                            && recClaimEntries.stream().anyMatch(e -> !e.getBoolean("e_confirmed") && !e.getBoolean("e_billstatus"));
                    if (!canPartConfirm && !ClaimStatusEnum.APPEAL.getValue().equals(claimStatus) && !ClaimStatusEnum.CHANGE.getValue().equals(claimStatus)) {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("认领通知单（%s）不存在可确认认领结果的认领单。",
                                        "ClaimNoticeEditPlugin_52", "fi-cas-formplugin", info.getString("billno")),
                                ErrorLevel.Error);
                    }

                }
                // 认领通知单（收款、付款）状态不是“已认领”、“申诉中”或“变更中”，不允许进行确认认领结果操作。
                if (!ClaimStatusEnum.CLAIMED.getValue().equals(claimStatus) && !ClaimStatusEnum.APPEAL.getValue().equals(claimStatus) && !ClaimStatusEnum.CHANGE.getValue().equals(claimStatus)) {
                    // In partial-confirmation mode only the WAIT status is rejected here, and any
                    // other status slips through this check. Outside that mode, every status
                    // except claimed, appeal and change fails.
                    if (isRec && (partConfirmParam || partConfirmFlag)) {
                        // “待认领”状态不允许确认认领结果
                        if (ClaimStatusEnum.WAIT.getValue().equals(claimStatus)) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("收款认领通知单待认领状态，不允许确认认领结果。",
                                            "RecClaimToAccountValidator_11", "fi-cas-opplugin"), ErrorLevel.Error);
                        }
                    } else {
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("只有收款认领通知单状态为“已认领”、“申诉中”或“变更中”时，方可进行确认认领结果操作。",
                                        "RecClaimToAccountValidator_0", "fi-cas-opplugin"), ErrorLevel.Error);
                    }
                    // 收,付款 认领金额不等于可认领金额
                } else {
                    //已认领金额
                    BigDecimal oldrec = info.getDynamicObjectCollection("entryentity")
                            .stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> dy.getBigDecimal("e_receivableamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    //核销金额
                    BigDecimal actAmt = info.getDynamicObjectCollection("entryentity")
                            .stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> dy.getBigDecimal("e_actamt"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    //已认领手续费
                    BigDecimal oldfee = info.getDynamicObjectCollection("entryentity")
                            .stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> dy.getBigDecimal("e_fee"))
                            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    //已认领金额
                    BigDecimal claimedamount = oldrec;
                    //可认领金额
                    BigDecimal reamount = info.getBigDecimal("reamount")
                            .add(info.getBigDecimal("fee"))
                            .subtract(oldfee)
                            .add(oldrec)
                            .subtract(actAmt);
                    // The sums cover only entries with e_billstatus false, and reamount becomes
                    // reamount + fee - Σe_fee + Σe_receivableamt - Σe_actamt. With reamount 0, fee
                    // 5 and one entry of receivable 100, fee 5 and actamt 0, the result is 0 + 5 -
                    // 5 + 100 - 0 = 100.
                    if (isRec && (partConfirmParam || partConfirmFlag)) {
                        // Partial confirmation fails only when the claimed amount exceeds the
                        // claimable amount in absolute terms. For example, claimable 100 with 60
                        // claimed passes here, but it would fail the exact match in the else
                        // branch.
                        if (reamount.abs().compareTo(claimedamount.abs()) < 0) {
                            String msg = ResManager.loadKDString("认领金额不等于可认领金额。请根据实际情况，驳回有误的认领结果。",
                                    "RecClaimToAccountValidator_1", "fi-cas-opplugin");
                            this.addMessage(dataEntity, msg, ErrorLevel.Error);
                        }
                    } else {
                        if (reamount.compareTo(claimedamount) != 0) {
                            String msg = ResManager.loadKDString("认领金额不等于可认领金额。请根据实际情况，驳回有误的认领结果。",
                                    "RecClaimToAccountValidator_1", "fi-cas-opplugin");
                            this.addMessage(dataEntity, msg, ErrorLevel.Error);
                        }

                    }
                }
                // 收,付款必填字段校验
                Object billno = info.get("billno");
                Object currency = info.get("currency");
                Object bizdate = info.get("bizdate");
                Object recpaytype = info.get("recpaytype");
                Object paymenttype = info.get("paymenttype");
                Object recpayer = info.get("recpayer");
                // Any one of the six header fields being null produces a single combined message
                // rather than one message per field.
                if (billno == null
                        || currency == null
                        || bizdate == null
                        || recpaytype == null
                        || paymenttype == null
                        || recpayer == null
                ) {
                    String msg = ResManager.loadKDString("认领通知单有必录字段未填写，请检查。",
                            "RecClaimToAccountValidator_3", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
                // 认领通知单已经确认
                if (ClaimStatusEnum.SURE.getValue().equals(claimStatus)) {
                    // Under partial-confirmation mode the status check above lets a confirmed
                    // notice through, so this check is what stops it there. In the other mode, the
                    // same notice gets both messages.
                    String msg = ResManager.loadKDString("认领通知单已经确认，请勿重复操作。",
                            "RecClaimToAccountValidator_4", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
                // 认领通知单已经被合并
                if (MergeStatusEnum.MARFED.getValue().equals(info.getString("mergestatus"))) {
                    // A notice whose mergestatus equals MARFED is refused, so that the operation
                    // is carried out on the merge bill instead.
                    String msg = ResManager.loadKDString("认领通知单已经被合并，请操作合并单。",
                            "RecClaimToAccountValidator_5", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
                // Holds null when the notice has no downstream receipt bills in submit, audit or
                // "E" status.
                List<DynamicObject> recBillList = recBillGroupMap.get(info.getPkValue());
                //组织参数cs113的取值
                String changeType = (String) pushMap.get(info.getDynamicObject("org").getString("id"));
                // Receipt notices use the targeted checks when partconfirmflag is set, or when the
                // org parameter is on and RecClaimHelper.isOneRecAndDiffOrg(info, false) holds.
                // Every other notice checks all of its downstream receipt bills in the else-if
                // branch.
                if (isRec && (partConfirmFlag || (partConfirmParam && RecClaimHelper.isOneRecAndDiffOrg(info, false)))) {
                    if (EmptyUtil.isNoEmpty(recBillList)) {
                        // 选中的认领单号,过滤空字符
                        Set<String> selectedClaimNoSet = Arrays.stream(option.getVariableValue("selectedClaimNoList", "").split(",")).collect(Collectors.toSet());
                        selectedClaimNoSet.remove("");
                        // 需要校验的收款单ID集合
                        Set<Long> needVerifyRecIdSet = new HashSet<>(16);
                        // 未认领生成且未挂账的收款单需校验
                        if (info.getBoolean("isunclaim")) {
                            // Applies only when the notice itself is isunclaim. It takes the first
                            // receipt bill that is also isunclaim and has an empty or single-space
                            // hotaccount, and that bill is queued for verification.
                            DynamicObject unClaimRecBill = recBillList.stream()
                                    .filter(recBill -> recBill.getBoolean("isunclaim"))
                                    .filter(recBill -> EmptyUtil.isEmpty(recBill.getString("hotaccount"))
                                            || StringUtils.equals(recBill.getString("hotaccount"), " "))
                                    .findFirst().orElse(null);
                            if (EmptyUtil.isNoEmpty(unClaimRecBill)) {
                                needVerifyRecIdSet.add(unClaimRecBill.getLong("id"));
                            }
                        }

                        // Under appeal or change, it adds the receipt bills linked to entries that
                        // were confirmed and later got e_billstatus true. Because rows are per
                        // entry, a bill matches when any of its entries points to such an entry
                        // id.
                        if (ClaimStatusEnum.APPEAL.getValue().equals(claimStatus) || ClaimStatusEnum.CHANGE.getValue().equals(claimStatus)) {
                            // 仅校验已确认后被驳回的认领信息对应的收款单
                            Set<Long> rejectClaimEntryIdSet = recClaimEntries.stream()
                                    .filter(entry -> entry.getBoolean("e_confirmed") && entry.getBoolean("e_billstatus"))
                                    .map(entry -> entry.getLong("id"))
                                    .collect(Collectors.toSet());
                            if (EmptyUtil.isNoEmpty(rejectClaimEntryIdSet)) {
                                rejectClaimEntryIdSet.forEach(rejectClaimEntryId -> {
                                    // Both sides are compared as primitive long values, which
                                    // avoids comparing two boxed Long objects by reference.
                                    Set<Long> relaRecIdSet = recBillList.stream()
                                            .filter(recBill -> recBill.getLong("entry.e_sourcebillentryid") == rejectClaimEntryId.longValue())
                                            .map(recBill -> recBill.getLong("id"))
                                            .collect(Collectors.toSet());
                                    if (EmptyUtil.isNoEmpty(relaRecIdSet)) {
                                        needVerifyRecIdSet.addAll(relaRecIdSet);
                                    }
                                });
                            }
                        }

                        // An empty set means nothing in this branch gets a downstream status
                        // check, even if receipt bills exist.
                        if (EmptyUtil.isNoEmpty(needVerifyRecIdSet)) {
                            Set<String> recBillNoSet = new HashSet<>(16);
                            for (DynamicObject recBill : recBillList) {
                                if (!needVerifyRecIdSet.contains(recBill.getLong("id"))) {
                                    continue;
                                }
                                String recBillNo = recBill.getString("billno");
                                // A bill number that has already been reported is skipped, so a
                                // bill with many rows produces one message.
                                if (recBillNoSet.contains(recBillNo)) {
                                    continue;
                                }
                                // 提交
                                if (BillStatusEnum.SUBMIT.getValue().equals(recBill.getString("billstatus"))) {
                                    // A submitted receipt bill always blocks confirmation on this
                                    // path.
                                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("原下游收款单“%s”状态为已提交，请先撤销收款单，再确认认领结果。",
                                            "RecClaimToAccountValidator_8", "fi-cas-opplugin"), recBill.getString("billno")));
                                    recBillNoSet.add(recBillNo);
                                // 已审核
                                } else if (BillStatusEnum.AUDIT.getValue().equals(recBill.getString("billstatus"))) {
                                    // An audited bill blocks only when the notice is in appeal or
                                    // cs113 is "1". Otherwise it is accepted and not added to the
                                    // set, so its later rows are evaluated the same way again.
                                    if (ClaimStatusEnum.APPEAL.getValue().equals(claimStatus) || "1".equals(changeType)) {
                                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("原下游收款单(%s)状态为已审核，请先反审核收款单，再确认认领结果。",
                                                "RecClaimToAccountValidator_6", "fi-cas-opplugin"), recBill.getString("billno")));
                                        recBillNoSet.add(recBillNo);
                                    }
                                //变更中
                                } else if (BillStatusEnum.BEING.getValue().equals(recBill.getString("billstatus"))) {
                                    // The BEING status of a receipt bill blocks confirmation
                                    // unconditionally.
                                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("原下游收款单“%s”状态为变更中，请先取消变更或者走完变更流程，再确认认领结果。",
                                            "RecClaimToAccountValidator_7", "fi-cas-opplugin"), recBill.getString("billno")));
                                    recBillNoSet.add(recBillNo);
                                }
                            }
                        }
                    }
                // 验证原下游收款单
                } else if (!CasHelper.isEmpty(recBillList)) {
                    // This path covers every queried receipt bill of the notice, not a chosen
                    // subset, and deduplicates by bill number in the same way as above.
                    Set<String> recBillNoSet = new HashSet<>(16);
                    for (DynamicObject recBill : recBillList) {
                        String recBillNo = recBill.getString("billno");
                        if (recBillNoSet.contains(recBillNo)) {
                            continue;
                        }
                        // 提交
                        if (BillStatusEnum.SUBMIT.getValue().equals(recBill.getString("billstatus"))) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("原下游收款单“%s”状态为已提交，请先撤销收款单，再确认认领结果。",
                                    "RecClaimToAccountValidator_8", "fi-cas-opplugin"), recBillNo));
                            recBillNoSet.add(recBillNo);
                        // 已审核
                        } else if (BillStatusEnum.AUDIT.getValue().equals(recBill.getString("billstatus"))) {
                            // An audited bill blocks here only when cs113 is "1", because this
                            // path has no appeal exception.
                            if ("1".equals(changeType)) {
                                this.addMessage(dataEntity, String.format(ResManager.loadKDString("原下游收款单(%s)状态为已审核，请先反审核收款单，再确认认领结果。",
                                        "RecClaimToAccountValidator_6", "fi-cas-opplugin"), recBillNo));
                                recBillNoSet.add(recBillNo);
                            }
                        // 变更中
                        } else if ("E".equals(recBill.getString("billstatus"))) {
                            // The literal status "E" from the query filter is what triggers the
                            // changing-status message on this path.
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("原下游收款单“%s”状态为变更中，请先取消变更或者走完变更流程，再确认认领结果。",
                                    "RecClaimToAccountValidator_7", "fi-cas-opplugin"), recBillNo));
                            recBillNoSet.add(recBillNo);
                        }
                    }
                }
                // The write-off check runs for every zero-payamount notice, whatever happened in
                // the checks before it. A false result adds its message with addMessage's default
                // level.
                if (!ClaimWriteOffHelper.claimCenterVerify(info)){
                    this.addMessage(dataEntity, ResManager.loadKDString("流水核销校验失败。", "RecClaimToAccountValidator_10", "fi-cas-opplugin"));
                }
            }
        }
    }
}
