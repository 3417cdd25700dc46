package kd.fi.cas.business.writeback;

import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 反写任务消费者：执行一个或一批反写任务，返回反写服务的结果
 */
public interface WriteBackTaskConsumer {

    <T> T consumeTask(WriteBackTask task);

    <T> T consumeTaskList(List<WriteBackTask> task);
}
