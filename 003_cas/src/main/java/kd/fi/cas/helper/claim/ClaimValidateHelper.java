/*
 * Validates a claim notice before its claim result is confirmed, or before that confirmation is
 * cancelled. Each public String check returns null when the notice passes and a localized message
 * when it fails, so callers can stop at the first message; beforeCancelConfirmClaim chains three
 * of them this way into an InvokeResult. Most checks turn on whether partial confirmation is on,
 * which is true when either the notice's own partconfirmflag or the organization's parameter
 * passed in as partConfirmParam is set.
 */
package kd.fi.cas.helper.claim;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;

public class ClaimValidateHelper {

    /**
     * 校验数据是否满足取消确认认领结果操作条件
     */
    public static InvokeResult beforeCancelConfirmClaim(DynamicObject noticeClaim) {

        // Success is set only at the end, after all three checks pass; each failing check returns
        // early with its own message alone.
        InvokeResult ret = new InvokeResult();

        // The organization's claimpartconfirm parameter is read once here and handed to the two
        // checks that need it; the notice's org reference must be set, because its id is read
        // directly.
        boolean partConfirmParam = SystemParameterHelper.getParameterBoolean((noticeClaim.getDynamicObject("org").getLong("id"))
                , "claimpartconfirm");

        /*没有变更或者申诉-对话状态校验*/

        String haveChangeOrAppeal = ClaimValidateHelper.haveChangeOrAppeal(noticeClaim, partConfirmParam);
        if (EmptyUtil.isNoEmpty(haveChangeOrAppeal)) {
            ret.setErrorMsg(haveChangeOrAppeal);
            return ret;
        }

        // 收票或付款业务不支持部分取消确认
        String canPayOrTicketCancel = canPartCancelBusinessType(noticeClaim);
        // This runs after the change/appeal check, so a notice that fails both reports only the
        // change or appeal message.
        if (EmptyUtil.isNoEmpty(canPayOrTicketCancel)) {
            ret.setErrorMsg(canPayOrTicketCancel);
            return ret;
        }
        //已确认 或者部分认领 或者已认领
        String canCancelClaimStatus = canCancelClaimStatus(noticeClaim, partConfirmParam);
        if (EmptyUtil.isNoEmpty(canCancelClaimStatus)) {
            ret.setErrorMsg(canCancelClaimStatus);
            return ret;
        }
        ret.setSuccess(true);
        return ret;
    }

    /**
     * @Descripate 没有变更或者申诉
     * @Param [noticeClaim, partConfirmParam]
     * @Return java.lang.String
     **/
    public static String haveChangeOrAppeal(DynamicObject noticeClaim, boolean partConfirmParam) {
        String businessType = noticeClaim.getString("businesstype");
        boolean partConfirmFlag = noticeClaim.getBoolean("partconfirmflag");
        //开启部分确认 并且是收款
        if ((partConfirmFlag || partConfirmParam) && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
            //没有变更 或者 申诉
            DynamicObjectCollection recClaimEntries = noticeClaim.getDynamicObjectCollection("entryentity");
            // Only receipt notices with partial confirmation on are scanned. The scan stops at the
            // first entry whose e_claimtype is not CLAIM and names that type in the message; for
            // example, entries typed CLAIM, X, Y report only X.
            for (DynamicObject entry : recClaimEntries) {
                String claimType = entry.getString("e_claimtype");
                if (!ClaimTypeEnum.CLAIM.getValue().equals(claimType)) {
                    return ResManager.loadKDString("认领通知单已发生{0}，不能取消确认认领结果。", "ClaimValidateHelper_0", "fi-cas-common", ClaimTypeEnum.getName(claimType));
                }
            }
        }
        // Null is also returned when partial confirmation is off or the notice is not a receipt,
        // whatever its entries hold.
        return null;
    }

    /**
     * @Descripate 部分认领时业务类型为付款或收票不支持取消确认
     * @Param [noticeClaim]
     * @Return java.lang.String
     **/
    public static String canPartCancelBusinessType(DynamicObject noticeClaim) {
        if (notSupportBusinessType(noticeClaim)) {
            return ResManager.loadKDString("业务类型为收票或付款的认领通知单不支持部分取消确认认领结果。", "ClaimValidateHelper_1", "fi-cas-common");
        }
        return null;
    }

    /**
     * @Descripate 部分确认 业务类型是否是付款或收票
     * @Param [noticeClaim]
     * @Return java.lang.String
     **/
    public static String canPartConfirmBusinessType(DynamicObject noticeClaim) {
        // This uses the same condition as canPartCancelBusinessType; only the message key and its
        // wording (confirm rather than cancel) differ.
        if (notSupportBusinessType(noticeClaim)) {
            return ResManager.loadKDString("业务类型为收票或付款的认领通知单不支持部分确认认领结果。", "ClaimValidateHelper_7", "fi-cas-common");
        }
        return null;
    }

