/*
 * Checks claim bills on submit, both payment claims and receipt claims, and records each failure
 * as an error on that bill through addMessage. validate first does the shared work for the whole
 * batch: it reads the per-org system parameters, locks every claim notice number, works out the
 * remaining unclaimed amount per notice, and loads the claim center bills by number. It then
 * checks each bill in turn: lock result, settlement-center rules, entry versus header type
 * consistency, amount ranges, and required fields. Many failures use continue, so the rest of that
 * bill's checks are skipped while later bills are still checked. checkOverAmount relies on the map
 * built by getUnClaimAmtMap, and checkFields and message add the required-field errors.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

/**
 * Walks the dataEntities array inherited from AbstractValidator, and every error is attached to
 * the ExtendedDataEntity it belongs to.
 */
public class ClaimBillSubmitValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(ClaimBillSubmitValidator.class);
    /**
     * DataLocker.batchLock fills this set with the claim numbers it managed to lock; it stays
     * populated after validate returns, so the caller can read it through the getter. The 2 is
     * only an initial capacity.
     */
    private Set<String> successLatKeys = new HashSet<>(2);

    /**
     * Returns the live set, not a copy, so callers see exactly the keys this validator locked.
     */
    public Set<String> getSuccessLatKeys() {
        return successLatKeys;
    }

    @Override
    public void validate() {
        // Collects distinct org ids so the system parameters are fetched once per org rather than
        // once per bill; a bill without an org would fail here on the null getLong call.
        List<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getDynamicObject("org").getLong("id"))
                .distinct().collect(Collectors.toList());

        // Result is keyed by the org id as a String; later lookups use String.valueOf(orgId) to
        // match.
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        DataLocker dataLocker = new DataLocker();
        // Bills sharing a claim notice number collapse into one entry, so a number is locked and
        // queried only once.
        Set<String> claimNoSet = Arrays.stream(dataEntities).map(o -> {
            DynamicObject claimData = o.getDataEntity();
            return claimData.getString("claimno");
        }).collect(Collectors.toSet());

        // batchLock splits claimNoSet between successLatKeys and this set; the loop below consults
        // it first and rejects any bill whose number is in it.
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        // Locks are taken on the cas_claimannounce entity under the ClaimBillClaimSubmitOp
        // operation key, before any amounts are read, so the unclaimed amounts computed next
        // reflect a locked state for the successfully locked numbers.
        dataLocker.batchLock(claimNoSet, successLatKeys, failedLatKeys, "cas_claimannounce", "ClaimBillClaimSubmitOp");
        // Computed once for all claim numbers, including ones whose lock failed; those bills never
        // reach checkOverAmount because they are skipped at the lock check.
        Map<String, BigDecimal> unClaimAmountMap = getUnClaimAmtMap(claimNoSet);

        QFilter billnoQf = new QFilter("billno", "in", claimNoSet);
        // Only the fields listed here are loaded, so any new check that reads another field of the
        // center bill must add it to this list.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno,unclaimamount,isaddfee,fee,singlestream,businesstype,sourcetype", new QFilter[]{billnoQf});
        // Collectors.toMap throws IllegalStateException if two center bills share a billno; a
        // claim number with no center bill simply has no key, which is caught later as a cancelled
        // notice.
        Map<String, DynamicObject> billNo_claimCenterBill = Arrays.stream(bills).collect(Collectors.toMap(o -> o.getString("billno"), Function.identity()));
        // 是否为结算中心机构
        Map<Long, Boolean> isSettleCenterMap = new HashMap<>(16);

        // The label lets the fee check deep inside the receipt entry loop abandon the whole bill
        // rather than only the current entry.
        billLoop:
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");
            // A bill whose lock failed gets only this message; none of its other checks run.
            if (failedLatKeys.contains(claimno)) {
                String msg = String.format(ResManager.loadKDString("认领通知单“%1$s”获取锁失败，请稍后再试。",
                        "ClaimBillAuditValidator_1",
                        "fi-cas-opplugin", new Object[]{}),
                        claimno);
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }

            // 结算中心校验 start
            DynamicObject recpaytype = claimData.getDynamicObject("recpaytype");
            DynamicObject org = claimData.getDynamicObject("org");
            if (!EmptyUtil.isEmpty(recpaytype)) {
                String bizType = recpaytype.getString("biztype");
                // The settlement-center checks apply only when the header receiving type's biztype
                // equals the SETTLCENTER_COLLECT value; every other type skips straight to the
                // type checks.
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
                    // 结算中心 收款校验主体为金融机构
                    if (isSettleCenterMap.containsKey(org.getLong("id"))) {
                        if (!isSettleCenterMap.get(org.getLong("id"))) {
                            String msg = ResManager.loadKDString("资金组织金融机构类别不符合结算中心要求，无法选择结算中心收款。", "ClaimBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    } else {
                        // An org qualifies when bd_finorginfo has at least one row for it whose
                        // finorgtype.type is "1"; only the existence of a row matters, and the
                        // DataSet is closed on both paths.
                        QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                        QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
                        DataSet ds = QueryServiceHelper.queryDataSet("queryFinOrg", "bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)}, "");
                        if (!ds.hasNext()) {
                            isSettleCenterMap.put(org.getLong("id"), Boolean.FALSE);
                            ds.close();
                            String msg = ResManager.loadKDString("资金组织金融机构类别不符合结算中心要求，无法选择结算中心收款。", "ClaimBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        } else {
                            isSettleCenterMap.put(org.getLong("id"), Boolean.TRUE);
                            ds.close();
                        }
                    }

                    // Once the org qualifies, a settlement-center receipt also needs an inner
                    // account; an empty one rejects the bill.
                    DynamicObject innerAccount = claimData.getDynamicObject("inneraccount");
                    if (EmptyUtil.isEmpty(innerAccount)) {
                        String msg = ResManager.loadKDString("结算中心收款，付款人类型为公司时，必须填写内部账户信息中的账号。", "RecBillInnerAccountValidator_0", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                        continue;
                    }
                }
            }
            // 结算中心校验 end

            String claimtype = claimData.getString("claimtype");
            String businessType = claimData.getString("businesstype");
            // A bill counts as a payment claim when businesstype matches either the enum name or
            // the enum value of PAY; anything else, including null, takes the receipt branch.
            Boolean isPay = Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType);
            if (isPay) { // 付款认领 逻辑校验
                boolean multiPaymentType = claimData.getBoolean("multipaymenttype");
                DynamicObjectCollection payEntries = claimData.getDynamicObjectCollection("payentity");
                // Counts distinct non-null payment type ids across the entries. For example,
                // entries typed A, A and empty give 1, and entries typed A and B give 2. With no
                // typed entries the count is 0, which passes both mode checks below.
                long disTypeNum = payEntries.stream().filter(o -> o.getDynamicObject("e_paymenttype") != null).map(o -> o.getDynamicObject("e_paymenttype").getLong("id")).distinct().count();
                // The multi-type flag must agree with the entries: it is rejected when on with
                // exactly one type, and when off with more than one.
                if (multiPaymentType && disTypeNum == 1) {
                    String msg = ResManager.loadKDString("分录中只有一种付款类型，请关闭多付款类型。", "ClaimBillSubmitValidator_17", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }

                if (!multiPaymentType && disTypeNum > 1) {
                    String msg = ResManager.loadKDString("分录中有多种付款类型，请开启多付款类型。", "ClaimBillSubmitValidator_18", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }

                DynamicObject payType = claimData.getDynamicObject("paytype");
                Set<DynamicObject> ePaymentTypes = payEntries.stream().filter(o -> o.getDynamicObject("e_paymenttype") != null).map(o -> o.getDynamicObject("e_paymenttype")).collect(Collectors.toSet());
                // A header type whose biztype is "110" is accepted only with several entry types,
                // and a header type with any other biztype only with at most one entry type; an
                // empty header type skips these checks.
                if (EmptyUtil.isNoEmpty(payType) && "110".equals(payType.getString("biztype")) && disTypeNum == 1) {
                    String msg = ResManager.loadKDString("分录只有一种付款类型，但认领信息中单头付款类型的业务类型为综合付款，请检查。", "ClaimBillSubmitValidator_19", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                } else if (EmptyUtil.isNoEmpty(payType) && !"110".equals(payType.getString("biztype")) && disTypeNum > 1) {
                    String msg = ResManager.loadKDString("分录中存在多种付款类型，但认领信息中单头付款类型的业务类型不为综合付款，请检查。", "ClaimBillSubmitValidator_20", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                } else if ((!multiPaymentType || disTypeNum == 1) && EmptyUtil.isNoEmpty(payType)) {
                    // This branch is reached only when every typed entry shares one id, because
                    // the multi-type case with several types was already rejected above. Comparing
                    // the first element of the set against the header type is therefore enough.
                    Iterator<DynamicObject> iterator = ePaymentTypes.iterator();
                    if (iterator.hasNext()) {
                        DynamicObject ePaymentType = iterator.next();
                        if (EmptyUtil.isNoEmpty(ePaymentType) && ePaymentType.getLong("id") != payType.getLong("id")) {
                            String msg = ResManager.loadKDString("分录中只有一种付款类型或非多付款类型时，分录的付款类型需与认领信息中单头付款类型一致，请检查。", "ClaimBillSubmitValidator_21", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    }
                }

                // 增加校验，分录中的付款类型不能是综合付款
                for (DynamicObject entry : payEntries) {
                    // Entry-level "110" types are reported once per offending entry, and the bill
                    // is not skipped, so the amount checks below still run.
                    DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                    if (ePaymentType != null) {
                        if ("110".equals(ePaymentType.getString("biztype"))) {
                            String msg = ResManager.loadKDString("明细行的付款类型不能是综合付款，请检查并修改。", "ClaimBillSubmitValidator_22", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }

                }
            } else {
                boolean multiReceivingType = claimData.getBoolean("multireceivingtype");
                DynamicObjectCollection recEntries = claimData.getDynamicObjectCollection("entryentity");
                // 校验多收款类型逻辑
                long disTypeNum = recEntries.stream().filter(o -> o.getDynamicObject("e_receivingtype") != null).map(o -> o.getDynamicObject("e_receivingtype").getLong("id")).distinct().count();
                // Same multi-type rule as the payment branch, applied to e_receivingtype on the
                // receipt entries.
                if (multiReceivingType && disTypeNum == 1) {
                    String msg = ResManager.loadKDString("分录中只有一种收款类型，请关闭多收款类型。", "ClaimBillSubmitValidator_14", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }

                if (!multiReceivingType && disTypeNum > 1) {
                    String msg = ResManager.loadKDString("分录中有多种收款类型，请开启多收款类型。", "ClaimBillSubmitValidator_15", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                }

                // 校验分录与单头收款类型
                DynamicObject recPayType = claimData.getDynamicObject("recpaytype");
                // Mirrors the payment-side header/entry rules: biztype "110" on the header
                // requires several entry types, and any other biztype allows at most one.
                Set<DynamicObject> eReceivingTypes = recEntries.stream().filter(o -> o.getDynamicObject("e_receivingtype") != null).map(o -> o.getDynamicObject("e_receivingtype")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(recPayType) && "110".equals(recPayType.getString("biztype")) && disTypeNum == 1) {
                    String msg = ResManager.loadKDString("分录只有一种收款类型，但认领信息中单头收款类型的业务类型为综合收款，请检查。", "ClaimBillSubmitValidator_23", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                } else if (EmptyUtil.isNoEmpty(recPayType) && !"110".equals(recPayType.getString("biztype")) && disTypeNum > 1) {
                    String msg = ResManager.loadKDString("分录中存在多种收款类型，但认领信息中单头收款类型的业务类型不为综合收款，请检查。", "ClaimBillSubmitValidator_24", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    continue;
                } else if ((!multiReceivingType || disTypeNum == 1) && EmptyUtil.isNoEmpty(recPayType)) {
                    // 收款类型必须保持一样
                    Iterator<DynamicObject> iterator = eReceivingTypes.iterator();
                    // As on the payment side, every typed entry shares one id here, so checking
                    // the first element settles it.
                    if (iterator.hasNext()) {
                        DynamicObject eReceivingType = iterator.next();
                        if (EmptyUtil.isNoEmpty(eReceivingType) && eReceivingType.getLong("id") != recPayType.getLong("id")) {
                            String msg = ResManager.loadKDString("分录中只有一种收款类型或非多收款类型时，分录的收款类型需与认领信息中单头收款类型一致，请检查。", "ClaimBillSubmitValidator_25", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    }
                }

                // 增加校验，分录中的收款类型不能是综合收款
                int row = 0;
                // An entry whose type has biztype "110" is reported and then skipped with
                // continue, so it is not counted in row and gets no core-bill check.
                for (DynamicObject entry : recEntries) {
                    DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                    if (eReceivingType != null) {
                        if ("110".equals(eReceivingType.getString("biztype"))) {
                            String msg = ResManager.loadKDString("明细行的收款类型不能是综合收款，请检查并修改。", "ClaimBillSubmitValidator_26", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                            continue;
                        }
                    }
                    // row counts only entries that passed the "110" check. For example, with a
                    // "110" entry first and a bad second entry, the message names row 1.
                    row++;
                    // A core bill type without a core bill id is an error; an entry with no core
                    // bill type needs no id.
                    if (StringUtils.isNotBlank(entry.getString("e_corebilltype")) && StringUtils.isBlank(entry.getString("e_corebillid"))) {
                        addMessage(data, ResManager.loadKDString("收款认领明细第%s行核心单据ID不能为空，请检查并修改。", "ClaimBillSubmitValidator_27", "fi-cas-opplugin", String.valueOf(row)), ErrorLevel.Error);
                    }
                }
                // May be null when the notice was cancelled; that case is reported only after
                // these checks, at the containsKey test further down.
                DynamicObject claimCenterBill = billNo_claimCenterBill.get(claimno);
                // The write-off consistency rule applies only to center bills that the helper
                // treats as write-off bills. Ordinary claims pass the claim number so the helper
                // can compare against that claim, while other claim types compare only the set of
                // entry core bill types, which may contain null.
                if (ClaimWriteOffHelper.isWriteOffClaimCenterBill(claimCenterBill)) {
                    // 校验核心单据类型的“业务单据核销”配置是否一致
                    Set<String> coreBillTypes = recEntries.stream().map(t -> t.getString("e_corebilltype")).collect(Collectors.toSet());
                    int writeOffDiff;
                    if (ClaimTypeEnum.CLAIM.getValue().equals(claimtype)) {
                        writeOffDiff = ClaimWriteOffHelper.getClaimWriteOffDiff(coreBillTypes, claimno);
                    } else {
                        writeOffDiff = ClaimWriteOffHelper.getClaimCenterWriteOffDiff(coreBillTypes);
                    }
                    // The helpers signal a mismatch in the core bill types' write-off setting by
                    // returning 0, and that case is rejected.
                    if (writeOffDiff == 0) {
                        addMessage(data, ResManager.loadKDString("该认领核心单据类型，在“关联核心单据类型配置”中的“业务单据核销”字段需一致。", "ClaimBillSaveValidator_16", "fi-cas-opplugin", new Object[]{}), ErrorLevel.Error);
                    }
                }
            }

            // A claim number with no center bill loaded is treated as a cancelled notice, and the
            // bill skips all amount checks.
            if (!billNo_claimCenterBill.containsKey(claimno)) {
                String msg = ResManager.loadKDString("认领单已取消通知。您已取消认领。", "ClaimBillSaveValidator_0", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }
            // orgParams.get(...).get("cs120") is cast straight to boolean, so the org must be
            // present in orgParams with that key set, or the unboxing fails.
            Long orgId = org.getLong("id");
            //判断系统参数是否允许超额认领
            boolean isExcess = (boolean) orgParams.get(String.valueOf(orgId)).get("cs120");

            // Guaranteed non-null here because of the containsKey check above.
            DynamicObject clainmCenterBill = billNo_claimCenterBill.get(claimno);
            BigDecimal payAmount = claimData.getBigDecimal("payamount");
            if (isPay) {
                //单据认领金额
                BigDecimal sumpay = BigDecimal.ZERO;
                //实付金额
                BigDecimal sumact = BigDecimal.ZERO;

                // payentity is the same collection read earlier as payEntries; it is iterated
                // again to total the payable and actual amounts.
                DynamicObjectCollection payentityCol = claimData.getDynamicObjectCollection("payentity");
                for (DynamicObject payentity : payentityCol) {

                    // Each entry's payable amount goes into sumpay and its actual paid amount into
                    // sumact; both feed the claimable-amount formula below.
                    sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));
                    //实付金额应该大于零
                    if ("pay".equals(claimData.getString("businesstype"))) {
                        // The zero check runs only when businesstype is the literal "pay"; a bill
                        // recognised as a payment by the enum name alone skips it but is still
                        // summed.
                        if (BigDecimal.ZERO.compareTo(payentity.getBigDecimal("e_payactamt")) == 0) {
                            this.addMessage(data, ResManager.loadKDString("实付金额应该大于零。", "ClaimBillSaveValidator_9", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                        }
                    }

                    sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));
                }
                //本次认领金额
                BigDecimal claimAmount = claimData.getBigDecimal("claimamount");

                //可认领金额
                BigDecimal claimNotAmount = payAmount.subtract(clainmCenterBill.getBigDecimal("fee")).add(sumpay).subtract(sumact);
                // Claimable amount is payAmount - fee + sumpay - sumact, with the fee added back
                // for single-stream center bills. For example, payAmount 1000, fee 10, sumpay 300
                // and sumact 280 give 1010, or 1020 for a single stream; a claimamount above that
                // is rejected.
                if (clainmCenterBill.getBoolean("singlestream")) {
                    claimNotAmount = claimNotAmount.add(clainmCenterBill.getBigDecimal("fee"));
                }
                // Payment direction and claim direction must agree in sign; a zero on either side
                // passes both checks.
                if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0) {
                    String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                // The negative-payment case of the same sign rule, using the same message key.
                if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0) {
                    String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                //2.2 本次认领金额需小于等于可认领金额
                if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
                    // The message formats the computed claimable amount unrounded.
                    String msg = String.format(ResManager.loadKDString("认领金额不等于0，且必须小于等于可认领金额%s", "ClaimBillSaveValidator_1", "fi-cas-opplugin", new Object[0]), claimNotAmount);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                // 2.3 超额认领
                if (!isExcess) {
                    // 认领单明细的“实付金额”合计需小于等于未认领金额。
                    // 认领单明细的“实付金额”之和 >= 未认领金额
                    if (payAmount.compareTo(BigDecimal.ZERO) > 0 &&
                            sumact.compareTo(clainmCenterBill.getBigDecimal("unclaimamount")) > 0) {
                        // Without excess claiming on a positive payment, the entries' actual total
                        // may not exceed the center bill's unclaimamount. For example, unclaimed
                        // 500 and sumact 600 is rejected.
                        String msg = ResManager.loadKDString("不允许超额认领，即认领单明细的“实付金额”合计需小于等于未认领金额。", "ClaimBillSaveValidator_1_1", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    } else if (payAmount.compareTo(BigDecimal.ZERO) < 0 &&
                            sumact.compareTo(clainmCenterBill.getBigDecimal("unclaimamount")) < 0) {
                        // On a negative payment the comparison flips. For example, unclaimed -500
                        // and sumact -600 is rejected, and sumact -400 passes. A zero payAmount
                        // triggers neither check.
                        String msg = ResManager.loadKDString("付款金额为负数，不允许超额认领，即需要满足条件：认领单明细的实付金额之和≥未认领金额。", "ClaimBillSaveValidator_1_4", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }

                // 校验认领单必填字段
                this.checkFields(data, claimData);
                // Runs the notice-level check against the remaining unclaimed amounts worked out
                // from the other submitted or audited claims.
                this.checkOverAmount(isExcess, data, claimData, unClaimAmountMap, claimno, claimtype, clainmCenterBill);
            } else {
                //本次收款金额
                BigDecimal reamount = claimData.getBigDecimal("reamount");
                // Totals are built per entry in the loop below; i is the 1-based row used in
                // per-row messages.
                DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                // 明细行收款金额总计
                BigDecimal sumrec = BigDecimal.ZERO;
                // 明细行手续费金额总计
                BigDecimal sumfee = BigDecimal.ZERO;
                // 明细行折扣金额总计
                BigDecimal sumdis = BigDecimal.ZERO;
                //实收金额
                BigDecimal sumact = BigDecimal.ZERO;
                int i = 1;
                // i advances only after an entry passes the fee check. A failing entry leaves the
                // bill through continue billLoop, so i always matches the current row.
                for (DynamicObject dynamicObject : entryentity) {
                    DynamicObject eReceivingType = dynamicObject.getDynamicObject("e_receivingtype");
                    // An entry without a receiving type is never treated as partly receivable, so
                    // the refund check below is skipped for it.
                    boolean isPartReceivable = eReceivingType != null && eReceivingType.getBoolean("ispartreceivable");
                    String coreBillType = dynamicObject.getString("e_corebilltype");

                    // Refund case: a rec or recticket claim whose entry type is partly receivable
                    // and whose core bill is a payment bill. The claimed actual amount is then
                    // capped by that payment bill's actual amount.
                    if (Arrays.asList(new String[]{"recticket", "rec"}).contains(businessType) && isPartReceivable &&
                            StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                        String payBillNo = dynamicObject.getString("e_corebillno");
                        // Loads the payment bill by core bill number for each qualifying entry; if
                        // no bill has that number, the cap is not checked.
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle("cas_paybill",
                                "id,billno,entry,entry.settleorg,entry.e_localamt,entry.e_actamt,currency",
                                new QFilter[]{new QFilter("billno", "=", payBillNo)});
                        BigDecimal actAmt = dynamicObject.getBigDecimal("e_actamt");
                        DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                        long coreBillEntryId = dynamicObject.getLong("e_corebillentryid");
                        if (payBill != null) {
                            DynamicObjectCollection entryCol = payBill.getDynamicObjectCollection("entry");
                            BigDecimal payActAmount;
                            // A non-zero core entry id selects that single payment entry's actual
                            // amount, or zero if it is absent. Otherwise the actual amounts of all
                            // payment entries with the same settlement org as the claim entry are
                            // summed.
                            if (coreBillEntryId != 0) {
                                payActAmount = entryCol.stream().filter(o -> coreBillEntryId == o.getLong("id")).map(o -> o.getBigDecimal("e_actamt")).findFirst().orElse(BigDecimal.ZERO);
                            } else {
                                payActAmount = entryCol.stream().filter(o -> {
                                    if (o.getDynamicObject("settleorg") != null) {
                                        return o.getDynamicObject("settleorg").getPkValue().equals(settleOrg.getPkValue());
                                    }
                                    return false;
                                }).map(o -> o.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            }

                            DynamicObject payBillCurrency = payBill.getDynamicObject("currency");
                            DynamicObject claimBillCurrency = claimData.getDynamicObject("currency");
                            // The cap applies only when both bills have a currency and they are
                            // the same; with different or missing currencies the amounts are not
                            // compared.
                            if (payBillCurrency != null && claimBillCurrency != null
                                    && payBillCurrency.getPkValue().equals(claimBillCurrency.getPkValue())) {
                                // For example, a claim entry of 300 against a payment actual
                                // amount of 250 is rejected, citing row i.
                                if (actAmt.compareTo(payActAmount) > 0) {
                                    String msg = String.format(ResManager.loadKDString("第%s行：退款的场景，实收金额需小于等于付款单的“实付金额”，请检查是否选错付款单。",
                                            "ClaimBillSaveValidator_14", "fi-cas-opplugin", new Object[0]), i);
                                    this.addMessage(data, msg, ErrorLevel.Error);
                                }
                            }

                        }
                    }
                    //收款转手续费后，认领单不能补充手续费
                    if (!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype")) &&
                            !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(), claimData.getString("claimtype"))) {
                        // Change and appeal claims are exempt. For other claims, once the center
                        // bill has had its fee added, any non-zero entry fee rejects the whole
                        // bill.
                        if (clainmCenterBill.getBoolean("isaddfee") && dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
                            String msg = String.format(ResManager.loadKDString("通知单已补充手续费。第%s行手续费金额必须为0，请删除此认领单并重新认领。",
                                    "ClaimBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), i);
                            this.addMessage(data, msg, ErrorLevel.Error);
                            // The remaining checks of this bill are skipped; later bills in
                            // dataEntities are still checked.
                            continue billLoop;
                        }
                    }
                    // The sums include only entries that passed the fee check, but any failing
                    // entry ends the bill, so every sum used below covers all entries.
                    i++;
                    sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));
                    sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));
                    sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));
                    sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));
                }

                //required: 0<= claimtAmount <= 可认领金额（收款金额+补充手续费+现金折扣合计，因此要算上之前计算的合计）
                reamount = reamount.add(sumdis);   //收款金额总计+手续费总计+现金折扣总计
                // Claimable amount = reamount + discount total + either the center bill fee (when
                // a fee was added) or the entries' fee total. For example, 1000 + 20 + 5 = 1025,
                // so an entry receivable total of 1030 is rejected.
                if (clainmCenterBill.getBoolean("isaddfee")) {
                    reamount = reamount.add(clainmCenterBill.getBigDecimal("fee"));
                } else {
                    reamount = reamount.add(sumfee);
                }
                // With a positive claimable amount, the receivable total must be above 0 and no
                // more than it. The displayed amount is rounded half-up to the currency's
                // amtprecision.
                if (reamount.compareTo(BigDecimal.ZERO) > 0 &&
                        (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0)) {
                    String msg = String.format(ResManager.loadKDString("请检查认领金额是否符合要求，即0≤认领金额≤可认领金额%s（收款金额+补充手续费金额+现金折扣合计）。", "ClaimBillSaveValidator_1_2", "fi-cas-opplugin", new Object[0]), reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                    this.addMessage(data, msg, ErrorLevel.Error);
                } else if (reamount.compareTo(BigDecimal.ZERO) < 0 &&
                        (sumrec.compareTo(BigDecimal.ZERO) >= 0 || sumrec.compareTo(reamount) < 0)) {
                    // With a negative claimable amount, the receivable total must be below 0 and
                    // no less than it, for example -1025 ≤ sumrec < 0. A claimable amount of
                    // exactly zero skips both checks.
                    String msg = String.format(ResManager.loadKDString("收款金额为负数，认领金额必须小于0，且必须大于等于可认领金额%1$s（收款金额+补充手续费+现金折扣合计）。", "ClaimBillSaveValidator_1_3", "fi-cas-opplugin", new Object[0]), reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                //变更的：（找出源单实收金额）：实收总金额不能被更改
                if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))) {
                    // A change claim must keep the source claim's actual total. The source is
                    // loaded by sourceclaimid, and if it cannot be found the check is skipped.
                    Long sourceclaimid = claimData.getLong("sourceclaimid");
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "entryentity.e_actamt",
                            new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        DynamicObject sourceclaim = sourceclaims[0];
                        DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                        // An empty source entry list totals zero.
                        BigDecimal oldsumact = entrys.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // compareTo ignores scale, so 100.0 and 100.00 count as equal; any numeric
                        // difference is rejected, with the old total shown at currency precision.
                        if (sumact.compareTo(oldsumact) != 0) {
                            String msg = String.format(ResManager.loadKDString("不能变更实收总金额，原实收总金额为“%s”。", "ClaimBillSaveValidator_4", "fi-cas-opplugin", new Object[0]),
                                    oldsumact.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
                //校验认领金额
                String valuedateInfo = RecClaimHelper.validateAmount(claimData);
                // The helper returns a message string, and any non-empty result is added as an
                // error.
                if (EmptyUtil.isNoEmpty(valuedateInfo)) {
                    this.addMessage(data, valuedateInfo, ErrorLevel.Error);
                }

                // Required fields are checked after the amount checks, so a bill can collect both
                // kinds of error in one pass.
                checkFields(data, claimData);
                // 判断应收单是否超额核销
                RecBillOverAmountHelper.getWriteBackVad(claimData, WriteBackOperateEnum.SUBMITVALIDATE, true);
                // Called after the helper call above; the notice-level excess check runs only for
                // ordinary claims when excess claiming is off.
                checkOverAmount(isExcess, data, claimData, unClaimAmountMap, claimno, claimtype, clainmCenterBill);
            }
        }

    }

    /**
     * Caps a claim's actual total against its notice's remaining unclaimed amount, worked out from
     * the other claims in getUnClaimAmtMap. It runs only when excess claiming is off, the map has
     * at least one entry and claimtype is CLAIM.
     */
    private void checkOverAmount(boolean isExcess, ExtendedDataEntity data, DynamicObject claimData,
                                 Map<String, BigDecimal> unClaimAmountMap, String claimno, String claimtype,
                                 DynamicObject clainmCenterBill) {
        if (!isExcess && !unClaimAmountMap.isEmpty() && StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
            String headBusinessType = claimData.getString("businesstype");
            BigDecimal sumActamt = BigDecimal.ZERO;
            // Payments match only the enum value here, not the name as in validate, and a business
            // type other than pay, rec or recticket leaves the total at zero.
            if (BusinessTypeEnum.PAY.getValue().equals(headBusinessType)) {
                DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("payentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                    sumActamt = sumActamt.add(e_payActAmt);
                }
            } else if (BusinessTypeEnum.REC.getValue().equals(headBusinessType) || BusinessTypeEnum.RECTICKET.getValue().equals(headBusinessType)) {
                DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                    sumActamt = sumActamt.add(e_actamt);
                }
            }
            // When the notice has no entry in the map, the bill's own total is used. The diff
            // below is then -|fee| and never positive, so no error is raised.
            BigDecimal unClaimAmount = sumActamt;
            if (unClaimAmountMap.get(claimno) != null) {
                unClaimAmount = unClaimAmountMap.get(claimno);
            }

            BigDecimal fee = BigDecimal.ZERO;
            // A null center bill fee counts as zero.
            if (EmptyUtil.isNoEmpty(clainmCenterBill.getBigDecimal("fee"))) {
                fee = clainmCenterBill.getBigDecimal("fee");
            }

            // |实付金额| - |手续费| 不能超过 |未认领金额|
            BigDecimal diff = sumActamt.abs().subtract(fee.abs()).subtract(unClaimAmount.abs());
            // Compares absolute values so the rule works for negative amounts too. For example,
            // actual 1000, fee 10 and unclaimed 950 give 40, which is rejected; with unclaimed 990
            // the diff is 0, which passes.
            if (diff.compareTo(BigDecimal.ZERO) > 0) {
                String msg = ResManager.loadKDString("本次认领金额大于可认领金额，请确认。", "CAS-E-151630", "fi-cas-opplugin", new Object[]{});
                this.addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }


    /**
     * Adds an error for each empty required field, chosen by business type: payment claims need a
     * payment type, a payee type and usually a payee, and receipt claims need a receiving type and
     * usually a payer.
     */
    private void checkFields(ExtendedDataEntity data, DynamicObject claimData) {
        String businessType = claimData.getString("businesstype");
        Map<String, String> variables = this.getOption().getVariables();
        // fromBatchClaim comes from the operation option variables and defaults to "false" when
        // absent.
        String fromBatchClaim = variables.getOrDefault("fromBatchClaim", "false");

        if (Arrays.asList(new String[]{BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType)) {
            DynamicObject payType = claimData.getDynamicObject("paytype");
            this.message(data, payType, ResManager.loadKDString("付款类型不能为空。", "ClaimBillSubmitValidator_10", "fi-cas-opplugin", new Object[0]));
            String receiveType = claimData.getString("payeetype");
            this.message(data, receiveType, ResManager.loadKDString("收款人类型不能为空。", "ClaimBillSubmitValidator_11", "fi-cas-opplugin", new Object[0]));
            // The payee is optional only when the payee type is "other" and the call is not a
            // batch claim; a batch claim always requires it.
            if (StringUtils.equals(fromBatchClaim, "true") || !"other".equals(receiveType)) {
                String recPayee = claimData.getString("recpayee");
                this.message(data, recPayee, ResManager.loadKDString("收款人不能为空。", "ClaimBillSubmitValidator_12", "fi-cas-opplugin", new Object[0]));
            }
        } else {
            DynamicObject receiveType = claimData.getDynamicObject("recpaytype");
            this.message(data, receiveType, ResManager.loadKDString("收款类型不能为空。", "ClaimBillSubmitValidator_13", "fi-cas-opplugin", new Object[0]));
            String paymentType = claimData.getString("paymenttype");
            // Same rule for receipts: the payer may be empty only for a non-batch claim whose
            // payment type is "other".
            if (StringUtils.equals(fromBatchClaim, "true") || !"other".equals(paymentType)) {
                String recPayee = claimData.getString("recpayer");
                this.message(data, recPayee, ResManager.loadKDString("付款人不能为空。", "ClaimBillSaveValidator_15", "fi-cas-opplugin", new Object[0]));
            }
        }
    }

    /*
     * 获取认领通知单未认领金额
     */
    private Map<String, BigDecimal> getUnClaimAmtMap(Set<String> claimNoSet) {
        // Queries claims in status B or C for the given notice numbers. The first row seen for a
        // notice seeds its map value with that row's header amount (payamount or reamount), and
        // each row's dotted entry amount is then subtracted.
        Map<String, BigDecimal> unClaimAmountMap = new HashMap<>(2);
        QFilter claimQFilter = new QFilter("claimno", "in", claimNoSet);
        String[] status = new String[]{"B", "C"};
        claimQFilter.and("billstatus", "in", status);
        DynamicObjectCollection claimBills = QueryServiceHelper.query("cas_claimbill", "billno,claimno,payamount,reamount,fee,businesstype,payentity,entryentity,payentity.e_payactamt,entryentity.e_actamt", claimQFilter.toArray());
        for (DynamicObject claimBill : claimBills) {
            String claimNo = claimBill.getString("claimno");
            String businessType = claimBill.getString("businesstype");
            // A business type other than pay, rec or recticket on a claim number's first row
            // leaves no seed. decimal below is then null and the row is skipped.
            if (unClaimAmountMap.get(claimNo) == null) {
                // Only the first row for a notice seeds the value, so later rows, even from other
                // claim bills on the same notice, only subtract. For example, a seed of 1000 with
                // rows of 300 and 200 ends at 500.
                if (BusinessTypeEnum.PAY.getValue().equals(businessType)) {
                    unClaimAmountMap.put(claimNo, claimBill.getBigDecimal("payamount"));
                } else if (BusinessTypeEnum.REC.getValue().equals(businessType) || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                    unClaimAmountMap.put(claimNo, claimBill.getBigDecimal("reamount"));
                }
            }

            // Rows for a notice that never got a seed are skipped and leave no map entry.
            BigDecimal decimal = unClaimAmountMap.get(claimNo);
            if (decimal == null) {
                continue;
            }
            // Picks the dotted entry field that matches the row's business type; the other entry's
            // field is ignored.
            BigDecimal sumActamt = BigDecimal.ZERO;
            if (BusinessTypeEnum.PAY.getValue().equals(businessType)) {
                BigDecimal e_payActAmt = claimBill.getBigDecimal("payentity.e_payactamt");
                sumActamt = sumActamt.add(e_payActAmt);
            } else if (BusinessTypeEnum.REC.getValue().equals(businessType) || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                BigDecimal e_actamt = claimBill.getBigDecimal("entryentity.e_actamt");
                sumActamt = sumActamt.add(e_actamt);
            }

            // The subtraction is written back each time, so the map holds the running remainder
            // after every row.
            BigDecimal unClaimAmt = decimal.subtract(sumActamt);
            unClaimAmountMap.put(claimNo, unClaimAmt);
        }

        return unClaimAmountMap;
    }

    /**
     * Used for both DynamicObject and String values, and adds the error only when EmptyUtil judges
     * the value empty.
     */
    private void message(ExtendedDataEntity data, Object value, String message) {
        if (EmptyUtil.isEmpty(value)) {
            this.addMessage(data, message, ErrorLevel.Error);
        }

    }
}
