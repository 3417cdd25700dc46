/*
 * Sends pay bills back from payment. Inside the transaction, each bill returns to audit status
 * with its pay date cleared and its commit flag reset, takes its bit-back flag and opinion from
 * the operation options, and is saved. After the transaction, a "bitback_notice" operation runs on
 * the same bill ids.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.opplugin.helper.PaymentOpFiledRegister;

public class PaymentBillBitBackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(PaymentOpFiledRegister.getBitBack());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both values come from the operation options and are written unchanged to every bill in
        // the batch.
        String isbitback = getOption().getVariableValue("isbitback");
        String bitbackopinion = getOption().getVariableValue("bitbackopinion");

        for (DynamicObject data : dataEntities) {
            data.set("billstatus", BillStatusEnum.AUDIT.getValue());
            data.set("paydate", null);
            data.set("iscommitbe", "0");
            data.set("isrepulsed", isbitback);
            data.set("repulsedreason", bitbackopinion);
        }

        // The changes are saved explicitly within the transaction, before the notice step below
        // runs.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        List<Long> billIds = Arrays.stream(bills).map(b -> b.getLong("id")).collect(Collectors.toList());
        // The notice operation is passed ids rather than the objects, and it runs only after the
        // save transaction.
        OperateServiceHelper.execOperate("bitback_notice", "cas_paybill", billIds.toArray(), OperateOption.create());
    }
}
