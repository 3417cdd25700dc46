/*
 * Runs as a step of a distributed transaction. It reads the tenants, form id, source bill ids and
 * numbers, rule id, trace id, push points and operations from a CommonParam, then does the
 * cross-tenant work in two fixed steps. BillTransCtPushService runs the push for the configured
 * push points, and BillTransOperateService then applies the configured operations. lastReturn is
 * not used, and null is returned on success. Any exception is logged and rethrown as a
 * KDBizException with the common helper's message.
 */
package kd.fi.cas.business.xnyos;

import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.EC.BillTransCtPushService;
import kd.fi.cas.business.xnyos.service.EC.BillTransOperateService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

/**
 * 父交易服务后处理
 */
public class CasXnyosTransEC extends BaseECService {

	private static Log log = LogFactory.getLog(CasXnyosTransEC.class);

	@Override
	protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
		log.info("CasXnyosTransEC.doExecute.begin.");
		try {
			// The param must be a CommonParam holding these keys with these value types, or a
			// ClassCastException is thrown and converted in the catch. billnos must be present,
			// because the log line below calls toString on it.
			CommonParam paramMap = (CommonParam) param;
			CtsyTenant tenant_login = (CtsyTenant) paramMap.get("tenantlogin");
			CtsyTenant tenant_bill = (CtsyTenant) paramMap.get("tenantbill");
			String formid = (String) paramMap.get("billtype");
			List<Long> srcIds = (List<Long>) paramMap.get("srcbills");
			List<String> srcBillNos = (List<String>) paramMap.get("billnos");
			String ruleId = (String) paramMap.get("ruleid");
			String traceid = (String) paramMap.get("traceid");
			List<BillTransSetPointEntity> pushPoints = (List<BillTransSetPointEntity>) paramMap.get("pushpoint");
			List<BillTransSetApiEntity> ops = (List<BillTransSetApiEntity>) paramMap.get("ops");

			// 1、ctpush
			log.info("CasXnyosTransEC.doExecute.ctPush:{}, {}.", traceid, srcBillNos.toString());
			BillTransCtPushService.getInstance().ctPush(tenant_login, tenant_bill, formid, srcIds, ruleId, pushPoints, traceid);
			// 2、单据操作
			log.info("CasXnyosTransEC.doExecute.ctOpApi:{}, {}.", traceid, SerializationUtils.toJsonString(ops));
			// Runs only after the push has returned, with the same tenants, form id, source ids
			// and trace id.
			BillTransOperateService.getInstance().ctOpApi(tenant_login, tenant_bill, formid, srcIds, ops, traceid);


			log.info("CasXnyosTransEC.doExecute.end.");
			return null;
		} catch (Exception e) {
			log.error("error Message", e);
			throw new KDBizException(BillTransXnyosCommon.getExceptionErrInfo(e));
		}
	}


}
