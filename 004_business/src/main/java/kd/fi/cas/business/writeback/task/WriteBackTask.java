/*
 * Describes one write-back task: the target entity, bill pk or pks, operation, source entity,
 * custom parameters and the consumer class that runs it. An instance is built from a stored task
 * row, from a map through a JSON round trip in the deprecated constructor, or through the no-arg
 * constructor and setters. WriteBackExecuteOp creates the consumer from getConsumer and passes the
 * task to it. toLog copies the fields into a WriteBackTaskLog.
 */
package kd.fi.cas.business.writeback.task;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.entity.wirteback.WriteBackTaskLog;
import kd.fi.cas.util.EmptyUtil;

/**
 * 反写任务描述
 */
public class WriteBackTask implements Serializable {

	private static final long serialVersionUID = 7366339905110500838L;

	private static final Log logger = LogFactory.getLog(WriteBackTask.class);

	/**
	 * 需要反写的单据实体标识
	 */
	private String entityKey;
	/**
	 * 单据Id
	 */
	private Object billPk;
	/**
	 * 单据Id数组
	 */
	private Long[] billPks;
	/**
	 * 操作类型
	 */
	private WriteBackOperateEnum operation;
	/**
	 * 发起源的业务单据标识(上游单据标识)
	 */
	private String sourceEntityKey;
	/**
	 * 消费的参数
	 * 调用反写消费时，相关的参数信息
	 */
	private Map<String, Object> customParams;
	/**
	 * 消费者
	 * 该消费者为具体实现类
	 */
	private Class<? extends WriteBackTaskConsumer> consumer;

	/**
	 * toLog falls back to this name when no consumer class is set.
	 */
	private String consumerString;

	/**
	 * 参数
	 */
	private Object[] params;

	private DynamicObjectCollection entrys;

	/**
	 * 无参构造方法
	 */
	public WriteBackTask(){

	}

	/**
	 * Reads the fields loaded by WriteBackExecuteOp; a class name that cannot be found is rethrown
	 * as a RuntimeException.
	 */
	public WriteBackTask(DynamicObject taskInfo) {
		try {
			this.consumer = (Class<? extends WriteBackTaskConsumer>) Class
					.forName(taskInfo.getString("taskexecuteclass"));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// The param column is parsed from JSON into a map of named values.
		this.customParams = JSON.parseObject(taskInfo.getString("param"), Map.class);
		this.billPk = taskInfo.getLong("billpk");
		this.sourceEntityKey = taskInfo.getString("sourceentitykey");
		// The stored operation code is trimmed before matching, so surrounding whitespace does not
		// stop an enum value from matching.
		this.operation = getOperation(taskInfo.getString("operation").trim());
		this.entityKey = taskInfo.getString("entitykey");
	}

	/**
	 * Scans the enum values and compares each value code, returning null when none equals the
	 * given string.
	 */
	private WriteBackOperateEnum getOperation(String value) {
		for (WriteBackOperateEnum operate : WriteBackOperateEnum.values()) {
			if (operate.getValue().equals(value)) {
				return operate;
			}
		}
		return null;
	}

	public WriteBackTaskLog toLog() {
		WriteBackTaskLog log = new WriteBackTaskLog();
		log.setUseName(RequestContext.get().getUserName());
		log.setOpDate(new Date());
        // For example, source key "a" with operation value "b" gives "a-b".
        log.setOpName(sourceEntityKey + "-" + getOperation().getValue()); //记录来源表单+操作类型
		log.setTaskExecuteClass(getConsumer() == null ? getConsumerString() : getConsumer().getName());
		// params and billPk are written only when non-empty; otherwise those log fields stay null.
		log.setParam(EmptyUtil.isNoEmpty(getParams())? SerializationUtils.toJsonString(getParams()) : null);
		log.setResult("-1");
		log.setBillPk(EmptyUtil.isNoEmpty(getBillPk()) ? getBillPk().toString() : null);
		log.setSourceEntityKey(getSourceEntityKey());
		log.setOperation(getOperation().getValue());
		log.setEntityKey(getEntityKey());
		return log;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public WriteBackTask(Map<String, Object> params) {
		// The map is serialized to JSON and parsed back into a WriteBackTask, which needs the
		// public no-arg constructor and setters. Only map keys matching property names are kept,
		// and the parsed fields are then copied onto this instance.
		String jsonString = JSON.toJSONString(params, Boolean.FALSE);
		WriteBackTask task = JSON.parseObject(jsonString, WriteBackTask.class);
		this.entityKey = task.entityKey;
		this.billPk = task.billPk;
		this.billPks = task.billPks;
		this.operation = task.operation;
		this.sourceEntityKey = task.sourceEntityKey;
		this.customParams = task.customParams;
		this.consumer = task.consumer;
		this.consumerString = task.consumerString;
		this.params = task.params;
		this.entrys = task.entrys;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	public Class<? extends WriteBackTaskConsumer> getConsumer() {
		return consumer;
	}

	public void setConsumer(Class<? extends WriteBackTaskConsumer> consumer) {
		this.consumer = consumer;
	}

	public Object getBillPk() {
		return billPk;
	}

	public void setBillPk(Object billPk) {
		this.billPk = billPk;
	}

	public WriteBackOperateEnum getOperation() {
		return operation;
	}

	public void setOperation(WriteBackOperateEnum operation) {
		this.operation = operation;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getSourceEntityKey() {
		return sourceEntityKey;
	}

	public void setSourceEntityKey(String sourceEntityKey) {
		this.sourceEntityKey = sourceEntityKey;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public DynamicObjectCollection getEntrys() {
		return entrys;
	}

	public void setEntrys(DynamicObjectCollection entrys) {
		this.entrys = entrys;
	}

	public Long[] getBillPks() {
		return billPks;
	}

	public void setBillPks(Long[] billPks) {
		this.billPks = billPks;
	}

	public String getConsumerString() {
		return consumerString;
	}

	public void setConsumerString(String consumerString) {
		this.consumerString = consumerString;
	}

}
