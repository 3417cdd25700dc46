/*
 * Reverses the claim-to-account step for receipt claim bills of type cas_claimcenterbill by
 * running other operations on the same bills inside this operation's transaction. Bills are split
 * into a "confirm" group and a "partConfirm" group, using their business type, claim status,
 * partconfirmflag and each org's claimpartconfirm system parameter. The "confirm" group goes
 * through unclaimpush. Bills in the "partConfirm" group with a positive confirm amount first run
 * claimaccount, and then every bill in that group that did not fail there runs partunclaimpush.
 * Failures from these operations do not throw; they are collected in errorInfoList and added to
 * this operation's result when it returns.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.RecUnClaimToAccountValidator;

/**
 * 收款认领 撤回认账
 */
public class UnClaimToAccountOp extends AbstractOperationServicePlugIn {

    /**
     * Filled by appendErrorInfo during beginOperationTransaction and copied into the outer result
     * by onReturnOperation, so both calls must run on the same plugin instance.
     */
    private List<OperateErrorInfo> errorInfoList = new ArrayList<OperateErrorInfo>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Loads every header and entry field of the claim bill, because grouping and the nested
        // operations read org, businesstype, claimstatus, partconfirmflag and confirmamount.
        List<String> list = args.getFieldKeys();
        list.addAll(EntityPropertyHelper.getPropertys("cas_claimcenterbill"));
        list.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill","entryentity"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RecUnClaimToAccountValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();

        // Distinct org ids, so the claimpartconfirm parameter is read once per org rather than
        // once per bill.
        List<Long> orgIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "claimpartconfirm");
        // 按认领类型、认领状态分组
        Map<String, List<DynamicObject>> partConfirmClaimGroupMap = Arrays.stream(e.getDataEntities()).collect(Collectors.groupingBy(data -> {
            // Only a REC bill in PART status can land in "partConfirm". For example, such a bill
            // with partconfirmflag false goes to "confirm" if its org parameter is false, and to
            // "partConfirm" if either value is true; every other bill goes to "confirm".
            if (StringUtils.equals(data.getString("businesstype"), BusinessTypeEnum.REC.getValue())
                    && StringUtils.equals(data.getString("claimstatus"), ClaimStatusEnum.PART.getValue())) {
                boolean partConfirmFlag = data.getBoolean("partconfirmflag");
                // The parameter map is looked up by the org id turned into a string.
                Object config = claimPartConfirmParamMap.get(data.getDynamicObject("org").getLong("id") + "");
                if (!partConfirmFlag && !SystemParameterHelper.getBoolean(config)) {
                    return "confirm";
                } else {
                    return "partConfirm";
                }
            } else {
                return "confirm";
            }
        }));

        // 1.收款金额等于已认领金额的，撤回认领应该核销对应的认款单。按这部分的认领单的认领明细推认款单
        List<DynamicObject> noticeList = partConfirmClaimGroupMap.getOrDefault("confirm",new ArrayList<>(0));
        // getOrDefault returns an empty list when no bill fell into the group, so the push is
        // skipped.
        if(EmptyUtil.isNoEmpty(noticeList)){
            Set<Object> noticeIdList = noticeList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // Every bill in the group is sent in one call with this operation's option.
            OperationResult result = OperateServiceHelper.executeOperate("unclaimpush", "cas_claimcenterbill", noticeIdList.toArray(), option);
            if(!result.isSuccess()){
                appendErrorInfo(result);
            }
        }
        List<DynamicObject> partConfirmNoticeList = partConfirmClaimGroupMap.getOrDefault("partConfirm",new ArrayList<>(0));
        if (EmptyUtil.isNoEmpty(partConfirmNoticeList)) {
            Set<Object> partConfirmPushSet = new HashSet<>(16);
            Set<Object> unClaimIdSet = new HashSet<>(16);
            for (DynamicObject info : partConfirmNoticeList) {
                // A bill with confirmamount 0 is only unclaimed; a bill with 100 is first pushed
                // to claimaccount and then unclaimed.
                BigDecimal confirmAmount = info.getBigDecimal("confirmamount");
                // 认领确认金额大于0，推认款单的部分核销
                if(BigDecimal.ZERO.compareTo(confirmAmount) < 0) {
                    partConfirmPushSet.add(info.getPkValue());
                }
                unClaimIdSet.add(info.getPkValue());
            }
            // 2.反部分认领确认转账，单据为部分认领状态并且部分认领单反部分认领确认过，推部分认领的认领明细到银行对账单，反部分认领确认
            // 执行部分核销推送
            Set<Object> partConfirmPushErrorIdSet = new HashSet<>(8);
            if(EmptyUtil.isNoEmpty(partConfirmPushSet)) {
                OperationResult result = OperateServiceHelper.executeOperate("claimaccount", "cas_claimcenterbill", partConfirmPushSet.toArray(), option);
                if(!result.isSuccess()){
                    List<Object> successPkIdList = result.getSuccessPkIds();
                    // Failed ids are the pushed ids missing from the success list: pushing {1,2,3}
                    // with successes {1,3} gives {2}.
                    partConfirmPushErrorIdSet = partConfirmPushSet.stream().filter(id -> !successPkIdList.contains(id)).collect(Collectors.toSet());
                    appendErrorInfo(result);
                }
            }
            // 反部分认领确认
            if(EmptyUtil.isNoEmpty(unClaimIdSet)) {
                // 去除推部分认领失败的id
                if(EmptyUtil.isNoEmpty(partConfirmPushErrorIdSet)){
                    // A bill whose claimaccount push failed is not unclaimed, while bills that
                    // needed no push stay in the set.
                    unClaimIdSet.removeIf(partConfirmPushErrorIdSet::contains);
                }
                if(EmptyUtil.isNoEmpty(unClaimIdSet)){
                    OperationResult result = OperateServiceHelper.executeOperate("partunclaimpush", "cas_claimcenterbill", unClaimIdSet.toArray(), option);
                    if(!result.isSuccess()){
                        appendErrorInfo(result);
                    }
                }
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Adds the errors collected from the nested operations, so the caller sees them next to
        // this operation's own results.
        for (OperateErrorInfo operateErrorInfo : errorInfoList) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }

    /**
     * Copies each error or validation message from a nested result as an Error-level entry,
     * keeping its pk value, title and message.
     */
    private void appendErrorInfo(OperationResult result){
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        if (EmptyUtil.isNoEmpty(allErrorOrValidateInfo)) {
            allErrorOrValidateInfo.forEach(errorInfo -> {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setPkValue(errorInfo.getPkValue());
                info.setTitle(errorInfo.getTitle());
                info.setLevel(ErrorLevel.Error);
                info.setMessage(errorInfo.getMessage());
                errorInfoList.add(info);
            });
        }
    }
}
