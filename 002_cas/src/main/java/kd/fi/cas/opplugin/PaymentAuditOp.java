/*
 * Audits pay bills through the audit service from PaymentBillFactory. Its selector fields are
 * loaded, it is prepared and wrapped in a validator alongside the bill-specific validators,
 * unsettled amounts are filled inside the transaction, and the service processes each bill after
 * the transaction. One service instance and one ParamMap serve every step of the operation.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.validator.CommonOpValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.pay.PayBillScmcValidator;
import kd.fi.cas.validator.paymentbill.PaymentAuditValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;

public class PaymentAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by the load, validation and after-transaction steps, so the instance prepared with
     * this operation's entities is the one that later processes them.
     */
    private IOpService iSerivce = PaymentBillFactory.getAuditService();
    private ParamMap param = new ParamMap();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.addAll(iSerivce.getSelector());
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentAuditValidator());
        e.addValidator(new PaymentLCOpenValidator());
        // prepare gets the operation's entities and the shared param before CommonOpValidator
        // receives the same service instance.
        iSerivce.prepare(e.getDataEntities(), this.param);
        e.getValidators().add(new CommonOpValidator(iSerivce, "cas_paybill", ResManager.loadKDString("\u4ed8\u6b3e\u5355\u5ba1\u6838", "PaymentAuditOp_0", "fi-cas-opplugin", new Object[0])));
        e.addValidator(new PaymentBillIsFreezeValidator());
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.AUDITVALIDATE));
        e.addValidator(new PayBillScmcValidator());
    }


    /**
     * Fills the unsettled amount of each entry row when it is not set yet.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject info : e.getDataEntities()) {
            DynamicObjectCollection entryList = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                BigDecimal ePayableAmt = entry.getBigDecimal("e_payableamt");
                BigDecimal eSettledamt = entry.getBigDecimal("e_settledamt");
                // Example: payable 100 and settled 30 give an unsettled amount of 70. The
                // difference is computed for every row, even when it is not stored.
                DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", ePayableAmt.subtract(eSettledamt));
            }

        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {

            // process runs once per bill, after the transaction rather than inside it.
            iSerivce.process(info);

        }
    }
}
