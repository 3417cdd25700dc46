/*
 * Validates claim bills being audited against the claim notice bill whose billno equals each
 * bill's claimno. It first batch-locks every distinct claim number through DataLocker and keeps
 * the keys that were locked in successLatKeys, which getSuccessLatKeys exposes after validation.
 * Three batch reads follow: unclaimed amounts from cas_claimannounce, org parameters, and the
 * notice bills. It also groups the batch by claimno. Each bill is then checked in turn: lock
 * failure, empty detail, missing notice bill, allowed notice status for its claim type, write-off
 * cancel verification, payer consistency, and an over-claim check. That last check adds up all
 * bills in the batch that share a claim number.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

/**
 * 认领单审核校验
 *
 */
public class ClaimBillAuditValidator extends AbstractValidator {

    /**
     * Claim numbers that batchLock managed to lock during validate. The set is filled in place by
     * DataLocker, not by this class.
     */
    private Set<String> successLatKeys = new HashSet<>(2);

    public Set<String> getSuccessLatKeys() {
        return successLatKeys;
    }

    @Override
    public void validate() {
        DataLocker dataLocker = new DataLocker();

        //获取所有通知单号
        Set<String> claimNoSet = Arrays.stream(this.dataEntities).map(dataEntity-> {
            DynamicObject claimData = dataEntity.getDataEntity();
            return claimData.getString("claimno");
        }).collect(Collectors.toSet());

        //上锁
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        // batchLock splits claimNoSet into this.successLatKeys and failedLatKeys. Any bill whose
        // claimno ends up in failedLatKeys is rejected at the top of the loop.
        dataLocker.batchLock(claimNoSet, this.successLatKeys, failedLatKeys,
                "cas_claimannounce", "ClaimBillClaimAuditOp");

        // Unclaimed amount per announce billno. It is looked up by claimno in the over-claim
        // check, which falls back to zero when there is no entry.
        Map<String, BigDecimal> unClaimAmountMap = new HashMap<>(claimNoSet.size());
        QFilter qFilter = new QFilter("billno", "in", claimNoSet);
        DataSet ds = QueryServiceHelper.queryDataSet("queryClaimAnnounce", "cas_claimannounce", "billno,unclaimamount", qFilter.toArray(), "");
        while (ds.hasNext()) {
            Row row = ds.next();
            unClaimAmountMap.put(row.getString("billno"), row.getBigDecimal("unclaimamount"));
        }
        // Closes the DataSet once all rows have been copied into the map, releasing the query
        // result.
        ds.close();

        //获取当前操作单据涉及的所有组织
        List<Long> orgIds =Arrays.stream(dataEntities).map(s -> s.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        //获取组织参数
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);

        QFilter billnoQf = new QFilter("billno", "in", claimNoSet);
        String selectProp = "id,billno,claimstatus,recpaytype,paymenttype,recpayer,sourceid,currency,sourcetype,businesstype,partconfirmflag,entryentity.e_corebilltype,entryentity.e_corebillid,entryentity.e_corebillno,entryentity.e_receivableamt,entryentity.e_billstatus";
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", selectProp, new QFilter[]{billnoQf});

        // 通知单的Map<通知单号，通知单>
        Map<String, DynamicObject> billNo_claimCenterBill = Arrays.stream(bills).collect(Collectors.toMap(o1 -> o1.getString("billno"), Function.identity()));

        //先把所有待审核数据按通知单号分好组，然后循环数据时只需从分好组的数据中根据通知单号获取所有关联单据
        Map<String, List<ExtendedDataEntity>> claimDataMap = Arrays.stream(this.dataEntities).filter(Objects::nonNull).collect(Collectors.groupingBy(o1-> o1.getDataEntity().getString("claimno")));

        for (ExtendedDataEntity data : this.dataEntities){

            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");

            // A bill whose claim number could not be locked gets only this message and skips every
            // other check.
            if (failedLatKeys.contains(claimno)) {
                //认领通知单%1$s获取锁失败，请稍后再试
                String msg = String.format(ResManager.loadKDString("认领通知单“%1$s”获取锁失败，请稍后再试。", "ClaimBillAuditValidator_1","fi-cas-opplugin"), claimno);
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }

            DynamicObjectCollection currencyNewCol = claimData.getDynamicObjectCollection("entryentity");
            // An empty detail adds an error but does not skip the rest, so the later checks still
            // run on this bill.
            if(currencyNewCol == null || currencyNewCol.size()<1){
                //请填写认领单，收款认领明细数据。
                String msg = ResManager.loadKDString("请填写认领单，收款认领明细数据。", "ClaimBillSubmitValidator_1","fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            DynamicObject cas_claimnoticebill = billNo_claimCenterBill.get(claimno);
            if (EmptyUtil.isEmpty(cas_claimnoticebill)) { //通知单不存在
                //认领单已取消通知认领。
                String msg = ResManager.loadKDString("认领单已取消通知认领。", "ClaimBillSubmitValidator_5","fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
                // The later checks all read fields from the notice bill, so a bill without one
                // stops here.
                continue;
            }

            //校验1:如果是认领单，认领通知单状态必须是待认领、部分认领或已认领
            //校验2:如果是变更单，通知单为部分认领时状态必须是已确认、变更中、部分认领或已认领，否则必须是已确认或变更中
            //校验3：如果是申诉单或调账单，通知单为部分认领时状态必须是已确认、申诉中、部分认领或已认领，否则必须是已确认或申诉中
            String claimtype = claimData.getString("claimtype");
            String claimstatus =cas_claimnoticebill.getString("claimstatus");
            // For a plain claim, the notice must be waiting, partly claimed or claimed. For
            // example, a notice in SURE status makes a CLAIM-type bill fail.
            if (StringUtils.equals(claimtype,ClaimTypeEnum.CLAIM.getValue())
                    &&!ClaimStatusEnum.WAIT.getValue().equals(claimstatus)
                    &&!ClaimStatusEnum.PART.getValue().equals(claimstatus)
                    &&!ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) {
                //请注意，通知单只能为待认领、部分认领或已认领状态，否则无法审核认领单。如遇此情况，请进行申诉处理。
                String msg = ResManager.loadKDString("请注意，通知单只能为待认领、部分认领或已认领状态，否则无法审核认领单。如遇此情况，请进行申诉处理。","ClaimBillSubmitValidator_7","fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            if (StringUtils.equals(claimtype,ClaimTypeEnum.CHANGE.getValue())) {
                // With partconfirmflag set, a change bill also accepts PART and CLAIMED notices on
                // top of SURE and CHANGE.
                if(cas_claimnoticebill.getBoolean("partconfirmflag")) {
                    if (!ClaimStatusEnum.SURE.getValue().equals(claimstatus)
                            && !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)
                            && !ClaimStatusEnum.PART.getValue().equals(claimstatus)
                            && !ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) {
                        //认领通知单不为部分认领、已确认、变更中的状态，无法审核变更单。
                        String msg = ResManager.loadKDString("认领通知单不为部分认领、已确认、变更中的状态，无法审核变更单。", "ClaimBillSubmitValidator_28", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }else{
                    if (!ClaimStatusEnum.SURE.getValue().equals(claimstatus)
                            && !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
                        //认领通知单不为已确认、变更中的状态，无法审核变更单。
                        String msg = ResManager.loadKDString("认领通知单不为已确认、变更中的状态，无法审核变更单。", "ClaimBillSubmitValidator_8","fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }
            // Appeal and adjust bills share one rule: SURE or APPEAL, plus PART and CLAIMED when
            // the notice has partconfirmflag set.
            if (StringUtils.equals(claimtype,ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(claimtype,ClaimTypeEnum.ADJUST.getValue())) {
                if(cas_claimnoticebill.getBoolean("partconfirmflag")){
                    if(!ClaimStatusEnum.SURE.getValue().equals(claimstatus)
                            &&!ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)
                            &&!ClaimStatusEnum.PART.getValue().equals(claimstatus)
                            &&!ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)
                    ) {
                        //通知单不为部分认领、已确认、申诉中，无法审核申诉单。
                        String msg = ResManager.loadKDString("通知单不为部分认领、已确认、申诉中，无法审核申诉单。", "ClaimBillSubmitValidator_29","fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }else{
                    if (!ClaimStatusEnum.SURE.getValue().equals(claimstatus)
                            && !ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)) {
                        //通知单不为已确认、申诉中，无法审核申诉单。
                        String msg = ResManager.loadKDString("通知单不为已确认、申诉中，无法审核申诉单。", "ClaimBillSubmitValidator_9","fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }

            }
            // 撤销校验
            boolean isCheckWriteOff = StringUtils.equals(claimtype,ClaimTypeEnum.CHANGE.getValue()) || StringUtils.equals(claimtype,ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(claimtype,ClaimTypeEnum.ADJUST.getValue());
            // Change, appeal and adjust bills must pass
            // ClaimWriteOffHelper.claimCenterCancelVerify on the notice bill. A false result adds
            // an error.
            if (isCheckWriteOff){
                boolean result = ClaimWriteOffHelper.claimCenterCancelVerify(cas_claimnoticebill);
                if (!result){
                    //收款认领取消核销校验失败
                    this.addMessage(data, ResManager.loadKDString("收款认领取消核销校验失败。", "RecClaimCancelAccountValidator_4", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
            //实付金额为0时：校验付款类型、付款人是否与通知单一致。
            BigDecimal payAmount = claimData.getBigDecimal("payamount");
            boolean isAppealOrChange = StringUtils.equals(claimtype , ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue());
            // ADJUST bills are not excluded here, only APPEAL and CHANGE. compareTo is used so
            // that a zero with any scale, such as 0.00, counts as zero.
            if (!isAppealOrChange && (ClaimStatusEnum.PART.getValue().equals(claimstatus) || ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) && payAmount.compareTo(BigDecimal.ZERO) == 0){
                String paymenttype = cas_claimnoticebill.getString("paymenttype");
                String recpayer = cas_claimnoticebill.getString("recpayer");
                String paymenttypeStr = claimData.getString("paymenttype");
                String recpayerDy = claimData.getString("recpayer");
                // If ExtendConfigHelper.claimConfirmConsistent() returns true, the payment type
                // and payer comparison is skipped entirely.
                if(!ExtendConfigHelper.claimConfirmConsistent() && (!StringUtils.equals(paymenttypeStr,paymenttype) || !StringUtils.equals(recpayerDy,recpayer)) ){
                    //认领通知单与认领单 收款类型，付款类型，付款人，数据存在不一致
                    String  msg = ResManager.loadKDString("认领通知单与认领单 收款类型，付款类型，付款人，数据存在不一致","ClaimBillSubmitValidator_3","fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }

            // 校验组织参数是否允许 超额关联下推[cs120]
            // 合计 本单明细 + 其它认领单明细 是否大于 未认领金额
            // 先对金额进行判断 ，若允许超额关联 无需校验
            Long orgId = claimData.getDynamicObject("org").getLong("id");
            // cs120 is the org's allow-excess flag. When it is true, the over-claim check below
            // does not run.
            Boolean isExcess = (Boolean) orgParams.get(String.valueOf(orgId)).get("cs120");
            // 只针对普通认领进行校验
            if (!isExcess &&  StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                //合计本单明细 的金额总和
                String businessType =claimData.getString("businesstype");
                BigDecimal sumActamt = BigDecimal.ZERO;
                // PAY bills add up e_payactamt from payentity, while REC and RECTICKET bills add
                // up e_actamt from entryentity. Any other business type adds nothing, leaving the
                // sum at zero.
                if(BusinessTypeEnum.PAY.getValue().equals(businessType)){
                    // 付款 认领退回 实付金额
                    DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("payentity");
                    for (DynamicObject dynamicObject : entryEntity) {
                        BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                        sumActamt = sumActamt.add(e_payActAmt);
                    }
                } else if(BusinessTypeEnum.REC.getValue().equals(businessType) || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                    // 收款 & 收款退票 实收金额
                    DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : entryentity) {
                        BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                        sumActamt = sumActamt.add(e_actamt);
                    }
                }
                // 合计其它认领单明细
                List<ExtendedDataEntity> claimDataList = claimDataMap.get(claimData.getString("claimno"));
                if (null != claimDataList && claimDataList.size() > 0){
                    for (ExtendedDataEntity extendedDataEntity : claimDataList) {
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        if (claimData.getString("billno").equals(dataEntity.getString("billno"))){
                            continue;
                        }
                        String busType = dataEntity.getString("businesstype");
                        if(BusinessTypeEnum.PAY.getValue().equals(busType)){
                            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("payentity");
                            for (DynamicObject dynamicObject : entryEntity) {
                                BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                                sumActamt = sumActamt.add(e_payActAmt);
                            }
                            // 付款
                        } else if(BusinessTypeEnum.REC.getValue().equals(busType) || BusinessTypeEnum.RECTICKET.getValue().equals(busType)) {
                            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                            for (DynamicObject dynamicObject : entryentity) {
                                BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                                sumActamt = sumActamt.add(e_actamt);
                            }
                            // 收款
                        }
                    }
                }
                // If the announce row is missing or its amount is null, the unclaimed amount is
                // zero, so any positive claimed sum will exceed it.
                BigDecimal unClaimAmount = BigDecimal.ZERO;
                if (unClaimAmountMap.get(claimno) != null){
                    unClaimAmount = unClaimAmountMap.get(claimno);
                }
                // Absolute values are compared so that negative amounts are checked the same way.
                // Example: this bill claims 600 and another bill in the batch with the same
                // claimno claims 500, against an unclaimed amount of 1000. The sum is 1100 and
                // diff is 100, so the bill fails. With an unclaimed amount of 1100, diff is 0 and
                // it passes.
                BigDecimal diff = sumActamt.abs().subtract(unClaimAmount.abs());
                // Every bill in the group runs this same check, so when the combined total is too
                // large, each of those bills with the CLAIM type gets the message.
                if (diff.compareTo(BigDecimal.ZERO) > 0){
                    String msg = ResManager.loadKDString("该认领通知单存在其它的已审核认领处理单，本次认领金额大于实际的未认领金额，请确认。", "ClaimBillAuditValidator_0", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
        }
    }

}
