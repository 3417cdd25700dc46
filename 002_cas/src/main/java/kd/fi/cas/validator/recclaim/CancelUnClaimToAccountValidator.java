/*
 * Checks a batch of claim notice bills before their unclaimed entry is cancelled, adding an error
 * message to each bill that fails. Two batch lookups happen first: the claimpartconfirm parameter
 * for every distinct org, and all cas_recbill rows generated from these bills, grouped by
 * sourcebillid. Each bill is then checked on its own. Its isunclaim flag must be set, its sourceid
 * must not be reported as locked by TxCheckUtil, and every receipt bill that counts must still be
 * in saved status. No check stops the ones after it, so one bill can collect several messages.
 */
package kd.fi.cas.validator.recclaim;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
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
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description:    取消未认领入账校验
 */
public class CancelUnClaimToAccountValidator extends AbstractValidator{
    @Override
    public void validate() {
        // Limits the receipt-bill query to rows whose source is a claim center bill, so matching
        // sourcebillid against this batch's primary keys cannot pick up receipt bills created from
        // other source types.
        QFilter sourcebilltypeQf = new QFilter("sourcebilltype", "=", "cas_claimcenterbill");
        // distinct() keeps each org id to one entry, so the parameter lookup below requests every
        // org only once even when many bills share it.
        List<Long> orgIdList = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // Fetches the claimpartconfirm parameter for all distinct orgs in one call, keyed by the
        // org id as a string. That is why the loop below looks it up with orgId+"".
        Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList,"claimpartconfirm");
        // 原单id集合
        Set<Object> idSet = Arrays.stream(this.dataEntities).map(dy -> {
            DynamicObject dataEntity = dy.getDataEntity();
            return dataEntity.getPkValue();
        }).collect(Collectors.toSet());
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id,billstatus,sourcebillid,isunclaim,hotaccount", new QFilter[]{new QFilter("sourcebillid", "in", idSet), sourcebilltypeQf});
        // A notice bill with no generated receipt bills has no key in this map, so the get below
        // returns null and the isNoEmpty guard skips the receipt-bill check.
        Map<Object, List<DynamicObject>> recBillGroupMap = recBills.stream().collect(Collectors.groupingBy(o -> o.get("sourcebillid")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject claimNoticeBill = dataEntity.getDataEntity();
            long orgId = claimNoticeBill.getDynamicObject("org").getLong("id");
            boolean partConfirmParam = SystemParameterHelper.getBoolean(claimPartConfirmParamMap.get(orgId+""));
            boolean partConfirmFlag = claimNoticeBill.getBoolean("partconfirmflag");
            //当状态为未认领入账时，才可进行进行操作。
            boolean isunclaim = claimNoticeBill.getBoolean("isunclaim");
            // There is no continue here, so the lock check and the receipt-bill check still run
            // and may add more errors to the same bill.
            if (!isunclaim) {
                addMessage(dataEntity, ResManager.loadKDString("只有未认领入账的的通知单,才能进行取消未认领入账。", "CancelUnClaimToAccountValidator_0", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
            }
            String sourceId = claimNoticeBill.getString("sourceid");
            if (EmptyUtil.isNoEmpty(sourceId)){
                // getLocked is given only this one sourceId, so a non-empty result means the
                // source id is currently held by a transaction lock.
                List<String> lockBusinessIds = TxCheckUtil.getLocked(Collections.singletonList(sourceId));
                if (!lockBusinessIds.isEmpty()) {
                    addMessage(dataEntity, ResManager.loadKDString("通知单在认领流程中，请稍后重试。", "CancelUnClaimToAccountValidator_6", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
            //判断原单生成的收款单是否都为暂存，不是则提示用户检查。
            List<DynamicObject> recBillList = recBillGroupMap.get(claimNoticeBill.getPkValue());
            if(EmptyUtil.isNoEmpty(recBillList)){
                Iterator iterator = recBillList.iterator();
                while (iterator.hasNext()) {
                    DynamicObject recBill = (DynamicObject) iterator.next();
                    boolean isHotBill = StringUtils.equals(recBill.getString("hotaccount"), HotAccountEnum.HOTBILL.getValue()) || StringUtils.equals(recBill.getString("hotaccount"), HotAccountEnum.HOTEDBILL.getValue());
                    //组织参数或通知单为部分认领时，非未认领入账或热点账户的收款单不参与校验
                    if ((partConfirmParam || partConfirmFlag) && (!recBill.getBoolean("isunclaim") || isHotBill)) {
                        continue;
                    }
                    // A receipt bill still in saved status does not block the cancellation.
                    if (BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))) {
                        continue;
                    }
                    String billno = dataEntity.getDataEntity().getString("billno");
                    String format = String.format(ResManager.loadKDString("操作失败！通知单（编号：%s）生成的收款单不是暂存状态，不能取消未认领入账，请先对收款单进行处理。", "CancelUnClaimToAccountValidator_5", "fi-cas-opplugin", new Object[0]), billno);
                    addMessage(dataEntity, format, ErrorLevel.Error);
                    // Stops at the first receipt bill that is not in saved status, so each notice
                    // bill gets at most one message of this kind.
                    break;
                }
            }
        }
    }
}
