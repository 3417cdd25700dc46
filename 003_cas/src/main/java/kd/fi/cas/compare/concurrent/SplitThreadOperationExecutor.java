/*
 * Splits a list into pages of pageSize and runs the operation on each page in the platform pool,
 * widening the pages so that no more than five run at once. Page results are joined in page order.
 * A single page runs directly on the calling thread. An empty list returns an empty result without
 * calling the operation.
 */
package kd.fi.cas.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 多线程异步执行入口，用于辅助分批多线程处理
 */
public class SplitThreadOperationExecutor<T, R> {
    private static final Log LOGGER = LogFactory.getLog(SplitThreadOperationExecutor.class);
    //最高线程数量
    private static final int MaxThreadNum = 5;

    public interface Operation<T, R> {
        List<R> doOperation(List<T> dataList);
    }

    public List<R> doBatchOperation(List<T> dataList, int pageSize, Operation<T, R> operation){
        //预计线程数
        int totalSize = dataList.size() / pageSize;

        //数据量较大时，自行调节分批次数，保证最多使用5线程完成工作
        if(totalSize > MaxThreadNum) {
            // 23 items with pageSize 3 would give 7 pages; pageSize becomes 23/5+1 = 5, which
            // gives the pages 0-5, 5-10, 10-15, 15-20 and 20-23.
            pageSize = dataList.size() / MaxThreadNum;
            pageSize=dataList.size()/MaxThreadNum==0?pageSize:pageSize + 1;
            totalSize = dataList.size() / pageSize;
        }
        // A partial page is added for any remainder, so 4 items with pageSize 10 give one page.
        totalSize = dataList.size() % pageSize == 0 ? totalSize : totalSize + 1;
        List<R> resultList = new ArrayList<>();
        List<Future<List<R>>> futureList = new ArrayList<>(totalSize);
        if(totalSize > 1)
        {
            for (int pageNum = 0;pageNum<totalSize;pageNum++) {
                int fromIndex = pageSize * pageNum;
                int toIndex = pageSize * (pageNum + 1);
                List<T> splitDataList= dataList.subList(fromIndex, Math.min(toIndex, dataList.size()));
                RequestContext context = RequestContext.get();
                //使用BOS线程池来动态管理线程
                Future<List<R>> future = ThreadService.submit(() -> {
                    RequestContext.copyAndSet(context);
                    return operation.doOperation(splitDataList);
                }, TaskType.CAS_SPLIT_TASK);
                futureList.add(future);
            }
            for(Future<List<R>> future : futureList){
                try {
                    List<R> results = future.get();
                    if(results != null){
                        resultList.addAll(results);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("SplitThreadOperationExecutor error:",e);
                    // Any failure sets the calling thread's interrupt flag and is rethrown as a
                    // KDException with the system error code.
                    Thread.currentThread().interrupt();
                    throw new KDException(e, BosErrorCode.systemError, new Object[0]);
                }
            }
        }
        else if (totalSize == 1){
            // The operation gets the whole list instead of a view.
            resultList = operation.doOperation(dataList);
        }
        return resultList;
    }
}
