/*
 * Save operation for payment purpose records that adds a purpose validator and, inside the save
 * transaction, sets each record's status to the audited value, so saved records carry the audited
 * status.
 */
package kd.fi.cas.opplugin.paypurpose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.validator.paypurpose.PayPurposeValidator;

public class PayPurposeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PayPurposeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] billEntity = e.getDataEntities();
        for (DynamicObject bill : billEntity) {
            // Runs before the records are persisted, so the status is written in the same save.
            bill.set("status", BillStatusEnum.AUDIT.getValue());
        }
    }
}
