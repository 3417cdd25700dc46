/*
 * Contract for syncing one payment bill's status, with a flag that chooses between rethrowing
 * failures and reporting them in the result.
 */
package kd.fi.cas.business.ebservice.service.sync;

import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;

public interface IPayBillSyncStatusService {
	/**
	 * 同步支付信息
	 * <p>
	 * 这里自行处理TX事务
	 */
	public SyncStatusResult syncStatus(SyncStatusInfo info);

	public boolean throwException();

	/**
	 * 是否抛出异常
	 */
	public void setThrowException(boolean throwException);
}
