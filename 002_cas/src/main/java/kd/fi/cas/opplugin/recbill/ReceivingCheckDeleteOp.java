/*
 * Delete precheck for receipt bills that gives the base check operation three plugins: receipt
 * delete, settlement check and duplicate-check reverse.
 */
package kd.fi.cas.opplugin.recbill;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.fi.cas.opplugin.ReceivingDeleteOp;
import kd.fi.cas.opplugin.base.BillCheckAbstractOp;
import kd.fi.cas.opplugin.duplicatecheck.DuplicateCheckReverseOp;

/**
 * 收款单删除前业务校验
 */
public class ReceivingCheckDeleteOp extends BillCheckAbstractOp {

    @Override
    public List<AbstractOperationServicePlugIn> getCheckOpList() {
        // New instances are built on each call, so no plugin state carries over between checks.
        return Stream.<AbstractOperationServicePlugIn>of(new ReceivingDeleteOp(), new ReceivingBillCheckIsSettleOp(), new DuplicateCheckReverseOp()).collect(Collectors.toList());
    }
}
