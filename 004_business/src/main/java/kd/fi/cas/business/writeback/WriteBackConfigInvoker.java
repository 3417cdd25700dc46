/*
 * Finds the enabled cas_writebackconfig record for a task's target and source entity and narrows
 * it to one service entry for the operation. It then asks a subclass hook for arguments and
 * dispatches the call. The entry's service string is "cloud.app.service[.method]". The invoke type
 * "EC" registers an asynchronous consistency call in an ECGlobalSession instead of calling the
 * service directly. The batch path takes the entity keys, operation and isNew from the first task
 * and uses them for the whole list. matchFinalConfig fills billIds, and invokeFinalOne reads it,
 * so the two must run in that order on the same instance.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Both parameter hooks return null here, so a useful consumer must override getInvokeParams or
 * getInvokeParamsList, as RecWriteBackConsumer does.
 */
public class WriteBackConfigInvoker implements WriteBackTaskConsumer {
	private static final Log logger = LogFactory.getLog(WriteBackConfigInvoker.class);

	/**
	 * Invoke-type value that sends a call through the consistency session rather than a direct
	 * dispatch.
	 */
	private static final String FINAL_ONE="EC";

	/**
	 * Bill ids added by matchFinalConfig for "EC" configs and handed to the session as business
	 * info in invokeFinalOne.
	 */
	private List<String> billIds = new ArrayList<>(5);

	/**
	 * Because entry fields are selected, a query returns one row per config entry, and each row
	 * can be tested on its own entry.* values.
	 */
	private static final String WRITE_BACK_CONFIG_PROS = "id,matchoperation,entry.invoketype,entry.operation,entry.default,entry.service,entry.isnew";
	@Override
	public <T> T consumeTask(WriteBackTask task) {
		boolean isNew = false;
		Map<String, Object> map = task.getCustomParams();
		// The cast unboxes the value, so a null or non-Boolean "isNew" throws instead of
		// defaulting to false.
		if (map != null && map.containsKey("isNew")) {
			isNew = (boolean)map.get("isNew");
		}
		logger.info(String.format("反写开始---源单标识：%s，目标单标识：%s，反写操作：%s", task.getSourceEntityKey(), task.getEntityKey(), task.getOperation()));
		DynamicObject writeBackConfig;
		QFilter filter = new QFilter("targetentity", "=", task.getEntityKey())
				.and(new QFilter("sourceentity", "=", task.getSourceEntityKey()))
				// 默认只用启用的
				.and(new QFilter("enable", "=", "1"));
		// When true, the filter has already chosen the entry by operation, so matchFinalConfig
		// skips its matchoperation lookup.
		boolean codeMatchOperate = false;
		// 这些源单或指定新接口时，按操作直接匹配配置
		if ("cas_payapplybill".equals(task.getSourceEntityKey())
				|| "pm_purorderbill".equals(task.getSourceEntityKey())
				|| isNew) {
			// The single-task path requires entry.isnew only when isNew is set, whereas the batch
			// path always requires entry.isnew to equal isNew.
			filter = filter.and(new QFilter("entry.operation", "=", task.getOperation().getValue()));
			if (isNew) {
				filter = filter.and(new QFilter("entry.isnew", "=", true));
			}
			codeMatchOperate = true;
		}
		// 查询反写服务配置表
		writeBackConfig = QueryServiceHelper.queryOne("cas_writebackconfig",
				WRITE_BACK_CONFIG_PROS, filter.toArray());
		// With no enabled config, nothing is built or invoked and the caller receives null.
		if (writeBackConfig == null) {
			logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", task.getSourceEntityKey(), task.getEntityKey(), task.getOperation()));
			return null;
		}
		// 匹配最终反写配置服务，匹配不到返回空
		writeBackConfig = matchFinalConfig(Collections.singletonList(task), codeMatchOperate, writeBackConfig);
		if (writeBackConfig == null) {
			return null;
		}
		// Parameters are built only after a config entry is settled and are stored on the task
		// before dispatch.
		Object[] invokeParams = getInvokeParams(task);
		task.setParams(invokeParams);
		return invoke(writeBackConfig, invokeParams);

	}

