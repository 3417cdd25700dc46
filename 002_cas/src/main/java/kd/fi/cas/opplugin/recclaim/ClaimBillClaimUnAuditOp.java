/*
 * Reverses the claim of receipt and payment claim bills when they are unaudited. For each bill it
 * locks the linked claim center notice, removes the bill's rows from that notice, recomputes the
 * claimed amount, unclaimed balance and claim status, and returns the claim bill to saved status.
 * beginOperationTransaction finds the notices by claim number and asks for a network mutex on each
 * one. It records the granted locks in lockClaimNoticeIdAndNoMap and processes only the bills
 * whose notice was locked; errors for the others go into errorInfoList.
 * afterExecuteOperationTransaction uses updateClaimList and updateClaimNoSet to copy the new
 * status to sibling claim bills and claim announcements. onReturnOperation or rollbackOperation
 * releases the locks.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.errorcode.TmcErrorCode;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.ClaimBillUnAuditValidator;

/**
 * @description 收款认领单-反认领(收款认领单反审核才执行到这里)
 */
public class ClaimBillClaimUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * One map per processed notice, with keys billno (notice number), claimbillbillno, id (notice
     * id as text) and claimstatus. It is filled inside the transaction and read after it, and it
     * holds at most one map per notice number because older maps for that number are removed
     * first.
     */
    private List<HashMap<Object, String>> updateClaimList = new ArrayList<>();

    /**
     * Notice numbers touched by this operation; after the transaction every claim bill whose
     * claimno is in this set is loaded so its status can be synchronised.
     */
    private Set<String> updateClaimNoSet = new HashSet<>();

    /**
     * Maps notice id, as the string sent to the mutex service, to notice number, for granted locks
     * only. Its values decide which claim bills are processed, and its keys are what releaseLock
     * frees.
     */
    private Map<String, String> lockClaimNoticeIdAndNoMap = new HashMap<>(16);
    
    /**
     * Lock failures collected during the transaction; they are added to the operation result only
     * in onReturnOperation.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<>(10);

    /**
     * Loads every header field and both entry collections of the claim bill, because the later
     * steps read claimno, payamount, claimType, sourceclaimid, billno and entryentity rows such as
     * e_corebilltype.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "payentity"));

    }

    /**
     * Registers the unaudit validator on the claim bill entity, ahead of the validators added by
     * the base class.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        ClaimBillUnAuditValidator validator = new ClaimBillUnAuditValidator();
        validator.setEntityKey("cas_claimbill");
        e.addValidator(validator);
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Selects the bill types of business type "110" that are default and enabled. The first
        // match of each list becomes paytype or recpaytype when a notice is left with more than
        // one distinct type.
        QFilter qFilter = (new QFilter("biztype", "=", "110"))
                .and(new QFilter("default", "=", "1"))
                .and(new QFilter("enable", "=", "1"));//启用的
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype",
                "id,biztype,ispartpayment",
                new QFilter[]{qFilter});
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype",
                "id,biztype,ispartreceivable",
                new QFilter[]{qFilter});

        // A null filter returns every extension config row; each tarfieldname is later cleared on
        // the processed notice.
        DynamicObjectCollection claimFieldExtCfgs = QueryServiceHelper.query("cas_claimfieldextcfg", "extendname, datatype, tarfieldname", null);

        // Claim numbers go into a set, so several claim bills of one notice cause that notice to
        // be loaded and locked only once.
        Set<String> claimNos = new HashSet<>(e.getDataEntities().length);
        Map<String, DynamicObject> no_claimCenterBill = new HashMap<>(e.getDataEntities().length);
        List<DynamicObject> updateClaimNoticeList = new ArrayList<>(e.getDataEntities().length);

        for (DynamicObject claimbill : e.getDataEntities()) {
            String claimno = claimbill.getString("claimno");
            claimNos.add(claimno);
        }
        if (claimNos.size() > 0) {
            QFilter billnoQf = new QFilter("billno", "in", claimNos);
            Set<Long> ids = new HashSet<>(claimNos.size());
            // 查billno，传入claimno
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryId", "cas_claimcenterbill", "id", new QFilter[]{billnoQf}, null);) {
                while (ds.hasNext()) {
                    ids.add(ds.next().getLong("id"));
                }
            }
            if (ids.size() > 0) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(
                        ids.toArray(), MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
                for (DynamicObject one : bills) {
                    // Indexed by notice billno, which is the value that a claim bill keeps in
                    // claimno.
                    no_claimCenterBill.put(one.getString("billno"), one);
                }
                if (EmptyUtil.isNoEmpty(bills)) {
                    List<String> stringIdList = Arrays.stream(bills).map(claimBill -> claimBill.getPkValue().toString()).collect(Collectors.toList());
                    // One mutex request per notice id for the unaudit operation; the returned map
                    // tells, for each id, whether the lock was granted.
                    Map<String, Boolean> mutexRequest = MutexServiceHelper.batchRequest(stringIdList, "default_netctrl", "cas_claimcenterbill", "unaudit");
                    List<String> lockClaimNoticeIdList = mutexRequest.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(lockClaimNoticeIdList)) {
                        // The key is built as getLong("id") + "" so that it matches the pk strings
                        // sent to the mutex. The bills were loaded from a set of ids, so the keys
                        // do not collide in toMap.
                        Map<String, String> noticeIdAndNoMap = Arrays.stream(bills).collect(Collectors.toMap(claimNotice -> claimNotice.getLong("id") + "", claimNotice -> claimNotice.getString("billno")));
                        lockClaimNoticeIdList.forEach(lockClaimNoticeId -> {
                            String billNo = noticeIdAndNoMap.get(lockClaimNoticeId);
                            if (EmptyUtil.isNoEmpty(billNo)) {
                                // 记录申请锁成功的收款通知单的id和编号
                                lockClaimNoticeIdAndNoMap.put(lockClaimNoticeId, billNo);
                                // Only notices that were locked are put on the list that is saved
                                // at the end of the transaction.
                                updateClaimNoticeList.add(no_claimCenterBill.get(billNo));
                            }
                        });

                    }
                    // Runs after the lock map is filled, so each claim bill whose notice is not
                    // locked gets an error. This happens only when at least one notice was found.
                    appendErrorInfo(e.getDataEntities());
                }
            }
        }

        List<DynamicObject> updateList = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject claimbill : e.getDataEntities()) {
            // 判断收款认领单对应的上游收款通知单是否加锁成功
            String claimNoticeNo = claimbill.getString("claimno");
            // Each claim bill is checked against the numbers of the locked notices; bills that
            // fail here already have an error from appendErrorInfo.
            Set<String> lockClaimNoticeNoSet = new HashSet<>(lockClaimNoticeIdAndNoMap.values());
            if (!lockClaimNoticeNoSet.contains(claimNoticeNo)) {
                continue;
            }
            BigDecimal payAmount = claimbill.getBigDecimal("payamount");
            String claimno = claimbill.getString("claimno");
            String claimbillno = claimbill.getString("billno");
            // 收款认领单中的billno也就是下游收款单的billno
            // 查找对应的收款认领通知单
            DynamicObject claimcenterbill = no_claimCenterBill.get(claimno);

            if (EmptyUtil.isEmpty(claimcenterbill)) {
                return;
            }

            String oldclaimstatus = claimcenterbill.getString("claimstatus");
            // 处理认领类型(申请 诉讼 变更)
            String claimType = claimbill.getString("claimType");
            DynamicObjectCollection entryentity = claimcenterbill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection payentity = claimcenterbill.getDynamicObjectCollection("payentity");

            // For a change claim, the claim it replaced is set back to audited and saved. The
            // notice rows of that claim get e_billstatus false, so they count again in the sums
            // below.
            if (StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue())) {
                Long sourceclaimid = claimbill.getLong("sourceclaimid");
                if (EmptyUtil.isNoEmpty(sourceclaimid)) {
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "billno,billstatus", new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        DynamicObject sourceclaim = sourceclaims[0];
                        sourceclaim.set("billstatus", BillStatusEnum.AUDIT.getValue());//审核
                        SaveServiceHelper.save(new DynamicObject[]{sourceclaim});

                        entryentity.forEach(dy -> {
                            if (StringUtils.equals(dy.getString("e_claimbill"), sourceclaim.getString("billno"))) {
                                dy.set("e_billstatus", false);
                            }
                        });
                    }
                }
            }

            // Removes each receipt row on the notice that was created by this claim bill, matched
            // by claim bill number; the loop below does the same for payment rows through
            // e_payclaimbill.
            Iterator<DynamicObject> iterator = entryentity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                if (StringUtils.equals(claimbillno, entry.getString("e_claimbill"))) {
                    iterator.remove();
                }
            }

            Iterator<DynamicObject> payIterator = payentity.iterator();
            while (payIterator.hasNext()) {
                DynamicObject entry = payIterator.next();
                if (StringUtils.equals(claimbillno, entry.getString("e_payclaimbill"))) {
                    payIterator.remove();
                }
            }

            // payamount=0  -收款认领单   payamount！=0 - 付款认领单
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {// 付款认领单
                Boolean singleStream = claimcenterbill.getBoolean("singlestream");
                BigDecimal unclaimamount = BigDecimal.ZERO;
                // Both sums take only payment rows whose e_paybillstatus is false, which includes
                // any rows reopened by the change branch above.
                BigDecimal payableamt = payentity.stream().filter(dy -> !dy.getBoolean("e_paybillstatus")).map(dy -> dy.getBigDecimal("e_payableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);//本次认领
                BigDecimal payactamt = payentity.stream().filter(dy -> !dy.getBoolean("e_paybillstatus")).map(dy -> dy.getBigDecimal("e_payactamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 待认领余额 = 付款金额 - 手续费 + 已认领金额 - 实付金额 - 已认领金额
                unclaimamount = payAmount.subtract(claimcenterbill.getBigDecimal("fee"))
                        .add(payableamt)
                        .subtract(payactamt)
                        .subtract(payableamt);

                // 单流时加回手续费
                if (singleStream) {
                    // payableamt is added and then subtracted, so it cancels out. For example,
                    // payAmount 1000, fee 10 and payactamt 300 give 690 before this step and 700
                    // on a single stream notice.
                    unclaimamount = unclaimamount.add(claimcenterbill.getBigDecimal("fee"));
                }

                claimcenterbill.set("unclaimamount", unclaimamount);//待认领余额
                claimcenterbill.set("claimedamount", payableamt);//已认领金额
                String claimstatus = oldclaimstatus;// 认领状态
                /*
                 * 		设置步骤：
                 * 		1、 如果已认领金额=0：
                 * 		认领状态设置为“待认领”，同时清空本字段“认领信息”相关字段值。

                 * 		2、 如果（已认领金额>0，且剩余原币金额<=0）或（已认领金额<0，且剩余原币金额>=0）：
                 * 		认领状态设置为“已认领”。

                 * 		3、 否则：
                 * 		认领状态设置为“部分认领”。
                 */
                if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
                    // Nothing remains claimed, so the payee and payment type fields filled in by
                    // earlier claims are cleared along with the status change.
                    claimstatus = ClaimStatusEnum.WAIT.getValue();
                    claimcenterbill.set("paytype", null);
                    claimcenterbill.set("payeetype", null);
                    claimcenterbill.set("recpayee", null);
                    claimcenterbill.set("recbasepayee", null);
                    claimcenterbill.set("recbasetype", null);
                    claimcenterbill.set("recviewpayer", null);
                } else if ((payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0)
                        || (payableamt.compareTo(BigDecimal.ZERO) < 0 && unclaimamount.compareTo(BigDecimal.ZERO) >= 0)) {
                    // For example, payableamt 500 with unclaimamount 0 is fully claimed; with
                    // unclaimamount 200 it falls through to partial.
                    claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                } else {
                    claimstatus = ClaimStatusEnum.PART.getValue();
                }
                claimcenterbill.set("claimstatus", claimstatus);
                claimbill.set("claimstatus", claimstatus);

                // Counts the distinct e_paymenttype values among the remaining payment rows using
                // DynamicObject equality; rows with no type add a single null value.
                long disTypeNum = payentity.stream().map(o -> o.getDynamicObject("e_paymenttype")).distinct().count();

                if (disTypeNum == 1) {
                    claimcenterbill.set("multipaymenttype", false);
                    // With one distinct type, the first row's type stands for all rows.
                    DynamicObject ePaymentType = payentity.get(0).getDynamicObject("e_paymenttype");
                    claimcenterbill.set("paytype", ePaymentType);

                } else if (disTypeNum > 1) {
                    claimcenterbill.set("multipaymenttype", true);
                    if (paymentBillType != null && paymentBillType.length != 0) {
                        // With several types, paytype falls back to the first default enabled
                        // payment bill type, and it is left unchanged if none was found.
                        claimcenterbill.set("paytype", paymentBillType[0]);
                    }
                } else if (disTypeNum == 0) {
                    // No payment rows remain, so the type is cleared and the notice is not marked
                    // as having several types.
                    claimcenterbill.set("multipaymenttype", false);
                    claimcenterbill.set("paytype", null);
                }
            } else {//收款认领单
                // Sums over receipt rows whose e_billstatus is false; an empty collection gives
                // zero through orElse.
                BigDecimal oldrec = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);//本次认领金额
                BigDecimal olddis = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_discountamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);//本次折扣金额
                BigDecimal oldfee = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus")).map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);//本次认手续费
                BigDecimal reamount = claimcenterbill.getBigDecimal("reamount");

                // When isaddfee is false, the notice fee is replaced by the sum of the row fees
                // before it enters the actual total.
                if (!claimcenterbill.getBoolean("isaddfee")) {
                    // 不需手续费时，用分录手续费合计覆盖通知单手续费
                    claimcenterbill.set("fee", oldfee);
                }
                // For example, reamount 1000, fee 10 and discount 20 give an actual total of 1030;
                // with 600 claimed, unclaimamount is 430.
                reamount = reamount.add(claimcenterbill.getBigDecimal("fee"));//实际金额合计 加上 手续费
                reamount = reamount.add(olddis);//实际金额合计 加上 折扣金额
                // 已认领金额 = 本次认领和
                BigDecimal claimedamount = oldrec;
                claimcenterbill.set("claimedamount", claimedamount);//已认领金额
                claimcenterbill.set("unclaimamount", reamount.subtract(claimedamount));//待认领余额  实际金额合计 减 已认领金额
                // 认领状态-处理：原认领状态为待认领、已认领或部分认领时，已认领金额为0则更新为待认领，已认领金额达到实际金额合计则更新为已认领，否则为部分认领
                String claimStatus;
                // A partly confirmed notice gets its status from RecClaimHelper, and the amount
                // rules below are not applied to it.
                if (claimcenterbill.getBoolean("partconfirmflag")) {
                    // 说明这个通知单是部分确认的，需要参与认领状态的确立
                    claimStatus = RecClaimHelper.getUpdateNoticeClaimStatus(claimcenterbill, claimType);
                } else {
                    claimStatus = oldclaimstatus;
                    // Only these three starting states are recomputed from the amounts; any other
                    // state stays as it was unless the change or appeal branch applies.
                    if (StringUtils.equals(ClaimStatusEnum.WAIT.getValue(), oldclaimstatus)
                            || StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), oldclaimstatus)
                            || StringUtils.equals(ClaimStatusEnum.PART.getValue(), oldclaimstatus)) {
                        if (claimedamount.compareTo(BigDecimal.ZERO) == 0) {
                            claimStatus = ClaimStatusEnum.WAIT.getValue();
                            claimcenterbill.set("recpaytype", null);
                            claimcenterbill.set("paymenttype", null);
                            claimcenterbill.set("recpayer", null);
                            claimcenterbill.set("recbasepayer", null);
                            claimcenterbill.set("paymentbasetype", null);
                        } else if ((reamount.compareTo(BigDecimal.ZERO) > 0 && claimedamount.compareTo(reamount) >= 0)
                                || (reamount.compareTo(BigDecimal.ZERO) < 0 && claimedamount.compareTo(reamount) <= 0)) {
                            // Covers both signs. For example, 1030 claimed against a total of 1030
                            // is claimed, and -50 claimed against a negative total of -50 is also
                            // claimed.
                            claimStatus = ClaimStatusEnum.CLAIMED.getValue();
                        } else {
                            claimStatus = ClaimStatusEnum.PART.getValue();
                        }
                    } else if ((StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue()) || StringUtils.equals(claimType, ClaimTypeEnum.APPEAL.getValue()))
                            && EmptyUtil.isNoEmpty(entryentity)) {
                        //判断单据是否没有有效的同类型（变更或诉讼）未结案单据
                        //没有时认领状态置为“已确认”
                        boolean haveValidAppealOrChangeClaim = entryentity.stream().anyMatch(entry -> {
                            return (StringUtils.equals(claimType, entry.getString("e_claimtype")) && !entry.getBoolean("e_billstatus")
                                    && !entry.getBoolean("e_handlestatus"));
                        });
                        // The status becomes SURE only when no remaining row of the same claim
                        // type is still open, meaning e_billstatus and e_handlestatus are both
                        // false; otherwise the old status stays.
                        if (!haveValidAppealOrChangeClaim) {
                            claimStatus = ClaimStatusEnum.SURE.getValue();
                        }

                    }
                }

                claimcenterbill.set("claimstatus", claimStatus);
                claimbill.set("claimstatus", claimStatus);

                // Uses the same distinct-type rule as the payment branch, applied to
                // e_receivingtype and recpaytype with the default receiving bill type as the
                // fallback.
                long disTypeNum = entryentity.stream().map(o -> o.getDynamicObject("e_receivingtype")).distinct().count();
                if (disTypeNum == 1) {
                    claimcenterbill.set("multireceivingtype", false);
                    DynamicObject eReceivingType = entryentity.get(0).getDynamicObject("e_receivingtype");
                    claimcenterbill.set("recpaytype", eReceivingType);

                } else if (disTypeNum > 1) {
                    claimcenterbill.set("multireceivingtype", true);
                    if (receivingBillType != null && receivingBillType.length != 0) {
                        claimcenterbill.set("recpaytype", receivingBillType[0]);
                    }
                } else if (disTypeNum == 0) {
                    claimcenterbill.set("multireceivingtype", false);
                    claimcenterbill.set("recpaytype", null);
                }
            }
            // Called once the amounts and status are set on either branch, so the helper reads the
            // final values of this notice.
            RecClaimHelper.calPartConfirmClaimNoticeInfo(claimcenterbill);
            // 记录需要更新认领单的数据
            HashMap<Object, String> ClaimStatusMap = new HashMap<>();
            //有相同billNo，则删除前面的数据
            updateClaimList.removeIf(o -> {
                // When the batch holds two claim bills of the same notice, the later bill's entry
                // replaces the earlier one and carries the notice's latest status.
                return CasHelper.isNotEmpty(o.get("billno")) && o.get("billno").equals(claimcenterbill.getString("billno"));
            });
            ClaimStatusMap.put("billno", claimcenterbill.getString("billno"));
            ClaimStatusMap.put("claimbillbillno", claimbillno);
            // The id is kept as text; afterExecuteOperationTransaction parses it back to Long for
            // the announcement query and uses the text form to look up the status.
            ClaimStatusMap.put("id", claimcenterbill.getString("id"));
            ClaimStatusMap.put("claimstatus", claimcenterbill.getString("claimstatus"));
            updateClaimList.add(ClaimStatusMap);

            // Used after the transaction to load the claim bills that share this notice.
            updateClaimNoSet.add(claimcenterbill.getString("billno"));//收款认领单 上层引用层
            //清空扩展字段中的值
            clearFieldExtValues(claimcenterbill, claimFieldExtCfgs);
            // Sends the claim bill back to saved status; it is saved in the batch below together
            // with its new claim status.
            claimbill.set("billstatus", BillStatusEnum.SAVE.getValue());//暂存
            updateList.add(claimbill);
        }

        // The claim bills are saved first, then each locked notice with its edited rows, amounts
        // and status.
        if (EmptyUtil.isNoEmpty(updateList)) {
            // 更新认领单状态
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[]{}));
        }
        if (EmptyUtil.isNoEmpty(updateClaimNoticeList)) {
            // 更新收款通知单中的认领状态
            SaveServiceHelper.save(updateClaimNoticeList.toArray(new DynamicObject[]{}));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction. It first writes back to the core bills, then copies each
        // notice's new status to its other claim bills and to the claim announcements.
        super.afterExecuteOperationTransaction(e);
        // 判断收款认领单对应的上游收款通知单是否加锁成功
        for (DynamicObject info : e.getDataEntities()) {
            String claimNoticeNo = info.getString("claimno");
            Set<String> lockClaimNoticeNoSet = new HashSet<>(lockClaimNoticeIdAndNoMap.values());
            // Write-back runs only for bills whose notice was locked and that have a receipt row
            // of one of the core bill types checked by isNeedValidate.
            if (lockClaimNoticeNoSet.contains(claimNoticeNo) && isNeedValidate(info)) {
                // 如果加锁失败，则不用反核销也不用重算统计字段
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.UNSUBMIT, false);
            }
        }
        Set<Long> mergeIdSet = new HashSet<>(updateClaimList.size());
        Map<String, String> idMapClaimStatus = new HashMap<>(updateClaimList.size());
        if (updateClaimNoSet.size() > 0) {
            QFilter qFilter = new QFilter("claimno", "in", updateClaimNoSet);//收款认领单的收款通知单端
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,billno,claimno,claimstatus",
                    new QFilter[]{qFilter});
            // Claim bills grouped by notice number, which is the billno key kept in each
            // updateClaimList entry.
            Map<String, List<DynamicObject>> no_claimBill = Arrays.stream(colls).collect(
                    Collectors.groupingBy(o -> o.getString("claimno")));
            //把同一通知单下其他认领单的认领状态更新为当前认领状态
            for (HashMap<Object, String> updateClaimMap : updateClaimList) {
                // The notice id is collected for the announcement update below, and the status is
                // stored under the same text id.
                mergeIdSet.add(Long.parseLong(updateClaimMap.get("id")));
                idMapClaimStatus.put(updateClaimMap.get("id"), updateClaimMap.get("claimstatus"));
                String key = updateClaimMap.get("billno");//认领通知单单据编号
                String claimStatus = updateClaimMap.get("claimstatus");
                List<DynamicObject> tempList = no_claimBill.get(key);
                for (DynamicObject one : tempList) {
                    // The current claim bill is skipped because its status was already set in the
                    // transaction; a sibling is changed only when its status differs.
                    if (!one.getString("billno").equals(updateClaimMap.get("claimbillbillno"))) {//不是当前认领单
                        if (!claimStatus.equals(one.getString("claimstatus"))) {
                            one.set("claimstatus", claimStatus);
                        }
                    }
                }
            }
            // Saves every loaded claim bill, including those whose status did not change.
            SaveServiceHelper.save(colls);
        }


        // 更新认领公告
        if (EmptyUtil.isNoEmpty(mergeIdSet)) {
            // Announcements are matched through margeid against notice ids. Each one gets the
            // status stored under the same id in text form, and null when no entry matches.
            QFilter qFilter = new QFilter("margeid", "in", mergeIdSet);
            DynamicObject[] claimAnnouncesArr = BusinessDataServiceHelper.load("cas_claimannounce",
                    "id,claimstatus,margeid",
                    qFilter.toArray());
            if (claimAnnouncesArr != null && claimAnnouncesArr.length > 0) {
                for (DynamicObject claimAnnounces : claimAnnouncesArr) {
                    String mergeId = claimAnnounces.getString("margeid");
                    claimAnnounces.set("claimstatus", idMapClaimStatus.get(mergeId));
                }
                SaveServiceHelper.save(claimAnnouncesArr);
            }
        }

    }

    /**
     * Returns true as soon as a receipt row has e_corebilltype equal to one of the three listed
     * form ids; returns false when there are no rows or no match.
     */
    public static boolean isNeedValidate(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        List<String> list = Arrays.asList("fr_glreim_paybill", "fr_glreim_recbill", "ar_finarbill");
        for (DynamicObject entry : entrys) {
            String corebilltype = entry.getString("e_corebilltype");
            if (EmptyUtil.isNoEmpty(corebilltype) && list.contains(corebilltype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets each configured target field to null on the notice; configs naming a field the notice
     * does not have are skipped without error.
     */
    private void clearFieldExtValues(DynamicObject cas_claimnoticebill, DynamicObjectCollection claimFieldExtCfgs) {
        claimFieldExtCfgs.stream().forEach(fieldExtCfg -> {
            String tarFieldName = fieldExtCfg.getString("tarfieldname");
            if (cas_claimnoticebill.containsProperty(tarFieldName)) {
                cas_claimnoticebill.set(tarFieldName, null);
            }
        });
    }
    
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // The locks are released before the collected lock errors are added to the operation
        // result.
        releaseLock();
        if (EmptyUtil.isNoEmpty(errorInfoList)) {
            errorInfoList.forEach(errorInfo -> e.getOperationResult().addErrorInfo(errorInfo));
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // A rollback only frees the locks; the collected errors are not reported on this path.
        releaseLock();
    }

    private void releaseLock(){
        // The map is cleared after the release, so a second call, such as a return after a
        // rollback, finds it empty and does nothing.
        Set<String> lockIdList = lockClaimNoticeIdAndNoMap.keySet();
        if (EmptyUtil.isNoEmpty(lockIdList)) {
            MutexServiceHelper.batchRelease(new ArrayList<>(lockIdList), "default_netctrl", "cas_claimcenterbill", "unaudit");
            lockClaimNoticeIdAndNoMap.clear();
        }
    }
    
    /**
     * Adds one error per claim bill whose notice number is not among the locked notices, keyed by
     * the claim bill's pk. Each affected bill of one notice gets its own error, with the message
     * built from the notice number.
     */
    private void appendErrorInfo(DynamicObject[] claimBills) {
        TmcErrorCode tmcErrorCode = new TmcErrorCode();
        Set<String> lockClaimNoticeNoSet = new HashSet<>(lockClaimNoticeIdAndNoMap.values());
        for (DynamicObject claimBill : claimBills) {
            // 判断收款认领单对应的上游收款通知单是否加锁成功
            Object id = claimBill.getPkValue();
            String claimNoticeNo = claimBill.getString("claimno");
            if (!lockClaimNoticeNoSet.contains(claimNoticeNo)) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setPkValue(id);
                operateErrorInfo.setMessage(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(claimNoticeNo).getMessage());
                errorInfoList.add(operateErrorInfo);
            }
        }
    }
    
}
