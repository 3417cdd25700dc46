/*
 * Picks the write-back service for a payment application from the param's operate value. Refund,
 * renote and their two cancel operations each get a new RefundWriteBackPayApplyService bound to
 * the param. Any other value yields null, which callers must check before use. A null param throws
 * NullPointerException at getOperate.
 */
package kd.fi.cas.business.writeback.payapply.factory;

import kd.fi.cas.base.WriteBackParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.payapply.service.AbstractPayWriteBackPayApplyService;
import kd.fi.cas.business.writeback.payapply.service.RefundWriteBackPayApplyService;

/**
 * 付款申请单反写服务工厂：按反写操作取服务，无对应服务时返回null
 */
public class PayWriteBackApplyServiceFactory {

    private PayWriteBackApplyServiceFactory() {
    }

    public static AbstractPayWriteBackPayApplyService getInstance(WriteBackParam param) {
        String operate = param.getOperate();
        if (WriteBackOperateEnum.REFUND.getValue().equals(operate)
                || WriteBackOperateEnum.RENOTE.getValue().equals(operate)
                || WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)
                || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
            return new RefundWriteBackPayApplyService(param);
        }
        return null;
    }
}
