/*
 * Maps an opStyle string to a new receipt operation-log implementation. Four values are
 * recognized, and each call creates a fresh instance.
 */
package kd.fi.cas.business.service.oplog;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.service.oplog.recoplog.impl.RecOplogByCancelRecOpImpl;
import kd.fi.cas.business.service.oplog.recoplog.impl.RecOplogByRecOpImpl;
import kd.fi.cas.business.service.oplog.recoplog.impl.RecOplogBySettleOpImpl;
import kd.fi.cas.business.service.oplog.recoplog.impl.RecOplogBySupDivideOpImpl;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 操作日志工厂类，通过opStyle 创建对应操作日志类
 */
public class OpLogFactory {
    /**
     * 通过opStyle 创建对应操作日志接口实现类
     * @param opStyle 操作类型
     * @return 对应的操作日志实现类
     */
    @SdkDeprecated
    public IRecBillOpLog<?> getRecBillOpLogImpl(String opStyle) {
         // Calling equals on the literal means a null opStyle matches nothing and reaches the
         // exception.
         if("recOp".equals(opStyle)) {
            return new RecOplogByRecOpImpl ();
        }
        if("settleOp".equals(opStyle)) {
            return new RecOplogBySettleOpImpl ();
        }
        if("supDivide".equals(opStyle)) {
            return new RecOplogBySupDivideOpImpl ();
        }
        if("cancelRecOp".equals(opStyle)) {
            return new RecOplogByCancelRecOpImpl ();
        }
        // 抛异常
        throw new KDBizException(ResManager.loadKDString("无法执行操作，请检查操作日志。", "OpLogFactory_0", "fi-cas-business",  new Object[0]));
    }
}
