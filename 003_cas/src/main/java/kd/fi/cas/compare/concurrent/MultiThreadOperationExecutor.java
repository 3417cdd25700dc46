/*
 * Splits a list into at most threadCnt contiguous batches, runs the caller's operation on each
 * batch in the platform thread pool, and joins the batch results in batch order. Each task runs
 * under a copy of the caller's RequestContext. A failure in any task surfaces as a
 * CompareException that carries the stack trace text.
 */
package kd.fi.cas.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.compare.CompareException;

/**
 * @description: 多线程执行器
 */
public class  MultiThreadOperationExecutor<T, R> {
    private static final Log logger = LogFactory.getLog(MultiThreadOperationExecutor.class);
    public interface MultiThreadOperation<T, R> {
        List<R> doOperation(List<T> dataList);
    }

    /**
     * 分组多线程
     * @param dataList 数据集
     * @param threadCnt 线程数量
     * @param operation 分组后的操作
     * @return List<R>
     */
    public List<R> doBatchOperation(List<T> dataList, int threadCnt, MultiThreadOperation<T, R> operation){

        List<R> resultList = new ArrayList<>();

        int totalSize = dataList.size();
        if(totalSize == 0){
            return resultList;
        }
        // There are never more threads than items, and perSize is the ceiling of
        // totalSize/threadCnt: 10 items and 3 threads give perSize 4 and batches 0-4, 4-8 and
        // 8-10.
        threadCnt = totalSize < threadCnt ? totalSize : threadCnt;
        int perSize = totalSize / threadCnt;
        if(totalSize % threadCnt > 0){
            perSize++;
        }

        int startIndex = 0;
        List<Future<List<R>>> futureList = new ArrayList<>(threadCnt);
        for(int i = 0; i < threadCnt; i++){
            //分组数据
            int endIndex = i == threadCnt - 1 ? totalSize : startIndex + perSize > totalSize ? totalSize : startIndex + perSize;
            // subList is a view, so dataList must not be structurally changed while tasks run.
            List<T> currList = dataList.subList(startIndex, endIndex);

            //提交线程任务
            RequestContext context = RequestContext.get();
            Future<List<R>> future = ThreadService.submit(()->{
                RequestContext.copyAndSet(context);
                return operation.doOperation(currList);
            }, TaskType.CAS_SPLIT_TASK);

            futureList.add(future);
            startIndex = endIndex;
        }

        try{
            // Waiting on the futures in submission order keeps the results in the order of the
            // input batches.
            for(Future<List<R>> future : futureList){
                if(future == null){
                    continue;
                }
                List<R> results = future.get();
                if(results != null){
                    resultList.addAll(results);
                }
            }
            return resultList;
        } catch (Exception e) {
            throw new CompareException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
