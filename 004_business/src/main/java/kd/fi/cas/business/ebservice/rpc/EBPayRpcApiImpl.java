/*
 * Syncs payment bills' bank status in two ways. syncBankBillStatus is a JSON-in, JSON-out RPC
 * call. execute is a step in the eventual-consistency transaction framework. Both parse a
 * SyncStatusInfo and delegate to the bank service facade's syncPayBillStatus. Only execute turns a
 * non-success status into an exception.
 */
package kd.fi.cas.business.ebservice.rpc;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.fi.cas.business.ebservice.api.EBServiceFacadeFactory;
import kd.fi.cas.business.ebservice.api.IEBServiceFacade;
import kd.fi.cas.business.ebservice.bean.EBResultStatusCode;
import kd.fi.cas.business.ebservice.bean.SyncStatusInfo;
import kd.fi.cas.business.ebservice.bean.SyncStatusResult;

/**
 * 付款单银行状态的同步
 */
public class EBPayRpcApiImpl extends EventualConsistencyService implements IEBPayRpcApi {


	/**
	 * @param entityName 付款单对应的实体类型标识
	 * @param jsonParam  SyncStatusInfo json格式
	 * @return SyncStatusResult json格式
	 */
	@Override
	public String syncBankBillStatus(String entityName, String jsonParam) {

		SyncStatusInfo payInfos = JSON.parseObject(jsonParam, SyncStatusInfo.class);

		IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

		// The result is serialized back whatever its status code, so the caller must inspect the
		// status code itself.
		SyncStatusResult resultList = facade.syncPayBillStatus(entityName,payInfos, true);

		return JSON.toJSONString(resultList);

	}

	public DtxResponse execute(Object param, Object lastReturn) {
		CommonParam commonParam = (CommonParam) param;

		String entityName = (String) commonParam.get("entityName");

		String syncInfoStr = (String) commonParam.get("syncInfo");

		RequestContext rc = RequestContext.get();
		// When the executing context has no user, the userId carried in the parameters is applied,
		// but only if it is non-empty.
		if (rc.getUserId() == null || rc.getUserId().isEmpty()) {
			String userId = (String) commonParam.get("userId");
			if (null != userId && !userId.isEmpty())
				rc.setUserId(userId);
		}

		SyncStatusInfo payInfos = JSON.parseObject(syncInfoStr, SyncStatusInfo.class);

		IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();

		SyncStatusResult result = facade.syncPayBillStatus(entityName,payInfos);

		// Any status other than SUCCESS, such as ERROR or ROLLBACK, is raised as a KDBizException
		// so the framework sees the step as failed.
		if (result.getStatusCode() != EBResultStatusCode.SUCCESS) {
			throw new KDBizException(result.getErrMsg());
		}

		// On success there is no payload for the next step.
		return null;
	}
}
