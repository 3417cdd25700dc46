/*
 * Sends a receipt bill back from its claim. It reads the bill id, reason and entity name from the
 * operation variables and holds a mutex on that bill for the op_recchargebackwrite operation,
 * releasing it in finally. The steps run in order: load the bill and notify the claim's confirming
 * user, undo submit or audit, and reload the bill as cas_recbill. A clone is then saved, marked as
 * charged back, with a new number, the reason, and the current user and time. Finally the original
 * is deleted, with the reason attached.
 */
package kd.fi.cas.opplugin;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.param.ClaimNoticeMesParam;

/**
 * 收款单退回--后台操作插件
 */
public class RecChargeBackWriteOp extends AbstractOperationServicePlugIn {

    /**
     * This key is used for both the mutex request and its release, so the two calls must use the
     * same value.
     */
    private String operate = "op_recchargebackwrite";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String billid = getOption().getVariableValue("billid");
        String reasonMsg = getOption().getVariableValue("reason");
        // The reason is trimmed, and if it is longer than 255 characters only its first 254 are
        // kept; a 300-character reason, for example, is stored as 254.
        String reason = reasonMsg.trim();
        if (reason.length() > 255) {
            reason = reason.substring(0, 254);
        }
        String entityName = getOption().getVariableValue("entityname");
        // The lock is taken before the try block, and the finally block releases it whether
        // chargeBackWrite succeeds or throws.
        MutexServiceHelper.batchRequest(Collections.singletonList(billid), entityName, operate);
        try {
            chargeBackWrite(billid, reason, entityName);
        } catch (Exception ex) {
            // Any failure is rethrown as KDBizException carrying only the original message.
            throw new KDBizException(ex.getMessage());
        } finally {
            MutexServiceHelper.batchRelease(Collections.singletonList(billid), entityName, operate);
        }

    }

    public void chargeBackWrite(String billid, String reason, String entityName) {
        // An empty bill id returns at once, though the caller still takes and releases the lock.
        if (CasHelper.isEmpty(billid)) {
            return;
        }
        DynamicObject billMent = this.sourceBillSave(billid, entityName, reason);
        String billStatus = billMent.getString("billstatus");
        // A submitted bill is unsubmitted and an audited one is unaudited, both with ishasright
        // set to "true"; any other status skips this step.
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            OperateOption create = OperateOption.create();
            create.setVariableValue("ishasright", "true");
            OperateServiceHelper.execOperate("unsubmit", billMent.getDataEntityType().getName(), new DynamicObject[]{billMent}, create);
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            OperateOption create = OperateOption.create();
            create.setVariableValue("ishasright", "true");
            OperateServiceHelper.execOperate("unaudit", billMent.getDataEntityType().getName(), new DynamicObject[]{billMent}, create);
        }
        // Reloading picks up the state written by the reversal. It always loads from cas_recbill,
        // whatever entityName was.
        billMent = BusinessDataServiceHelper.loadSingle(billMent.getPkValue(), "cas_recbill");
        this.excuteCloneSave(billMent, entityName, reason);
        OperateOption option = OperateOption.create();
        option.setVariableValue("chargereason", reason);
        // The original is deleted only after the clone has been saved, with the reason passed as
        // chargereason.
        OperateServiceHelper.execOperate("delete", billMent.getDataEntityType().getName(), new DynamicObject[]{billMent}, option);
    }

    public DynamicObject sourceBillSave(String billid, String entityName, String reason) {
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billid, entityName);
        String sourcebillid = sourceBill.getString("sourcebillid");
        // The bill's sourcebillid must refer to an existing cas_claimcenterbill, because
        // claimCenter is read directly.
        DynamicObject claimCenter = BusinessDataServiceHelper.loadSingle(sourcebillid, "cas_claimcenterbill");
        DynamicObject confirmUser = claimCenter.getDynamicObject("confirmuser");
        //通知认领确认人单据已被退回
        if (confirmUser != null) {
            // The notice goes only to the claim's confirming user. It names the current user, the
            // claim bill number and the reason, and it is typed chargeback and keyed by the claim
            // bill's id.
            ClaimNoticeMesParam param = new ClaimNoticeMesParam();
            HashSet<Long> userIds = new HashSet<>();
            param.setTag(ResManager.loadKDString("收款认领", "ClaimNoticeEditPlugin_4", "fi-cas-formplugin", new Object[0]));
            String userName = RequestContext.get().getUserName();
            param.setTitle(String.format(ResManager.loadKDString("收款认领被 %s 退回，请尽快查看和处理", "ClaimNoticeEditPlugin_5_1", "fi-cas-formplugin", new Object[0]), userName));
            param.setContent(String.format(ResManager.loadKDString("认领通知单%1$s被%2$s退回，退回原因为%3$s，请尽快查看和处理。", "ClaimNoticeEditPlugin_7", "fi-cas-formplugin", new Object[0]), claimCenter.getString("billno"), userName, reason));
            userIds.add((Long) confirmUser.getPkValue());
            param.setUserIds(userIds);
            param.setPkId((Long) claimCenter.getPkValue());
            param.setNoticeType("chargeback");
            RecClaimHelper.sendNoticeMessage(param);
            userIds.clear();
        }
        return sourceBill;
    }

    public void excuteCloneSave(DynamicObject bill, String entityName, String reason) {
        //克隆原单据
        DynamicObject newPayMent = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, true);
        // The number comes from the code rule for entityName. If that yields an empty string, a
        // 14-digit yyyyMMddHHmmss timestamp of the current time is used instead.
        String generateNumber = CodeRuleHelper.generateNumber(entityName, bill, null, null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        // The clone records the charge-back status, the new number, the reason, the current user
        // id parsed as a long, and the current time.
        newPayMent.set("billstatus", BillStatusEnum.CHARGEBANK.getValue());
        newPayMent.set("billno", generateNumber);
        newPayMent.set("reason", String.valueOf(reason));
        newPayMent.set("backuser", Long.parseLong(RequestContext.get().getUserId()));
        newPayMent.set("backdate", new Date());
        //保存克隆单据
        SaveServiceHelper.save(new DynamicObject[]{newPayMent});

    }
}
