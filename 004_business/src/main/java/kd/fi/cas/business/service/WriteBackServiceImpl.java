/*
 * Creates write-back tasks for bills through WriteBackTaskHelper, using one shared instance
 * returned by getInstance. Each path builds a parameter map with isNew and the bill under info,
 * then hands it to the helper as a realtime task or as a batch. write, batchWrite and validate
 * also put the operation value under operate. validate runs the same realtime task but turns its
 * result or exception into a message string, and returns null when nothing is reported. The option
 * field, set through setOption, is read only by validate, so on the getInstance instance it is
 * shared by all callers.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 单据反冲接口实现
 *
 */
public class WriteBackServiceImpl implements IWriteBackService {
    /**
     * The instance is created the first time getInstance touches this holder class, following Java
     * class initialization rules.
     */
    static final class Singleton {
        private static WriteBackServiceImpl instance = new WriteBackServiceImpl();
    }

    private static final Log logger = LogFactory.getLog(WriteBackServiceImpl.class);
    /**
     * It stays set across calls until setOption replaces it.
     */
    private OperateOption option;

    public static WriteBackServiceImpl getInstance() {
        return Singleton.instance;
    }

    /**
     * No task is created when bill, op or source is empty, and the result of addRealtimeTask is
     * discarded.
     */
    @Override
    public <T extends WriteBackTaskConsumer> void write(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source) {
        // 构造自定义参数
        Map<String, Object> param = new HashMap<>(1);
        param.put("isNew", true);
        // 反冲单据不存在直接返回
        if (EmptyUtil.isEmpty(bill) || EmptyUtil.isEmpty(op) || EmptyUtil.isEmpty(source)) {
            return;
        }
        param.put("operate",op.getValue());
        param.put("info", bill);
        // 反冲操作
        WriteBackTaskHelper.addRealtimeTask(bill, source, op, consumer, param);
    }

    @Override
    public <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum op, Class<T> consumer){
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(10);
        // 构造反冲参数
        for (DynamicObject bill : bills) {
            String sourceBillType = bill.getString("sourcebilltype");
            if (StringUtils.isNotBlank(sourceBillType)) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long)bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourceBillType);
                Map<String, Object> param = new HashMap<>(4);
                param.put("isNew", true);
                param.put("operate",op.getValue());
                param.put("info", bill);
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
        }
        if (!taskInfos.isEmpty()) {
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, op, consumer);
        }
    }

    /**
     * Delegates with isNew set to true, so the bill is checked as a new bill.
     */
    @Override
    public <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source) {
        return validate(bill, op, consumer, source, true);
    }

    @Override
    public <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source, boolean isNew) {
        // 构造自定义参数
        Map<String, Object> param = new HashMap<>(1);
        // 若是false说明单据已存在，需传递之前的单据，进行with new 与with old 反冲校验。
        param.put("isNew", isNew);
        // 反冲单据不存在直接返回
        if (EmptyUtil.isEmpty(bill) || EmptyUtil.isEmpty(op) || EmptyUtil.isEmpty(source)) {
            return null;
        }
        // param是追加参数，接口需要
        param.put("operate", op.getValue());
        param.put("info", bill);
        // The pay schedule keys default to "false" and empty strings. They are overwritten from
        // the option only when it holds isPayScheBack equal to the string true.
        param.put("isPayScheBack","false");
        param.put("payScheRelease","");
        param.put("payScheOPType","");
        param.put("delPayApplyBillIds","");
        if(option != null && option.containsVariable("isPayScheBack")
                && "true".equals(option.getVariableValue("isPayScheBack"))){
            param.put("isPayScheBack","true");
            param.put("payScheRelease",option.getVariableValue("payScheRelease"));
            param.put("payScheOPType",option.getVariableValue("payScheOPType"));
            param.put("delPayApplyBillIds",option.getVariableValue("delPayApplyBillIds"));
        }
        // 反冲操作，有异常需要捕获，返回异常信息
        String message = "";
        try {
            Object obj = WriteBackTaskHelper.addRealtimeTask(bill, source, op, consumer, param);
            // An empty helper result means there is nothing to report, so the check passes.
            if(CasHelper.isEmpty(obj)){
                return null;
            }
            if (obj instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) obj;
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder buf = new StringBuilder();
                int len = allErrorOrValidateInfo.size();
                // At most the first five error or validation messages are joined with no
                // separator; for example, seven errors yield the text of the first five only.
                for (int i = 0; i < 5 && i < len; i++) {
                    buf.append(allErrorOrValidateInfo.get(i).getMessage());
                }
                message = buf.toString();
            } else {
                message = String.valueOf(obj);
            }
        } catch (KDBizException e) {
            message = e.getMessage();
        } catch (Exception e) {
            // An exception without a message falls back to toString, so a non-empty text is still
            // returned.
            message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // An empty message, such as from an OperationResult with no errors, becomes null, so null
        // means the check passed.
        if (EmptyUtil.isNoEmpty(message)) {
            return message;
        } else {
            return null;
        }
    }

    /**
	 * 传递参数
	 * @param option
	 */
	public void setOption(OperateOption option) {
		this.option = option;
	}

    /**
     * Returns null when bills, op or sourceBillType is empty. Otherwise it builds one task per
     * bill, keyed by its id field, with the given op, consumer and source type, and returns the
     * helper's batch result as the caller's type R. Here operate is not put in customParams; the
     * operation is set on the task instead.
     */
    public <T extends  WriteBackTaskConsumer,R> R batchWriteBack(List<DynamicObject> bills , WriteBackOperateEnum op, Class<T> consumer, String sourceBillType){
        if (EmptyUtil.isEmpty(bills) || EmptyUtil.isEmpty(op) || EmptyUtil.isEmpty(sourceBillType)) {
            return null;
        }
        // 构造参数
        List<WriteBackTask> taskList = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("isNew", true);
            customParams.put("info", bill);
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(bill.getLong("id"));
            task.setEntityKey(bill.getDataEntityType().getName());
            task.setSourceEntityKey(sourceBillType);
            task.setOperation(op);
            task.setConsumer(consumer);
            task.setCustomParams(customParams);
            taskList.add(task);
        }
        // 反冲操作，返回校验结果
        return WriteBackTaskHelper.batchWriteBack(taskList);
    }

}
