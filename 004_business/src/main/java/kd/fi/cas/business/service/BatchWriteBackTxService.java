/*
 * Runs one batch of write-back tasks as an eventual-consistency transaction step. The whole batch
 * goes to a single consumer, whose class is named by the first task, and WriteBackTaskHelper
 * records the outcome. A failure is recorded and then rethrown so the transaction caller sees it.
 */
package kd.fi.cas.business.service;

import java.util.List;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;

public class BatchWriteBackTxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(BatchWriteBackTxService.class);

    @SuppressWarnings("rawtypes")
    public DtxResponse execute(Object param, Object extraParam) throws Exception {

        TxServiceParam txServiceParam = (TxServiceParam) param;
        List<WriteBackTask> writeBackTaskList = txServiceParam.getWriteBackTaskList();

        // 用于反射构造类
        String consumerString = writeBackTaskList.get(0).getConsumerString();

        // Only the first task's consumer name is read, so the list must be non-empty and every
        // task in it is handled by that one consumer. An unknown class name throws
        // ClassNotFoundException before anything is recorded.
        Class<? extends WriteBackTaskConsumer> taskConsumer = (Class<? extends WriteBackTaskConsumer>) Class.forName(consumerString);
        WriteBackTaskConsumer consumerInstance = null;

        try {
            // The consumer class needs an accessible no-argument constructor.
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        try {
            Object result = consumerInstance.consumeTaskList(writeBackTaskList);
            WriteBackTaskHelper.recordSucc(writeBackTaskList,result);
        } catch (Exception e) {
            //这里只记录,不处理
            WriteBackTaskHelper.recordException(writeBackTaskList,e);
            // 任务失败异常继续抛出
            throw e;
        }
        return null;
    }

}
