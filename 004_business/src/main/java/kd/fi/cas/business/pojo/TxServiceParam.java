/*
 * Distributed-transaction Param that wraps a batch of WriteBackTask items. The setter stores the
 * list reference as given and the getter returns it; it is null until set.
 */
package kd.fi.cas.business.pojo;

import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 批量反写的分布式事务参数：同一消费者的一批反写任务
 */
public class TxServiceParam implements Param {

    private static final long serialVersionUID = 1L;

    private List<WriteBackTask> writeBackTaskList;

    public List<WriteBackTask> getWriteBackTaskList() {
        return writeBackTaskList;
    }

    public void setWriteBackTaskList(List<WriteBackTask> writeBackTaskList) {
        this.writeBackTaskList = writeBackTaskList;
    }
}