	@Override
	public <T> T consumeTaskList(List<WriteBackTask> task) {
		// An empty list throws at get(0). Every task is matched against the first task's keys and
		// operation.
		boolean isNew = false;
		// 取第一个任务的参数
		Map<String, Object> map = task.get(0).getCustomParams();
		if (map != null && map.containsKey("isNew")) {
			isNew = (boolean)map.get("isNew");
		}
		DynamicObject writeBackConfig;
		QFilter filter = new QFilter("targetentity", "=", task.get(0).getEntityKey())
				.and(new QFilter("sourceentity", "=", task.get(0).getSourceEntityKey()))
				// 默认只用启用的
				.and(new QFilter("enable", "=", "1"));
		boolean codeMatchOperate = false;
		// 这些源单或指定新接口时，按操作和新接口标识直接匹配配置
		if (noSupportNewService().contains(task.get(0).getSourceEntityKey()) || isNew) {
			filter = filter.and(new QFilter("entry.operation", "=", task.get(0).getOperation().getValue()))
					.and(new QFilter("entry.isnew", "=", isNew));
			codeMatchOperate = true;
		}
		// 查询反写服务配置表
		writeBackConfig = QueryServiceHelper.queryOne("cas_writebackconfig",
				WRITE_BACK_CONFIG_PROS, filter.toArray());
		if (writeBackConfig == null) {
			logger.info(String.format("找不到反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", task.get(0).getSourceEntityKey(), task.get(0).getEntityKey(), task.get(0).getOperation()));
			return null;
		}
		writeBackConfig = matchFinalConfig(task, codeMatchOperate, writeBackConfig);
		if (writeBackConfig == null) {
			return null;
		}
		Object[] invokeParams = getInvokeParamsList(task);
		return invoke(writeBackConfig, invokeParams);
	}
	
	/**
	 * Returns a new set on each call, containing just pm_purorderbill.
	 */
	private Set<String> noSupportNewService(){
		// 按操作直接匹配配置的源单标识
		Set<String> SrcEntityKey = new HashSet<>();
		SrcEntityKey.add("pm_purorderbill");
		return SrcEntityKey;
	}

	/**
	 * For example, a service string of "fi.ar.WriteService" splits into cloud "fi", app "ar" and
	 * service "WriteService", with the method defaulting to "execute". A fourth part that is not
	 * empty overrides the method. Fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public <T> T invoke(DynamicObject config, Object[] params) {
		String[] serviceInfos = config.getString("entry.service").split("[.]");
		String cloud = serviceInfos[0];
		String app = serviceInfos[1];
		String service = serviceInfos[2];
		String method = "execute";
		if((serviceInfos.length>3) && StringUtils.isNotEmpty(serviceInfos[3])){
			method = serviceInfos[3];
		}

		if (FINAL_ONE.equals(config.getString("entry.invoketype"))) {
			// Inside an existing transaction the registration joins it. Otherwise a new
			// transaction is opened, and try-with-resources closes it after registration.
			if (TX.inTX()){
				// 已在事务中时不再新建事务
				return invokeFinalOne(config, params, serviceInfos, cloud, app, service);
			}
			// 在新事务中注册一致性反写
			try(TXHandle tx = TX.requiresNew()){
				return invokeFinalOne(config, params, serviceInfos, cloud, app, service);
			}
		} else {
			// A cloud such as "a-b" becomes "a.b" and is dispatched through invokeService rather
			// than invokeBizService.
			if (cloud.contains("-")) {
				cloud=cloud.replaceAll("-",".");
				return (T) DispatchServiceHelper.invokeService(cloud,app,service,method,params);
			}

			return invoke(cloud, app, service, method, params);
		}
	}

	/**
	 * This is the plain dispatch step, left protected so subclasses can change how a call is made.
	 */
	protected <T> T invoke(String cloud, String app, String service, String method, Object... params) {
		return (T)DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
	}

	/**
	 * 让子类去定义反写参数
	 */
	protected Object[] getInvokeParams(WriteBackTask task){

		return null;
	}

	/**
	 * 让子类去定义反写参数
	 */
	protected Object[] getInvokeParamsList(List<WriteBackTask> task){

		return null;
	}

