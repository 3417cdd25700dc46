package kd.fi.cas.business.service.oplog.recoplog.impl;

/**
 * Operation log of the division by supplier of receipt bills.
 */
public class RecOplogBySupDivideOpImpl extends AbstractRecOplog {

    @Override
    String getOpStyle() {
        // Stored in optype; readers of cas_recoplogbill match this exact string.
        return "supDivide";
    }
}
