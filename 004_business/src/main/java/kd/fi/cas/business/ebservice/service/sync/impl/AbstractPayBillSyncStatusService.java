/*
 * Template for syncing a payment bill's status. syncStatus runs the subclass's main process and
 * then the in-transaction branch processes inside a new transaction, and branch errors are
 * collected instead of aborting. If anything in that block throws, the transaction is rolled back,
 * the result is marked ROLLBACK and a cas_synclog record is saved on another thread. The exception
 * is rethrown only when throwException is set. After the transaction closes, the after-branch
 * processes run with their errors ignored, and the status becomes ERROR if any branch reported a
 * message, otherwise SUCCESS.
 */
package kd.fi.cas.business.ebservice.service.sync.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;
import kd.fi.cas.business.ebservice.service.sync.IPayBillSyncStatusService;

import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class AbstractPayBillSyncStatusService implements IPayBillSyncStatusService {

	private static final Log logger = LogFactory.getLog(AbstractPayBillSyncStatusService.class);
	
	/**
	 * Defaults to false, so a failure normally comes back as a ROLLBACK result rather than an
	 * exception.
	 */
	private boolean throwException = false;

	@Override
	public boolean throwException() {
		
		return throwException;
	}

	@Override
	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
		
	}

	@Override
	public SyncStatusResult syncStatus(SyncStatusInfo info) {

		SyncStatusResult result = new SyncStatusResult();

		StringBuilder errMsg = new StringBuilder();

		// 1、主服务事务
		try (TXHandle tx = TX.requiresNew()) {
			// The inner try lets the catch call markRollback before the TXHandle is closed by the
			// outer try-with-resources.
			try {

				this.doSyncStatusMainProcess(info);

				// 2、分支服务处理，当有异常时不抛出，收集错误信息，最后返回客户端
				List<IBranchProcess> processList = this.getBranchProcess();

				// This list is iterated without a null check. A null list throws here, which the
				// catch treats as a failure and rolls back.
				for (IBranchProcess process : processList) {
					String branchErrMsg = process.doBranchProcessWithoutException();

					if (branchErrMsg != null) {

						// Each message ends with a newline, so branch messages "A" and "B" become
						// "A\nB\n".
						errMsg.append(branchErrMsg).append('\n');

					}
				}

			} catch (Exception ex) {
				tx.markRollback();
				logger.error(ex);
				
				result.setErrMsg(ex.getMessage());
				result.setStatusCode(EBResultStatusCode.ROLLBACK);
				
				
				ThreadPools.executeOnceIncludeRequestContext("logResponseException", () -> {
					
					DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cas_synclog");
					obj.set("billid", info.getPayBillId());
					obj.set("billtype", info.getEntityType());
					obj.set("bizdate", new Date());
					
					// The message is cut to the errormsg field's maximum length: with a limit of
					// 255, a 300-character message keeps its first 255 characters. The full stack
					// trace goes to errormsg_tag.
					TextProp property = (TextProp) obj.getDataEntityType().getProperties().get("errormsg");
				
					int maxLenth = property.getMaxLenth();
					
					String msg = ex.getMessage();
					if (msg != null && msg.length() > maxLenth) {
						msg = msg.substring(0, maxLenth);
					}
					
					obj.set("errormsg", msg);
					obj.set("errormsg_tag", ExceptionUtils.getStackTrace(ex));
					SaveServiceHelper.save(new DynamicObject[] {obj});
					
				});
				
				if(throwException) {
					throw ex;
				}
				
				// Returning here skips the after-branch processes entirely.
				return result;
			}
		}

		// 3、主服务事务结束后分支服务处理，完全不影响客户端的主流程，不会有异常
		try {
			// Unlike getBranchProcess, a null list is allowed here.
			List<IBranchProcess> processList = this.getBranchProcessAfter();
			if (processList != null) {
				for (IBranchProcess process : processList) {
					// Returned messages are discarded, so these branches never change the result.
					process.doBranchProcessWithoutException();
				}
			}
		} catch (Exception ex) {
			// 记录错误日志
			logger.error(ex);
		}

		// Branch errors mark the result ERROR, but the main transaction has already committed.
		if (errMsg.length() > 0) {
			result.setStatusCode(EBResultStatusCode.ERROR);
			result.setErrMsg(errMsg.toString());
		} else {
			result.setStatusCode(EBResultStatusCode.SUCCESS);
		}

		return result;
	}

	/**
	 * 主服务流程
	 */
	protected abstract void doSyncStatusMainProcess(SyncStatusInfo info);

	/**
	 * 主服务流程结束后，接着处理的分支服务
	 */
	protected abstract List<IBranchProcess> getBranchProcess();

	/**
	 * 主服务流程结束后，已返回客户端数据，处理分支流程
	 */
	protected abstract List<IBranchProcess> getBranchProcessAfter();
	
	

	/**
	 * A branch returns null on success or an error message on failure, as syncStatus reads it.
	 */
	interface IBranchProcess {

		public String doBranchProcessWithoutException();

		public String getProcessName();

	}
}
