/*
 * Validates the "cancel confirmed claim result" operation on claim notices. preparePropertys adds
 * the header and entry fields that validate reads. validate looks up the "claimpartconfirm"
 * parameter for all distinct organizations in one call. It also queries the downstream receipt
 * bills of all notices at once, skipping those in CHARGEBANK status, and groups them by source
 * notice. For each notice it then runs checks on business type, claim status, zero payment amount,
 * downstream receipt bills, payment bills loaded per notice, and a write-off cancel check. Each
 * failure adds a message without stopping the loop, so one notice can collect several messages.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.claim.ClaimValidateHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能：认领通知单【取消确认认领结果】校验
 */
public class RecClaimCancelAccountValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Fields are added to the set from super, so the base properties stay requested.
        Set<String> lst = super.preparePropertys();
        lst.add("billno");
        lst.add("claimstatus");
        lst.add("confirmuser");
        lst.add("entryentity");
        // This adds the entry-level fields that EntityPropertyHelper returns for
        // cas_claimcenterbill's entryentity. Entries read below use e_claimtype, e_confirmed and
        // e_billstatus.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill", "entryentity"));
        lst.add("businesstype");
        lst.add("datasource");
        lst.add("sourceid");
        lst.add("sourcetype");
        return lst;
    }

    @Override
    public void validate() {
        // Distinct organization ids keep the parameter lookup to one call per batch. The returned
        // map is keyed by the organization id as a string, which is why orgId + "" is used to read
        // it.
        List<Long> orgIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "claimpartconfirm");
        Set<Object> claimNoticeIdSet = Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getPkValue()).collect(Collectors.toSet());
        //下游收款单
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,hotaccount,sourcebillid,isunclaim",
                new QFilter[]{new QFilter("sourcebillid", "in", claimNoticeIdSet),new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
        // The groups are keyed by sourcebillid as a Long and read back with the notice's "id". A
        // notice with no downstream receipt bill gets null here.
        Map<Long, List<DynamicObject>> recBillGroupMap = recBills.stream().collect(Collectors.groupingBy(o -> o.getLong("sourcebillid")));
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            long orgId = info.getDynamicObject("org").getLong("id");
            boolean claimPartConfirm = SystemParameterHelper.getBoolean(claimPartConfirmParamMap.get(orgId + ""));
            String claimStatus = info.getString("claimstatus");
            String canPayOrTicketCancel = ClaimValidateHelper.canPartCancelBusinessType(info);
            // A non-empty result from the helper is the reason the business type blocks
            // cancellation. It is added with the two-argument addMessage, which sets no explicit
            // level.
            if (EmptyUtil.isNoEmpty(canPayOrTicketCancel)) {
                this.addMessage(dataEntity, canPayOrTicketCancel);
            }
            // The status check receives the organization's part-confirm parameter, so the same
            // claim status can pass or fail depending on that setting.
            String canCancelClaimStatus = ClaimValidateHelper.canCancelClaimStatus(info, claimPartConfirm);
            if(EmptyUtil.isNoEmpty(canCancelClaimStatus)){
                this.addMessage(dataEntity, canCancelClaimStatus);
            }
            //存在非认领类型的分录且付款金额为零时无法取消认领结果
            BigDecimal payAmount = info.getBigDecimal("payamount");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entrys){
                String claimType = entry.getString("e_claimtype");
                if (!ClaimTypeEnum.CLAIM.getValue().equals(claimType)) {
                    // A notice with a zero payment amount and any non-claim entry gets one message
                    // naming that entry's claim type. The break keeps it to one such message per
                    // notice.
                    if(payAmount.compareTo(BigDecimal.ZERO) == 0) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("认领通知单已发生%s。无法取消认领结果。", "RecClaimCancelAccountValidator_2", "fi-cas-opplugin"), ClaimTypeEnum.getName(claimType)), ErrorLevel.Error);
                        break;
                    }
                }
            }
            //收款单
            boolean partConfirmFlag = info.getBoolean("partconfirmflag");
            List<DynamicObject> recBillList = recBillGroupMap.get(info.getLong("id"));
            // This part-confirm branch runs when partconfirmflag is set, when
            // RecClaimHelper.isOneRecAndDiffOrg is true, or when the parameter is on and the
            // status is PART or CLAIMED. The notice then needs an entry that is confirmed with
            // e_billstatus false. It also needs a SAVE-status receipt bill that is not unclaimed
            // and whose hotaccount is neither HOTBILL nor HOTEDBILL. No receipt bill at all gives
            // the same message.
            if (partConfirmFlag || RecClaimHelper.isOneRecAndDiffOrg(info,false) || (claimPartConfirm && (StringUtils.equals(claimStatus, ClaimStatusEnum.PART.getValue()) || StringUtils.equals(claimStatus, ClaimStatusEnum.CLAIMED.getValue())))) {
                if (recBillList != null && recBillList.size() > 0) {
                    boolean canCancelClaim = EmptyUtil.isNoEmpty(entrys) && entrys.stream().anyMatch(e -> e.getBoolean("e_confirmed") && !e.getBoolean("e_billstatus"));
                    boolean haveSaveStatusRecBill = recBillList.stream()
                            .filter(rec -> {
                                String hotAccount = rec.getString("hotaccount");
                                if (!rec.getBoolean("isunclaim") && !StringUtils.equals(hotAccount, HotAccountEnum.HOTBILL.getValue()) && !StringUtils.equals(hotAccount, HotAccountEnum.HOTEDBILL.getValue())) {
                                    return true;
                                }
                                return false;
                            })
                            .anyMatch(rec -> StringUtils.equals(BillStatusEnum.SAVE.getValue(), rec.getString("billstatus")));
                    if (!canCancelClaim || !haveSaveStatusRecBill) {
                        this.addMessage(dataEntity, ResManager.loadKDString("认领通知单：{0}下游不存在暂存的收款单，不允许取消确认认领结果。", "ClaimNoticeEditPlugin_53", "fi-cas-formplugin", info.getString("billno")), ErrorLevel.Error);
                    }
                } else {
                    this.addMessage(dataEntity, ResManager.loadKDString("认领通知单：{0}下游不存在暂存的收款单，不允许取消确认认领结果。", "ClaimNoticeEditPlugin_53", "fi-cas-formplugin", info.getString("billno")), ErrorLevel.Error);
                }
            } else {
                // Outside that branch, every receipt bill must be in SAVE status. The one
                // exception: when the notice itself is marked isunclaim, bills whose hotaccount is
                // HOTBILL or HOTEDBILL are skipped. The first other offending bill adds a single
                // message and stops the scan.
                if (recBillList != null && recBillList.size() > 0) {
                    for (DynamicObject recBill : recBillList) {
                        String hotAccount = recBill.getString("hotaccount");
                        if (info.getBoolean("isunclaim") && (StringUtils.equals(hotAccount, HotAccountEnum.HOTBILL.getValue()) || StringUtils.equals(hotAccount, HotAccountEnum.HOTEDBILL.getValue()))
                                || BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                            continue;
                        }
                        this.addMessage(dataEntity, ResManager.loadKDString("收款单非暂存状态，不能“取消确认认领结果”。", "RecClaimCancelAccountValidator_1", "fi-cas-opplugin"), ErrorLevel.Error);
                            break;
                    }
                }
            }
            //付款单
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus,sourcebilltype,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
            if (recBills != null && payBills.length > 0) {
                for (DynamicObject payBill : payBills) {
                    if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("付款单非暂存状态，不能取消确认认领结果。", "RecClaimCancelAccountValidator_3", "fi-cas-opplugin"), ErrorLevel.Error);
                        break;
                    }
                }
            }
            // ClaimWriteOffHelper decides the write-off side of the cancellation; a false result
            // adds an error.
            boolean result = ClaimWriteOffHelper.claimCenterCancelVerify(info);
            if(!result){
                this.addMessage(dataEntity, ResManager.loadKDString("收款认领取消核销校验失败。", "RecClaimCancelAccountValidator_4", "fi-cas-opplugin"), ErrorLevel.Error);
            }
        }
    }

}
