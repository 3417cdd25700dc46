/*
 * Locks an operation's bills before its transaction and releases the lock when the operation rolls
 * back or returns. Subclasses inherit this around their own steps.
 */
package kd.fi.cas.opplugin.entrust;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.fi.cas.validator.entrust.EntrustLockHelper;

/**
 * 给业务单据添加锁与解锁的操作
 *
 */
public abstract class AbstractEntrustOp extends AbstractOperationServicePlugIn {

    private EntrustLockHelper lockHelper;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // The lock is keyed by the entity name of the first bill, so at least one bill of a single
        // type is expected. A failed lock aborts with a retry message.
        lockHelper = new EntrustLockHelper(entities[0].getDataEntityType().getName(), entities);
        if (!lockHelper.lock()) {
            String msg = ResManager.loadKDString("单据已有任务正在处理中，请稍后重试。", "AbstractEntrustOp_1", "fi-cas-opplugin");
            throw new KDBizException(msg);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Null when the lock step never ran.
        if (lockHelper != null) {
            lockHelper.unlock();
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        if (lockHelper != null) {
            lockHelper.unlock();
        }
    }


}
