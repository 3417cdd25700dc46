package kd.fi.cas.business.service.oplog.recoplog.impl;

/**
 * Operation log of the settlement of receipt bills.
 */
public class RecOplogBySettleOpImpl extends AbstractRecOplog {

    @Override
    String getOpStyle() {
        // Stored in optype; readers of cas_recoplogbill match this exact string.
        return "settleOp";
    }
}
