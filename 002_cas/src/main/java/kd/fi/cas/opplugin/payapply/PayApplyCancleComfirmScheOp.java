/*
 * Cancels the confirmed payment schedule on pay-apply bills. onPreparePropertys lists the header
 * fields and the cas_payinfo and cas_payapplyentry sub-fields that the transaction step and the
 * validator read. onAddValidators registers PayApplyCancleComfirmScheValidator to check bills
 * before the transaction runs. Inside beginOperationTransaction, each payment-info entry at the
 * scheduled-fund status returns to the not-paying status with its schedule flag cleared. The
 * header is then refreshed through PayApplyBillHelper.updateHeaderInfo, the scheduling user is
 * cleared, and every bill is saved in one batch.
 */
package kd.fi.cas.opplugin.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.validator.payapply.PayApplyCancleComfirmScheValidator;

/**
 * 取消确认排程
 */
public class PayApplyCancleComfirmScheOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PayApplyCancleComfirmScheOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only listed fields are loaded on the data entities, so any field later read here or by
        // the validator must be added. A dotted key loads one field of an entry.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("cas_businessentry");
        fieldKeys.add("cas_payapplyentry");
        fieldKeys.add("cas_payinfo");
        fieldKeys.add("payorg");
        fieldKeys.add("payeecurrency");
        fieldKeys.add("paidstatus");
        fieldKeys.add("backbillflag");
        fieldKeys.add("partpaysche");
        fieldKeys.add("partpay");
        fieldKeys.add("planpaydate");
        fieldKeys.add("scheuser");
        fieldKeys.add("billno");
        fieldKeys.add("invalidflag");
        fieldKeys.add("entry_isdosche");
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_paystatus"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_settlementtype"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeraccbank"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_paymentchannel"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_usage"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_isdosche"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_invalid"));
        fieldKeys.add(String.format("%s.%s", "cas_payapplyentry", "e_settlementtype"));
        fieldKeys.add(String.format("%s.%s", "cas_payapplyentry", "e_chgstatus"));
    }

    /**
     * 新增服务校验AddValidate
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PayApplyCancleComfirmScheValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The reset and the save run inside the operation's transaction.
        dealCancleComfirmSche(e.getDataEntities());
    }

    private void dealCancleComfirmSche(DynamicObject[] payApplyBills) {
        Set<Object> ids = Arrays.stream(payApplyBills).filter(Objects::nonNull)
                .map(o -> o.getPkValue()).collect(Collectors.toSet());
        // The list is sized to the bill count because exactly one updated object is added per
        // bill.
        List<DynamicObject> updateBill = new ArrayList<>(payApplyBills.length);
        //更新编辑单据体
        for (DynamicObject payApplyBill : payApplyBills) {
            DynamicObjectCollection entrys = payApplyBill.getDynamicObjectCollection("cas_payinfo");
            // Only entries at the scheduled-fund status change. Entries at any other status keep
            // their state, and null entries are skipped.
            entrys.stream().filter(Objects::nonNull).forEach(entry ->
            {
                String status = entry.getString("entry_paystatus");
                if (PayStatusEnum.PAYSCHEFUND.getValue().equals(status)) {
                    entry.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
                    // The schedule flag is stored as the string "0", which clears it together with
                    // the status reset.
                    entry.set("entry_isdosche", "0");
                }
            });
            //其他字段赋值
            DynamicObject updateObj = PayApplyBillHelper.updateHeaderInfo(entrys, payApplyBill);
            //清空排程人
            updateObj.set("scheuser", null);
            // The object returned by updateHeaderInfo is what gets saved. Header values the helper
            // derives from the reset entries are therefore persisted, along with the cleared
            // scheduling user.
            updateBill.add(updateObj);
        }
        // A single save covers every bill. For an empty batch the array is empty.
        SaveServiceHelper.save(updateBill.toArray(new DynamicObject[0]));
    }

}
