/*
 * Validates the "unclaimed to account" operation on claim notices. It reads the "claimpartconfirm"
 * parameter once for the distinct organizations of the batch. Each notice then goes through three
 * independent checks: a distributed-transaction lock on its sourceid, a rejection if it is already
 * marked isunclaim, and a helper check on added fees that receives the organization's parameter.
 * All failures add Error messages, so one notice can collect several.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.claim.ClaimValidateHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能：认领通知单【未认领入账】校验
 */
public class RecUnClaimToAccountValidator extends AbstractValidator {

    @Override
    public void validate() {
        //系统参数：部分确认认领结果
        List<Long> orgIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        Map<String,Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "claimpartconfirm");

        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject claimNoticeBill = dataEntity.getDataEntity();
            long orgId = claimNoticeBill.getDynamicObject("org").getLong("id");
            // The parameter map is keyed by the organization id as a string, so the long id is
            // turned into one before the lookup.
            boolean partConfirmParam = SystemParameterHelper.getBoolean(claimPartConfirmParamMap.get(orgId+""));

            boolean isunclaim = claimNoticeBill.getBoolean("isunclaim");
            //sourceid多线程时判断是否锁住通知单
            String sourceId = claimNoticeBill.getString("sourceid");
            // An empty sourceid skips the lock query. Otherwise, any id returned by
            // TxCheckUtil.getLocked means the notice is held by another transaction.
            if (EmptyUtil.isNoEmpty(sourceId)) {
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()){
                    this.addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试。",  "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin"), ErrorLevel.Error);
                }
            }
            //已未认领入账的数据不允许重复操作
            if (isunclaim) {
                String msg = ResManager.loadKDString("已进行未认领入账的数据不能重复操作。",  "CancelUnClaimToAccountValidator_7", "fi-cas-opplugin");
                this.addMessage(dataEntity, msg, ErrorLevel.Error);
            }
            //【部分确认认领结果】下的加收费用校验
            String haveAddFeeForPartConfirmMsg = ClaimValidateHelper.haveAddFeeForPartConfirm(claimNoticeBill, partConfirmParam);
            if (EmptyUtil.isNoEmpty(haveAddFeeForPartConfirmMsg)) {
                this.addMessage(dataEntity, haveAddFeeForPartConfirmMsg, ErrorLevel.Error);
            }

        }
    }
}
