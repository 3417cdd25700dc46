/*
 * Builds write-back tasks from cash bills and hands each task to a consumer class created by
 * reflection, or registers them as an asynchronous eventual-consistency participant. Tasks can
 * come from a single bill, an array of bills, a bill with an entry collection, a list of task
 * infos or ready-made tasks. Before consuming, the single-bill and task-info paths collect source
 * bill type and id pairs from payment, agent-payment and receipt bills and push them through the
 * fund-sync status manager; failures there are only logged. The single-bill path registers
 * `ap_settle` sources as eventual-consistency participants instead of consuming them. The
 * task-info path does the same for source entities in a configured whitelist when the operation is
 * not delete. Outcomes become log rows through processSuccessWriteBackLog or
 * processFailWriteBackLog, and recordWriteBackLog inserts them on a background thread.
 */
package kd.fi.cas.business.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncStatusManager;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.helper.log.LogORMHelper;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.entity.wirteback.WriteBackTaskLog;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 反写任务辅助
 */
public class WriteBackTaskHelper {

    private static final Log logger = LogFactory.getLog(WriteBackTaskHelper.class);

    /**
     * <h1>慎用！勿把参数传进高频方法(循环)里</h1>
     * <h2>客户自调用! 不建议使用! 请使用带 param 的新方法.</h2>
     *
     * <pre>新增实时反写任务</pre>
     *
     * @param bill          源头单据 DynamicObject
     * @param sourceEntity  源单Entity
     * @param operation     操作类型
     */
    @Deprecated
    public static <T extends WriteBackTaskConsumer> void addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operation) {
        // Uses WriteBackConfigInvoker as the consumer class and throws away the delegate's return
        // value.
        addRealtimeTask(bill, sourceEntity, operation, WriteBackConfigInvoker.class);
    }

    /**
     * <h1>慎用！勿把参数传进高频方法(循环)里</h1>
     * <h2>客户自调用! 不建议使用! 请使用带 param 的新方法.</h2>
     *
     * <pre>新增实时反写任务</pre>
     *
     * @param bill          源头单据 DynamicObject
     * @param sourceEntity  源单Entity
     * @param operation     操作类型
     * @param taskConsumer  消费者类
     */
    @SdkDeprecated
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operation, Class<T> taskConsumer) {
        // A fresh mutable map is passed because the full overload puts "operate" into it; an
        // immutable map would throw UnsupportedOperationException there.
        return addRealtimeTask(bill, sourceEntity, operation, taskConsumer, new HashMap<>());
    }

    /**
     * <h1>慎用！勿把参数传进高频方法(循环)里</h1>
     *
     * <pre>新增实时反写任务</pre>
     *
     * @param bill          源头单据 DynamicObject
     * @param sourceEntity  源单Entity
     * @param operation     操作类型
     * @param taskConsumer  消费者类
     * @param param         参数集合
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String,Object> param) {
        // 1、构建反写任务
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        WriteBackTask task = new WriteBackTask();
        // The cast requires a Long primary key; any other key type throws ClassCastException
        // before any work is done.
        task.setBillPk((Long) bill.getPkValue());
        String entityName = bill.getDataEntityType().getName();
        task.setEntityKey(entityName);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        // The caller's map is changed: the operation value is stored under "operate" before the
        // map is attached to the task, and a null map throws NullPointerException.
        param.put("operate",operation.getValue());

        // 设置自定义反写参数
        task.setCustomParams(param);
        task.setConsumerString(taskConsumer.getName());
        writeBackTaskList.add(task);

        WriteBackTaskConsumer consumerInstance = null;
        // Fund-sync collection runs before the `ap_settle` branch and before consumption. Any
        // exception is logged and swallowed, so the write-back still goes ahead.
        try {
            Map<String,List<Long>> sourceBillInfo = new HashMap<>(8);
            // For example, a `cas_paybill` with sourcebilltype T and sourcebillid 100 gives
            // {T:[100]}. Any other entity name leaves the map empty, and fpmCollectSync then does
            // nothing.
            fillSourceInfoMap(sourceBillInfo, entityName, Collections.singletonList(bill));
            fpmCollectSync(sourceBillInfo);
        } catch (Exception e) {
            logger.error(e);
        }

        // An `ap_settle` source takes a short path: no consumer is created, no success or failure
        // log is written here, and the method returns null once the participant is registered.
        if ("ap_settle".equals(task.getSourceEntityKey())){
            List<String> billIdList = writeBackTaskList.stream().map(writeBackTask -> writeBackTask.getBillPk().toString()).collect(Collectors.toList());
            TxServiceParam tXparam = new TxServiceParam();
            tXparam.setWriteBackTaskList(writeBackTaskList);
            /*注册最终一致性事务*/
            if (TX.inTX()) {
                ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                ECGlobalSession.setBusinessType("batchwrite");
                // 设置事务中的业务信息，至少包含一个业务编码，用于定位关联的业务单据
                ECGlobalSession.setBusinessInfo(billIdList);
                ECGlobalSession.setAsync(true);// 开启异步事务功能
                // 注册本地事务Xa参与者
                ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", tXparam, sourceEntity, "");
            } else {
                try (TXHandle tx = TX.requiresNew()){
                    ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                    ECGlobalSession.setBusinessType("batchwrite");
                    // 设置事务中的业务信息，至少包含一个业务编码，用于定位关联的业务单据
                    ECGlobalSession.setBusinessInfo(billIdList);
                    ECGlobalSession.setAsync(true);// 开启异步事务功能
                    // 注册本地事务Xa参与者
                    ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", tXparam, sourceEntity, "");
                }
            }
            logger.info("ap_settle-应收应付结算接口最终一致性完成注册,billIdList :{},operate:{}",billIdList,operation.getValue());
            return null;
        }

        // 2、执行反写消息消费者
        try {
            // The consumer class needs an accessible no-argument constructor; reflective failures
            // are wrapped in RuntimeException.
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            // On success the result is logged and returned. On failure a failure log is recorded
            // and the same exception is rethrown to the caller.
            Object result = consumerInstance.consumeTask(task);
            recordSucc(writeBackTaskList,result);
            return result;
        } catch (Exception e) {
            logger.error("反写失败", e);
            recordException(writeBackTaskList,e);
            throw e;
        }
    }

    /**
     * Groups source bill ids by source bill type. A row is skipped when its entity has no mapping,
     * its type is empty or its id is 0. Ids are appended without removing duplicates.
     */
    private static void fillSourceInfoMap(Map<String, List<Long>> sourceBillInfo,String entityName,List<DynamicObject> dataList){
        for (DynamicObject data : dataList) {
            String sourceTypeProp = getSourceTypeKey(entityName);
            String sourceIdProp = getSourceIdKey(entityName);
            if (sourceTypeProp == null || sourceIdProp == null) {
                continue;
            }
            String sourceBillType = data.getString(sourceTypeProp);
            long sourceId = data.getLong(sourceIdProp);
            if (EmptyUtil.isEmpty(sourceBillType) || sourceId == 0L) {
                continue;
            }
            List<Long> sourceIdList = sourceBillInfo.computeIfAbsent(sourceBillType, k -> new ArrayList<Long>(10));
            sourceIdList.add(sourceId);
        }
    }

    /**
     * Maps the three supported bill entities to the field holding the source bill type. A null
     * result marks an unsupported entity, and callers skip it.
     */
    private static String getSourceTypeKey(String entityName) {
        if ("cas_agentpaybill".equals(entityName)) {
            return "sourcebilltype";
        }
        if ("cas_paybill".equals(entityName)) {
            return "sourcebilltype";
        }
        if ("cas_recbill".equals(entityName)) {
            return "sourcebilltype";
        }
        return null;
    }

    /**
     * The agent-payment bill reads its source id from `hsourcebillid`, while payment and receipt
     * bills use `sourcebillid`.
     */
    private static String getSourceIdKey(String entityName) {
        if ("cas_agentpaybill".equals(entityName)) {
            return "hsourcebillid";
        }
        if ("cas_paybill".equals(entityName)) {
            return "sourcebillid";
        }
        if ("cas_recbill".equals(entityName)) {
            return "sourcebillid";
        }
        return null;
    }

    /**
     * For each source type, the manager is looked up from that type's metadata, and types without
     * a sync configuration are skipped. A commit follows each type's writeBack, so if a later type
     * fails, the types before it stay committed and the caller only logs the error.
     */
    private static void fpmCollectSync(Map<String,List<Long>> sourceBillInfo){
        for (Map.Entry<String, List<Long>> entry : sourceBillInfo.entrySet()) {
            String sourceType = entry.getKey();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceType);
            SyncStatusManager syncMgr = SyncStatusManager.getCasWriteBackManager(mainEntityType);
            if (!syncMgr.hasConfig()) {
                continue;
            }
            syncMgr.writeBack(entry.getValue());
            syncMgr.commit();
        }
    }

    /**
     * Creates one task per info, does fund-sync collection, then either registers or consumes
     * tasks group by group by source entity. A null or empty list returns null at once, and a
     * normal run also returns null.
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTaskList(List<WriteBackTaskInfo> writeBackTaskInfoList, WriteBackOperateEnum operation, Class<T> taskConsumer){
        // 1、构建反写任务
        if (null == writeBackTaskInfoList || writeBackTaskInfoList.size() == 0) {
            return null;
        }
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        for (WriteBackTaskInfo writeBackTaskInfo : writeBackTaskInfoList){
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(writeBackTaskInfo.getBillId());
            task.setEntityKey(writeBackTaskInfo.getDataEntity());
            task.setSourceEntityKey(writeBackTaskInfo.getSourceEntity());
            task.setOperation(operation);
            task.setConsumerString(taskConsumer.getName());
            task.setCustomParams(writeBackTaskInfo.getParam());
            // The four pay-schedule values go into the info's param map after it is handed to the
            // task. Infos with a null map get none of them.
            if (writeBackTaskInfo.getParam() != null) {
                writeBackTaskInfo.getParam().put("payScheRelease",writeBackTaskInfo.getPayScheRelease());
                writeBackTaskInfo.getParam().put("isPayScheBack",writeBackTaskInfo.getIsPayScheBack());
                writeBackTaskInfo.getParam().put("payScheOPType",writeBackTaskInfo.getPayScheOPType());
                writeBackTaskInfo.getParam().put("delPayApplyBillIds",writeBackTaskInfo.getDelPayApplyBillIds());
            }
            writeBackTaskList.add(task);
        }
        try {
            Map<String,List<Long>> sourceBillInfo = new HashMap<>(8);
            // A null data entity key makes groupingBy throw. Here that lands in the catch below,
            // so only fund-sync is skipped.
            Map<String, List<WriteBackTaskInfo>> taskMap = writeBackTaskInfoList.stream().collect(Collectors.groupingBy(WriteBackTaskInfo::getDataEntity));
            for (Map.Entry<String, List<WriteBackTaskInfo>> taskEntry : taskMap.entrySet()) {
                String entityName = taskEntry.getKey();
                String sourceTypeProp = getSourceTypeKey(entityName);
                String sourceIdProp = getSourceIdKey(entityName);
                if (sourceTypeProp == null || sourceIdProp == null) {
                    continue;
                }
                // Bill objects passed under "info" in the param map are used first. If even one
                // task in the group supplies one, tasks without "info" add nothing to this group.
                List<DynamicObject> currBillList = taskEntry.getValue().stream()
                        .filter(taskInfo -> !CollectionUtils.isEmpty(taskInfo.getParam()))
                        .map(taskInfo -> taskInfo.getParam().get("info"))
                        .filter(Objects::nonNull).map(info -> (DynamicObject) info)
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(currBillList)) {
                    // When no bill objects were supplied, the group's distinct bill ids are loaded
                    // from the database with only the source id and source type fields.
                    Object[] idArr = taskEntry.getValue().stream().map(WriteBackTaskInfo::getBillId).distinct().toArray();
                    DynamicObject[] sourceList = BusinessDataServiceHelper.load(entityName, String.join(",", sourceIdProp, sourceTypeProp), new QFilter[]{new QFilter("id", "in", idArr)});
                    currBillList = Arrays.asList(sourceList);
                }
                fillSourceInfoMap(sourceBillInfo, entityName, currBillList);
            }
            fpmCollectSync(sourceBillInfo);
        } catch (Exception e) {
            logger.error(e);
        }

        //根据参数配置项【fi.cas.writeback.whitelist】白名单内的源单实体走异步事务注册
        //白名单参数内容 [实体编码，实体编码，...... , ]
        // 获取业务源单 key （source_entitynumber）
        // 获取到 白名单内的 单据实体内容
        // 根据 taskList 判断source_entitynumber
        QFilter payWriteNumber = new QFilter("number", "=", "fi.cas.writeback.whitelist");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject payWriteConfig = QueryServiceHelper.queryOne("cas_extend_config", "configvalue",new QFilter[]{payWriteNumber,enable});
        // If no enabled row exists, whiteList stays null, and every group is consumed inline.
        List<String> whiteList = null;
        if (null != payWriteConfig){
            String configvalue = payWriteConfig.getString("configvalue");
            whiteList = JSON.parseArray(configvalue,String.class);
        }

        // 按源单实体分组反写任务
        Map<String, List<WriteBackTask>> taskListMap = writeBackTaskList.stream().collect(Collectors.groupingBy(WriteBackTask::getSourceEntityKey));
        List<String> finalWhiteList = whiteList;
        taskListMap.forEach((sourceEntity,writeTaskList) -> {
            // A group is registered for asynchronous processing only when its source entity is
            // whitelisted and the operation value is not "delete". Delete operations are always
            // consumed inline.
            if (CasHelper.isNotEmpty(finalWhiteList) && finalWhiteList.contains(sourceEntity) && !operation.getValue().equals("delete")){
                TxServiceParam tXparam = new TxServiceParam();
                tXparam.setWriteBackTaskList(writeTaskList);

                /*注册最终一致性事务*/
                ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                List<String> billIdList = writeTaskList.stream().map(item -> item.getBillPk().toString()).collect(Collectors.toList());
                ECGlobalSession.setBusinessType("batchwrite");
                // 设置事务中的业务信息，至少包含一个业务编码，用于定位关联的业务单据
                ECGlobalSession.setBusinessInfo(billIdList);
                ECGlobalSession.setAsync(true);// 开启异步事务功能
                // 注册本地事务Xa参与者
                ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", tXparam,sourceEntity, "");
            }else {
                // 2、执行反写消息消费者
                List<DynamicObject> writeBackTaskDbList = new ArrayList<>(10);
                WriteBackTaskConsumer consumerInstance = null;
                try {
                    consumerInstance = taskConsumer.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                try {
                    for (WriteBackTask task : writeTaskList){
                        // The first failing task adds a failure log and rethrows. That stops its
                        // group, and the exception leaves forEach, so later groups are not
                        // processed.
                        try{
                            Object result = consumerInstance.consumeTask(task);
                            writeBackTaskDbList.add(WriteBackTaskHelper.processSuccessWriteBackLog(task,result));
                        } catch (Exception e) {
                            writeBackTaskDbList.add(WriteBackTaskHelper.processFailWriteBackLog(task,e));
                            throw e;
                        }
                    }
                } catch (Exception e){
                    throw e;
                } finally {
                    // The finally block persists whatever was collected: success logs of the tasks
                    // before the failure, plus the failure log.
                    WriteBackTaskHelper.recordWriteBackLog(writeBackTaskDbList);
                }
            }
        });


        return null;
    }

    /**
     * 处理成功日志
     * @param task 反写任务
     * @param result 执行结果
     */
    public static DynamicObject processSuccessWriteBackLog(WriteBackTask task,Object result){
        // Result "1" marks success. An OperationResult or any non-empty result is serialized to
        // JSON, and an empty result gives a null message.
        WriteBackTaskLog log = task.toLog();
        log.setLastExecuteTime(new Date());
        log.setResult("1");
        String message;
        try {
            if(result instanceof OperationResult){
                OperationResult operationResult = (OperationResult) result;
                message = JSONObject.toJSONString(operationResult);
            }else{
                message = EmptyUtil.isNoEmpty(result) ? JSONObject.toJSONString(result) : null;
            }
        } catch (Exception e) {
            message = e.getMessage();
        }
        logger.info("[WriteBackTask]反写返回信息:{}", message);
        log.setException(message);
        return log.toNewDynamicObject();
    }

    /**
     * 处理失败日志
     * @param task 反写任务
     * @param exc 异常
     */
    public static DynamicObject processFailWriteBackLog(WriteBackTask task, Exception exc){
        WriteBackTaskLog log = task.toLog();
        log.setLastExecuteTime(new Date());
        // Result "0" marks failure. The trace id is appended to the message, e.g.
        // "timeout(traceId:abc)"; a null message gives "null(traceId:...)".
        log.setResult("0");
        String message = exc.getMessage();
        logger.error("[WriteBackTask]反写异常", exc);
        log.setException(message + "(traceId:" + RequestContext.get().getTraceId() + ")");
        return log.toNewDynamicObject();
    }

    public static void recordWriteBackLog(List<DynamicObject> logList){
        // Insertion runs once on a thread pool that carries the request context, so callers
        // neither wait for it nor see insert errors, which are only logged. An empty list
        // schedules nothing.
        if (EmptyUtil.isNoEmpty(logList)){
            ThreadPools.executeOnceIncludeRequestContext("WriteBackTaskLog",()->{
                try{
                    LogORMHelper.insertLog(logList);
                }catch (Exception e){
                    logger.error("[WriteBackTask]LogORMHelper插入数据异常!",e);
                }
            });
        }
    }

    /**
     * <h1>慎用！勿把参数传进高频方法(循环)里</h1>
     * <h2>批量新增实时反写任务</h2>
     *
     * @param bills         源头单据 DynamicObject[]
     * @param sourceEntity  源单Entity
     * @param operation     操作类型
     * @param taskConsumer  消费者类
     * @param param         参数集合
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String,Object> param) {
        // 1、构建反写任务
        Long[] ids = Arrays.stream(bills)
                .parallel()
                .map(d -> d.getLong("id"))
                .toArray(Long[]::new);
        // The entity key comes from the first bill, so all bills are taken as one entity type. An
        // empty array throws ArrayIndexOutOfBoundsException here. This path does no fund-sync and
        // writes no logs.
        String entityKey = bills[0].getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(ids);
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        task.setCustomParams(param);

        // 2、执行反写消息消费者
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            return consumerInstance.consumeTask(task);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Uses a caller-supplied consumer instance instead of creating one, and builds a single task
     * holding the ids of every bill. The first bill supplies the entity key, so an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Object batchAddWriteBackTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operation, WriteBackConfigInvoker taskConsumer, Map<String,Object> param) {
        // 1、构建反写任务
        Long[] ids = Stream.of(bills).map(d -> d.getLong("id")).toArray(Long[]::new);
        String entityKey = bills[0].getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(ids);
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer.getClass());
        task.setCustomParams(param);

        // 2、执行反写消息消费者
        try {
            return taskConsumer.consumeTask(task);
        } catch (Exception e) {
            // Any failure becomes a KDBizException that keeps only the original message, not the
            // cause.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * <h1>批量反写接口</h1>
     *
     * @param taskList 批量反写任务集合
     * @return 结果集合
     */
    public static <R> R batchWriteBack(List<WriteBackTask> taskList) {
        if (EmptyUtil.isEmpty(taskList)) {
            return null;
        }
        // The first task's consumer class handles the whole list, so all tasks must share one
        // consumer.
        Class<? extends WriteBackTaskConsumer> taskConsumer = taskList.get(0).getConsumer();
        WriteBackTaskConsumer consumerInstance;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            R result = consumerInstance.consumeTaskList(taskList);
            // The single list result is attached to every task's success log. On failure, every
            // task gets a failure log before the exception is rethrown.
            List<DynamicObject> writeBackRecordList = taskList.stream().map(t -> processSuccessWriteBackLog(t,result)).collect(Collectors.toList());
            recordWriteBackLog(writeBackRecordList);
            return result;
        } catch (Exception e) {
            List<DynamicObject> writeBackRecordList = taskList.stream().map(t -> processFailWriteBackLog(t,e)).collect(Collectors.toList());
            recordWriteBackLog(writeBackRecordList);
            throw e;
        }
    }

    /**
     * 记录反写异常
     *
     * @param writeBackTask 反写任务数据
     * @param exc 异常
     */
    public static void recordException(DynamicObject writeBackTask,Exception exc) {
        // The update runs in its own new transaction, so the saved failure state does not depend
        // on the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                writeBackTask.set("result", "0");
                String message = exc.getMessage();
                TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
                // The message is cut to the field's maximum length; with a maximum of 255 and a
                // 300-character message, the first 255 characters are kept. The full stack trace
                // goes to `exception_tag`.
                int maxLenth = property.getMaxLenth();
                if (message != null && message.length() > maxLenth) {
                    message = message.substring(0, maxLenth);
                }
                writeBackTask.set("exception", message);
                writeBackTask.set("exception_tag", getStackTraceMessage(exc));
                writeBackTask.set("lastexecutetime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{writeBackTask});
            } catch (Exception e) {
                // Any failure while filling or saving, including the cast of the property, rolls
                // back only this inner transaction and is logged; nothing is rethrown.
                tx.markRollback();
                logger.info("WriteBackTaskHelper recordException2:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }


    public static void recordException(List<WriteBackTask> taskList,Exception exc) {
        // Builds one failure log per task with the same exception and inserts them asynchronously.
        List<DynamicObject> writeBackRecordList = taskList.stream().map(t -> processFailWriteBackLog(t,exc)).collect(Collectors.toList());
        recordWriteBackLog(writeBackRecordList);
    }

    public static void recordSucc(List<WriteBackTask> taskList,Object result) {
        // Builds one success log per task, each carrying the same result, and inserts them
        // asynchronously.
        List<DynamicObject> writeBackRecordList = taskList.stream().map(t -> processSuccessWriteBackLog(t,result)).collect(Collectors.toList());
        recordWriteBackLog(writeBackRecordList);
    }

    /**
     * 获取 stacktrace 全类型的异常日志
     *
     * @param e 异常
     * @return 异常堆栈文本
     */
    private static String getStackTraceMessage(Exception e) {
        // Prints the full stack trace, including causes, into an in-memory writer. The writer is
        // flushed before the text is read.
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        logger.info("errorinfo:{}",writer);
        writer.flush();
        return sw.toString();
    }

    /**
     * <h1>慎用！勿把参数传进高频方法(循环)里</h1>
     * 单据实体类型和分录实体 反写
     *
     * <pre>新增实时反写任务</pre>
     *
     * @param bill          源头单据 DynamicObject
     * @param entrys        源头单据分录 DynamicObjectCollection
     * @param operation     操作类型
     * @param sourceEntity  源单Entity
     * @param entryName     分录名
     * @param param         参数集合
     * @param taskConsumer  消费者类
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTaskEntry(DynamicObject bill, DynamicObjectCollection entrys, String sourceEntity, String entryName, WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String,Object> param) {
        // 1、构建反写任务
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        // Same flow as the single-bill task but with the entry collection attached. It skips
        // fund-sync collection, has no `ap_settle` short path and does not put "operate" into
        // param.
        WriteBackTask task = new WriteBackTask();
        task.setBillPk((Long) bill.getPkValue());
        task.setEntityKey(bill.getDataEntityType().getName());
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        task.setCustomParams(param);
        task.setEntrys(entrys);
        writeBackTaskList.add(task);
        // 2、执行反写消息消费者
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            // A success log is recorded and the result returned; on failure a failure log is
            // written and the exception rethrown.
            Object result = consumerInstance.consumeTask(task);
            recordSucc(writeBackTaskList, result);
            return result;
        } catch (Exception e) {
            logger.error("反写失败", e);
            recordException(writeBackTaskList, e);
            throw e;
        }
    }

    /**
     * 付款单的付款类型为部分付款且存在应付结算记录时，
     * 新增应付结算的实时反写任务
     */
    @Deprecated
    public static void cancelSettle(DynamicObject payBill,WriteBackOperateEnum writeBackOperate){
        // Passes a mutable map because addRealtimeTask stores "operate" in it.
        cancelSettle(payBill,writeBackOperate,new HashMap<>());
    }

    @Deprecated
    public static void cancelSettle(DynamicObject payBill,WriteBackOperateEnum writeBackOperate, Map<String,Object> param){
        DynamicObject payType = payBill.getDynamicObject("paymenttype");
        // A task is added only when the payment type is marked as partial payment and a settle
        // record links this payment bill as main or assistant bill.
        if (payType != null && payType.getBoolean("ispartpayment")){
            //付款单和结算记录关系
            boolean existsByMain = ArApSettleRecordCheck.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
            boolean existsByAsst = ArApSettleRecordCheck.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
            if (existsByMain || existsByAsst){
                // Passing `ap_settle` as the source sends this task down addRealtimeTask's
                // eventual-consistency registration path instead of consuming it inline.
                WriteBackTaskHelper.addRealtimeTask(payBill, "ap_settle", writeBackOperate, PaymentDisposeConsumer.class,param);
            }
        }
    }

}
