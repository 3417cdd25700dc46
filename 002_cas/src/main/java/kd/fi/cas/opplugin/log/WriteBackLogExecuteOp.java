/*
 * Re-runs write-back tasks recorded in cas_writebacktask_log and stores each outcome back on its
 * log record. The needed fields are requested for loading first, and a validator turns away logs
 * already marked successful. The main hook then re-queries the chosen logs, creates each task's
 * consumer and runs it. Failures are logged, written to the exception fields and reported as fatal
 * error info, and their keys are kept in failedPks. The after-transaction hook relies on that
 * list, filled earlier in the same operation, to take those keys out of the success list.
 */
package kd.fi.cas.opplugin.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.log.LogORMHelper;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

/***********************************************
 * 反写任务日志执行(针对失败再次执行)
 ***********************************************
 */
public class WriteBackLogExecuteOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(WriteBackLogExecuteOp.class);

    /**
     * 执行失败的任务主键，操作结束后从成功主键集合中移除
     */
    private List<Object> failedPks = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the log fields that the validator and the execution read or write, so that they are
        // present on the data entities handed to the plugin.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("result");
        fieldKeys.add("lastexecutetime");
        fieldKeys.add("exception");
        fieldKeys.add("exception_tag");
        fieldKeys.add("taskexecuteclass");
        fieldKeys.add("param");
        fieldKeys.add("entitykey");
        fieldKeys.add("sourceentitykey");
        fieldKeys.add("billpk");
        fieldKeys.add("operation");
        fieldKeys.add("username");
        fieldKeys.add("opname");
        fieldKeys.add("opdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                for(ExtendedDataEntity dataEntity:dataEntities){
                    DynamicObject info = dataEntity.getDataEntity();
                    // "1" is the value a successful run writes below; any other value, including a
                    // failed "0", can be executed again.
                    if("1".equals(info.getString("result"))){
                        addErrorMessage(dataEntity, ResManager.loadKDString("任务已成功完成，无法重复执行。",
                                "WriteBackExecuteOp_0", "fi-cas-business", new Object[0]));
                    }
                }
            }
        };
        validator.setEntityKey("cas_writebacktask_log");
        validator.setOperationName(ResManager.loadKDString("处理反写任务", "WriteBackExecuteOp_1", "fi-cas-business", new Object[0]));
        e.addValidator(validator);
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 4、进行反写操作
        List<Long> idList = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
        String properties = "id,result,lastexecutetime,opdate,exception,exception_tag,param,"
                + "taskexecuteclass,operation,billpk,entitykey,sourceentitykey";

        // Logs are re-read by id through LogORMHelper rather than using the passed entities, and
        // the re-read records are the ones updated.
        QFilter qfilter = new QFilter("id", "in", idList);
        DynamicObjectCollection writeBackLogList = LogORMHelper.query("cas_writebacktask_log", properties, new QFilter[]{qfilter}, idList.size(), 0);
        List<DynamicObject> updateList = new ArrayList<>(idList.size());
        for (DynamicObject task:writeBackLogList) {
            try {
                // The execution time is stamped before running, so it is saved whether the task
                // succeeds or fails.
                task.set("lastexecutetime", new Date());
                // 4.1获取任务
                WriteBackTask writeBackTask = new WriteBackTask(task);
                // 4.3封装参数，实例化消费者(任务执行者)
                WriteBackTaskConsumer taskExecutor = (WriteBackTaskConsumer) writeBackTask.getConsumer().newInstance();
                // 4.4任务消费(执行)
                taskExecutor.consumeTask(writeBackTask);
                // 4.5记录任务消费(执行)的结果
                task.set("result", "1");

            } catch (Exception exc) {
                // Any exception from building the task, creating the consumer or consuming it
                // marks only this log as failed; the loop goes on with the next log.
                logger.error("反写异常：", exc);
                task.set("result", "0");
                String exceptionMessage = exc.getMessage();
                task.set("exception", exceptionMessage);
                // The full message is still used for the error info below; only the stored
                // exception field is cut to the property's length.
                DynamicObjectHelper.subStringPropMaxLenth(task, "exception");
                // Example: a message "timeout" with trace id abc is stored as
                // "timeout(traceId:abc)"; an empty message leaves only the bracketed trace id.
                task.set("exception_tag",(EmptyUtil.isNoEmpty(exc.getMessage())?exc.getMessage():"")+"(traceId:"+ RequestContext.get().getTraceId()+")");
                appendOperateErrorInfo(task, exceptionMessage);
            }
            task.set("opdate", task.getDate("opdate"));
            updateList.add(task);
        }
        // All processed logs, successful or failed, are written back in one update call.
        if (EmptyUtil.isNoEmpty(updateList)) {
            LogORMHelper.updateLog(updateList);
        }
    }
    /**
     * Records a fatal error for the log's key in the operation result and remembers the key for
     * afterExecuteOperationTransaction.
     */
    private void appendOperateErrorInfo(DynamicObject task, String errorMsg) {
        OperateErrorInfo err = new OperateErrorInfo();
        err.setPkValue(task.getPkValue());
        err.setLevel(ErrorLevel.FatalError);
        err.setMessage(errorMsg);
        getOperationResult().addErrorInfo(err);
        failedPks.add(task.getPkValue());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<Object> successPkIds = getOperationResult().getSuccessPkIds();
        // Removing the keys collected in failedPks keeps failed logs out of the reported
        // successes; this depends on beforeExecuteOperationTransaction having run first on the
        // same plugin instance.
        successPkIds.removeAll(failedPks);
    }
}