    /**
     * @Descripate 不支持的业务类型
     * @Param [noticeClaim]
     * @Return boolean
     **/
    private static boolean notSupportBusinessType(DynamicObject noticeClaim) {
        String claimStatus = noticeClaim.getString("claimstatus");
        String businessType = noticeClaim.getString("businesstype");
        // True only for a notice in PART claim status whose business type is PAY or RECTICKET; a
        // PAY notice in SURE status, for example, passes. Partial-confirmation settings play no
        // part in this check.
        if (StringUtils.equals(claimStatus, ClaimStatusEnum.PART.getValue())
                && (StringUtils.equals(businessType, BusinessTypeEnum.PAY.getValue())
                || StringUtils.equals(businessType, BusinessTypeEnum.RECTICKET.getValue()))) {
            return true;
        }
        return false;
    }

    /**
     * @Descripate 只有认领状态为”已确认“ or ”部分认领“ or ”已认领“ 才能取消确认
     * @Param [noticeClaim, partConfirmParam]
     * @Return java.lang.String
     **/
    public static String canCancelClaimStatus(DynamicObject noticeClaim, boolean partConfirmParam) {
        String claimStatus = noticeClaim.getString("claimstatus");
        boolean partConfirmFlag = noticeClaim.getBoolean("partconfirmflag");
        // With partial confirmation on, SURE, PART and CLAIMED are all accepted; otherwise only
        // SURE is, so a PART notice fails here unless the parameter or the flag is set.
        if (partConfirmParam || partConfirmFlag) {//开启部分确认 可以匹配已确认、部分认领、已认领
            if (!ClaimStatusEnum.SURE.getValue().equals(claimStatus)
                    && !ClaimStatusEnum.PART.getValue().equals(claimStatus)
                    && !ClaimStatusEnum.CLAIMED.getValue().equals(claimStatus)) {
                return ResManager.loadKDString("只有认领状态为“部分认领”或“已确认”的认领通知单才能进行“取消确认认领结果”操作。",
                        "ClaimValidateHelper_2", "fi-cas-common");
            }

        } else {
            if (!ClaimStatusEnum.SURE.getValue().equals(claimStatus)) {
                return ResManager.loadKDString("只有认领状态为“已确认”的认领通知单才能进行“取消确认认领结果”操作。",
                        "ClaimValidateHelper_3", "fi-cas-common");
            }
        }
        return null;
    }

    /**
     * @Descripate 未开启部分确认时，收款类认领通知单的收款人必须与资金组织相同
     * @Param [noticeClaim, partConfirmParam]
     * @Return java.lang.String
     **/
    public static String isRecDiffOrg(DynamicObject noticeClaim, boolean partConfirmParam) {
        boolean partConfirmFlag = noticeClaim.getBoolean("partconfirmflag");
        String businessType = noticeClaim.getString("businesstype");

        // Applies only to receipt notices with partial confirmation off on both the notice and the
        // parameter. The decision itself comes from RecClaimHelper.isOneRecAndDiffOrg with true as
        // its second argument, and a false result blocks confirmation.
        if (!partConfirmParam && !partConfirmFlag && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
            if (!RecClaimHelper.isOneRecAndDiffOrg(noticeClaim, true)) {
                return ResManager.loadKDString("认领通知单（单据编号：%1$s）收款人与资金组织不相同不允许确认认领结果，如需确认认领结果请开启该组织下的系统参数“允许认领通知单部分确认认领结果”。",
                        "ClaimValidateHelper_4", "fi-cas-common", noticeClaim.getString("billno"));
            }
        }
        return null;
    }

