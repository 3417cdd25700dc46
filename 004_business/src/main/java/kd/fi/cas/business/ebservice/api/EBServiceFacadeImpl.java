/*
 * Synchronises a pay bill's status while holding a mutex keyed by the bill id, the entity name and
 * a fixed operation name. The sync itself is delegated to a service picked by the entity name, and
 * the lock is released in the finally block. The two-argument overload forwards to the
 * three-argument one with throwException set to false. If the lock is not granted, the result is
 * ROLLBACK with the bill number in the message. If the sync throws, the exception is rethrown or
 * turned into an ERROR result holding the stack-trace text.
 */
package kd.fi.cas.business.ebservice.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.business.ebservice.service.sync.IPayBillSyncStatusService;
import kd.fi.cas.business.ebservice.service.sync.PayBillSyncStatusServiceFactory;
import kd.fi.cas.errorcode.TmcErrorCode;
import kd.fi.cas.helper.MutexServiceHelper;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * EB接口，同步支付单状态方法门面类 <br>
 * EB接口，处理支付单相关业务，暂时以同步支付单状态为开展点
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {

    /** 用锁操作 */
    private static final String OP_SYNVPAYBILLSTATUS = "syncPayBillStatus";

    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    /**
     * 同步支付单状态
     *
     * @param entityName 支付单动态实体名称
     * @param info 同步状态信息
     * @return 同步结果
     */
    @Override
    public SyncStatusResult syncPayBillStatus(String entityName, SyncStatusInfo info) {
        // Defaults to false, so failures come back as an ERROR result instead of propagating.
        return syncPayBillStatus(entityName, info, false);
    }

    @Override
    public SyncStatusResult syncPayBillStatus(String entityName, SyncStatusInfo info, boolean throwException) {
        // This string is the lock key, and the same value must reach the release call in finally.
        String id = String.valueOf(info.getPayBillId());
        logger.info("同步付款单状态: SyncStatusInfo:{}", ToStringBuilder.reflectionToString(info, ToStringStyle.SHORT_PREFIX_STYLE));
        boolean lock = MutexServiceHelper.request(id, entityName, OP_SYNVPAYBILLSTATUS);
        // This early return sits before the try block, so no release is attempted for a lock that
        // was never granted. The bill is loaded only to put its number in the message.
        if (!lock) {
            DynamicObject paybill = BusinessDataServiceHelper.loadSingle(info.getPayBillId(), entityName, "billno");
            SyncStatusResult result = new SyncStatusResult();
            result.setErrMsg(new TmcErrorCode().BILL_MUTEX_LOCK_WITH_NUMBER(paybill.getString("billno")).getMessage());
            result.setStatusCode(EBResultStatusCode.ROLLBACK);
            return result;
        }
        try {
            IPayBillSyncStatusService service = PayBillSyncStatusServiceFactory.createSyncStatusService(entityName);
            // The flag is handed to the service as well, so its own error handling follows the
            // caller's choice.
            service.setThrowException(throwException);
            return service.syncStatus(info);
        } catch(Exception e) {
            // The exception is rethrown unchanged, and the finally block still frees the lock.
            if (throwException) {
                throw e;
            }
            SyncStatusResult result = new SyncStatusResult();
            result.setErrMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setStatusCode(EBResultStatusCode.ERROR);
            return result;
        } finally {
            MutexServiceHelper.release(id, entityName, OP_SYNVPAYBILLSTATUS);
        }
    }

}
