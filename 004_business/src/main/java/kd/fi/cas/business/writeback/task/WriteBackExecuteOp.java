/*
 * Runs write-back tasks synchronously as an operation plugin. The task fields are loaded, and a
 * validator rejects tasks whose result is already "1". Then every task id is locked as one batch,
 * each task's stored result is reread, and each task is dispatched to its consumer. dispatchTask
 * saves the result "unknown", runs the consumer and saves "1", committing each save in its own new
 * transaction. Tasks that throw go into failedPks, which afterExecuteOperationTransaction removes
 * from the reported success ids.
 */
package kd.fi.cas.business.writeback.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.helper.MutexLockerHelper;

/**
 * 同步执行反写
 */
public class WriteBackExecuteOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(WriteBackExecuteOp.class);

	/**
	 * Filled while tasks are processed and read after the operation, so one plugin instance serves
	 * one run.
	 */
	private List<Object> failedPks = new ArrayList<>();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// The validator reads result; the WriteBackTask constructor reads taskexecuteclass, param,
		// billpk, sourceentitykey, operation and entitykey, so all of them must be loaded here.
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
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		AbstractValidator validator = new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject info = dataEntity.getDataEntity();
					// "1" is the value dispatchTask stores once a consumer finishes without
					// throwing.
					if ("1".equals(info.getString("result"))) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("任务已成功完成，无法重复执行。", "WriteBackExecuteOp_0", "fi-cas-business", new Object[0]));
					}
				}
			}
		};
		validator.setEntityKey("cas_writebacktask");
		validator.setOperationName(ResManager.loadKDString("处理反写任务", "WriteBackExecuteOp_1", "fi-cas-business", new Object[0]));
		e.addValidator(validator);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] writeBackTasks = e.getDataEntities();
		// try-with-resources holds the lock over the whole batch loop and releases it when every
		// task has been handled, or when an exception escapes.
		try (MutexLockerHelper mutexLockerHelper = new MutexLockerHelper("cas_writebacktask",
				"writeback")) {
			// The ids are kept as strings for the lock keys and converted to Longs for the
			// database filter.
			List<String> idList = Arrays.stream(writeBackTasks)
					.map(o -> o.getPkValue() == null ? "" : o.getPkValue().toString())
					.collect(Collectors.toList());
			List<Long> resultIds = new ArrayList<>(idList.size());
			idList.forEach(o -> resultIds.add(Long.valueOf(Long.parseLong(o))));
			// The lock helper returns one flag per id string, and false means the lock for that id
			// was not obtained.
			Map<String, Boolean> batchRequire = mutexLockerHelper.batchRequire(idList);
			Set<Object> satisfiableBillPks = new HashSet<>();
			// Result is reread from the database rather than taken from the loaded entities, so a
			// task another run has finished since loading is excluded here.
			DynamicObject[] billsForCheck = BusinessDataServiceHelper.load("cas_writebacktask", "result",
					new QFilter[] { new QFilter("id", "in", resultIds) });
			for (DynamicObject bill : billsForCheck) {
				if (!"1".equals(bill.getString("result"))) {
					satisfiableBillPks.add(bill.getPkValue());
				}
			}
			// Each task gets its own try, so one failing task adds a FatalError entry for its pk
			// and the loop goes on with the rest.
			for (DynamicObject task : writeBackTasks) {
				try {
					// For example, flags {"101": true, "102": false} let task 101 through and
					// reject 102 as locked.
					Boolean isLocked = !batchRequire.get(task.getPkValue().toString()).booleanValue();
					if (isLocked.booleanValue()) {
						throw new KDBizException(
								ResManager.loadKDString("数据被锁定。", "WriteBackExecuteOp_2", "fi-cas-business", new Object[0]));
					}
					if (!satisfiableBillPks.contains(task.getPkValue())) {
						throw new KDBizException(
								ResManager.loadKDString("任务正在运行中。", "WriteBackExecuteOp_3", "fi-cas-business", new Object[0]));
					}
					dispatchTask(task);
				} catch (Exception excption) {
					OperateErrorInfo err = new OperateErrorInfo();
					err.setPkValue(task.getPkValue());
					err.setLevel(ErrorLevel.FatalError);
					err.setMessage(excption.getMessage());
					this.getOperationResult().addErrorInfo(err);
					this.failedPks.add(task.getPkValue());
				}
			}
		}
	}

	private void dispatchTask(DynamicObject task) throws Exception{
		// Saved in a requiresNew transaction so the "unknown" state is committed on its own, apart
		// from the surrounding operation transaction.
		task.set("result", "unknown");
		try (TXHandle requireNew = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[] { task });
		}
		try {
			WriteBackTask writeBackTask = new WriteBackTask(task);
			// The consumer class named in taskexecuteclass is created through its no-arg
			// constructor.
			WriteBackTaskConsumer taskExecutor = (WriteBackTaskConsumer) writeBackTask.getConsumer().newInstance();
			taskExecutor.consumeTask(writeBackTask);
		} catch (Exception exc) {
			logger.error("反写异常：", exc);
			// The exception is recorded in a separate new transaction so the record is committed
			// on its own, and it is rethrown so the caller counts the task as failed.
			try (TXHandle recordTx = TX.requiresNew()) {
				WriteBackTaskHelper.recordException(task, exc);
			}
			throw exc;
		}
		// Reached only when consumeTask returns normally; the "1" written here is what the
		// validator and the reread check look for.
		task.set("result", "1");
		try (TXHandle requireNew = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[] { task });
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
		// The success id list is changed in place, so failed pks no longer count as successes in
		// the operation result.
		successPkIds.removeAll(this.failedPks);
	}
}