    /**
     * @Descripate 未开启部分确认时，收款类认领通知单不允许在部分认领状态下确认认领结果
     * @Param [noticeClaim, partConfirmParam]
     * @Return java.lang.String
     **/
    public static String supportPartConfirmValidator(DynamicObject noticeClaim, boolean partConfirmParam) {
        String claimstatus = noticeClaim.getString("claimstatus");
        String businessType = noticeClaim.getString("businesstype");
        boolean partConfirmFlag = noticeClaim.getBoolean("partconfirmflag");

        // Same gate as isRecDiffOrg: receipt notices with partial confirmation fully off. Among
        // those, only PART status is rejected; for example, a receipt notice in PART status with
        // flag and parameter both false gets the message, while the same notice with the parameter
        // true passes.
        if (!partConfirmParam && !partConfirmFlag && StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {// 收款
            if (StringUtils.equals(claimstatus, ClaimStatusEnum.PART.getValue())) {
                return ResManager.loadKDString("认领通知单（%1$s）不允许认领通知单部分确认认领结果，如需部分确认认领结果请开启该组织下的系统参数“允许认领通知单部分确认认领结果”。"
                        , "ClaimValidateHelper_5", "fi-cas-common", noticeClaim.getString("billno"));
            }
        }
        return null;
    }

    /**
     * @Descripate 认领通知单合并
     * @Param [noticeClaim]
     * @Return java.lang.String
     **/
    public static String haveClaimNoticeBillMerge(DynamicObject noticeClaim) {
        String businessType = noticeClaim.getString("businesstype");
        boolean partConfirmFlag = noticeClaim.getBoolean("partconfirmflag");
        if (StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
            String mergeStatus = noticeClaim.getString("mergestatus");
            // This check ignores the system parameter. A merged receipt notice is rejected when
            // its own partconfirmflag is set or it is in PART status, so a merged notice with the
            // flag off and a status other than PART passes.
            if (StringUtils.equals(MergeStatusEnum.ALMARGE.getValue(), mergeStatus)
                    && (partConfirmFlag || StringUtils.equals(noticeClaim.getString("claimstatus"), ClaimStatusEnum.PART.getValue()))) {
                return ResManager.loadKDString("认领通知单：{0}已合并认领，不允许部分确认认领结果。", "ClaimValidateHelper_6",
                        "fi-cas-common", noticeClaim.getString("billno"));
            }
        }
        return null;
    }

    /**
     * @Descripate 补充手续费的认领通知单，仅支持全额认领
     * @Param [noticeClaim, partConfirmParam]
     * @Return java.lang.String 返回null说明符合条件，反之，不符合
     **/
    public static String haveAddFeeForPartConfirm(DynamicObject noticeClaim, boolean partConfirmParam) {
        String businessType = noticeClaim.getString("businesstype");
        boolean partConfirmFlag = noticeClaim.getBoolean("partconfirmflag");
        if (StringUtils.equals(businessType, BusinessTypeEnum.REC.getValue())) {
            // All three conditions must hold on a receipt notice to reject it: isaddfee set,
            // partial confirmation on through the parameter or the flag, and PART status. With
            // partial confirmation off, the fee flag alone never blocks here.
            if (noticeClaim.getBoolean("isaddfee") &&
                    (partConfirmParam || partConfirmFlag)
                    && StringUtils.equals(noticeClaim.getString("claimstatus"), ClaimStatusEnum.PART.getValue())) {
                return ResManager.loadKDString("认领通知单（单据编号：%1$s）已补充手续费，只有当认领通知单为已认领状态时才允许确认认领结果或未认领入账。"
                        , "ClaimValidateHelper_8", "fi-cas-common", noticeClaim.getString("billno"));

            }
        }
        return null;
    }

    /**
     * @Descripate 付款类型校验是否一致(付款人校验)
     * @Param [noticeClaim, claimList]
     * @Return java.lang.String
     **/
    public static String isPayerDiff(DynamicObject noticeClaim, DynamicObject[] claimList) {
        String businessType = noticeClaim.getString("businesstype");
        DynamicObjectCollection entries = noticeClaim.getDynamicObjectCollection("entryentity");
        // Keeps only the claim bill numbers from entries whose e_billstatus is false, then narrows
        // claimList to bills with those numbers. For example, entries referencing A (false) and B
        // (true) with claimList A, B, C leave just A.
        Set<String> validClaimNoSet = entries.stream().filter(item -> !item.getBoolean("e_billstatus"))
                .map(item -> item.getString("e_claimbill")).collect(Collectors.toSet());
        List<DynamicObject> collectClaimList = Arrays.stream(claimList)
                .filter(item -> validClaimNoSet.contains(item.getString("billno"))).collect(Collectors.toList());
        // 校验 收款类型，付款类型，付款人是否相同,同时开启款项一致，关闭校验
        if (!StringUtils.equals(businessType, BusinessTypeEnum.PAY.getValue())) {
            // 付款人
            if (EmptyUtil.isNoEmpty(collectClaimList)) {
                // PAY notices skip the payer check entirely, as does an empty filtered list.
                // Payers are compared as a set, so bills with payers X, X, Y give size 2 and fail,
                // while a single bill always passes.
                Set<String> payerSet = collectClaimList.stream()
                        .map(item -> item.getString("recpayer")).collect(Collectors.toSet());
                // When ExtendConfigHelper.claimConfirmConsistent() returns true, differing payers
                // are allowed and the method falls through to null.
                if (!ExtendConfigHelper.claimConfirmConsistent() && payerSet.size() > 1) {
                    return ResManager.loadKDString("认领通知单与认领单 收款类型，付款类型，付款人，数据存在不一致", "ClaimBillSubmitValidator_3",
                            "fi-cas-opplugin");
                }
            }
        }
        return null;
    }


}
