package kd.fi.cas.business.service.oplog.recoplog.impl;

/**
 * Operation log of the cancelled receiving of receipt bills.
 */
public class RecOplogByCancelRecOpImpl extends AbstractRecOplog {

    @Override
    String getOpStyle() {
        // Stored in optype; readers of cas_recoplogbill match this exact string.
        return "cancelRecOp";
    }
}
