package kd.fi.cas.business.journal.callback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Writes journal book dates back to their source cash bills. It is chosen per bill type by
 * CallBackServiceFactory.
 */
public interface ICallBackService {
	/**
	 * 回写单据日期
	 * @param journalList 日记账信息
	 */
	void updateBookDate(List<DynamicObject> journalList);

	/**
	 * 按凭证和单据关系回写单据日期
	 * @param journalList 日记账信息
	 * @param voucherSourceBillInfoList 凭证和单据关系
	 */
	void updateBookDate(List<DynamicObject> journalList, List<VoucherSourceBillInfo> voucherSourceBillInfoList);
}