	/**
	 * If operation matching was not done in the query and the config sets matchoperation, all of
	 * its entries are queried. First, an entry whose operation equals the first task's is sought,
	 * and it must have isnew set. Failing any operation match, the first entry marked both default
	 * and isnew is used. A missing candidate returns null.
	 */
	private DynamicObject matchFinalConfig(List<WriteBackTask> tasks, boolean codeMatchOperate, DynamicObject writeBackConfig) {
		if (!codeMatchOperate && writeBackConfig.getBoolean("matchoperation")) {
			// 通过匹配标识匹配，获取服务配置表中所有反写服务
			QFilter newFilter = new QFilter("id", "=", writeBackConfig.get("id"));
			DynamicObjectCollection configWithEntrys = QueryServiceHelper.query("cas_writebackconfig",
					WRITE_BACK_CONFIG_PROS, newFilter.toArray());
			// 以第一个任务的操作匹配
			WriteBackTask writeBackTask = tasks.get(0);
			List<DynamicObject> configList = configWithEntrys.stream().filter(c -> writeBackTask.getOperation().getValue().equals(c.getString("entry.operation"))).collect(Collectors.toList());
			java.util.Optional<DynamicObject> configOp;
			if (!configList.isEmpty()) {
				configOp = configList.stream().filter(cf ->  cf.getBoolean("entry.isnew")).findFirst();
				if ((!configOp.isPresent())) {
					logger.info(String.format("反写服务配置已禁用，源单标识：%s，目标单标识：%s，反写操作：%s", writeBackTask.getSourceEntityKey(), writeBackTask.getEntityKey(), writeBackTask.getOperation()));
					return null;
				}
			} else {
				configOp = configWithEntrys.stream().filter(c -> c.getBoolean("entry.default") && c.getBoolean("entry.isnew")).findFirst();
				if (!configOp.isPresent()) {
					logger.info(String.format("无可用的反写服务配置，源单标识：%s，目标单标识：%s，反写操作：%s", writeBackTask.getSourceEntityKey(), writeBackTask.getEntityKey(), writeBackTask.getOperation()));
					return null;
				}
			}
			writeBackConfig = configOp.get();
		}
		// Each task contributes its single billPk if set; otherwise each non-null element of its
		// billPks array is added.
		if (FINAL_ONE.equals(writeBackConfig.getString("entry.invoketype"))) {
			for (WriteBackTask task : tasks) {
				if (task.getBillPk() != null) {
					billIds.add(String.valueOf(task.getBillPk()));
                    continue;
				}
				if (ArrayUtils.isNotEmpty(task.getBillPks())) {
					for (Long billPk : task.getBillPks()) {
						if (billPk != null) {
							billIds.add(String.valueOf(billPk));
                        }
                    }
				}
			}
		}
		return writeBackConfig;
	}

	/**
	 * Always returns null, so callers of an "EC" config get no service result. The parsed method
	 * name is not passed on; only cloud, app and service are registered.
	 */
	private <T> T invokeFinalOne(DynamicObject config, Object[] params, String[] serviceInfos, String cloud, String app, String service) {
		String serviceInfoStr = Arrays.toString(serviceInfos);
		String operateType = config.getString("entry.operation");
		if (billIds.isEmpty()) {
			logger.error("WriteBackConfigInvoker consistency writeBack no ids, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
		}
		logger.info("WriteBackConfigInvoker consistency writeBack start, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
		CommonParam commonParam = new CommonParam();
		// 反写入参只有一个，即反写参数列表
		commonParam.put("param", params[0]);
		// 以CAS_WRITEBACK_SOURCE业务类型注册一致性异步调用
		ECGlobalSession.begin("CAS_WRITEBACK_SOURCE", DBRouteConst.cas, true);
		ECGlobalSession.setBusinessType("CAS_WRITEBACK_SOURCE");
		ECGlobalSession.setBusinessInfo(billIds);
		ECGlobalSession.setAsync(true);
		ECGlobalSession.register(cloud, app, service, commonParam, null, "");
		logger.info("WriteBackConfigInvoker consistency writeBack end, operate=" + operateType + ", serviceInfo =" + serviceInfoStr);
		return null;
	}

}
