/*
 * Runs configured operations on the target bills related to given source bills in the bill tenant.
 * ctOpApi turns the operation settings into operation keys and resolves source ids to target ids
 * through BillTransReleationUtil. doCtOpApi then calls the operation and raises a KDBizException
 * when the call reports a failure with a message. The service is used through a single shared
 * instance created by a holder class.
 */
package kd.fi.cas.business.xnyos.service.EC;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransReleationUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;

/**
 * 任务EC
 */
public class BillTransOperateService {
    private static Log log = LogFactory.getLog(BillTransOperateService.class);

    static class Singleton {
        private static BillTransOperateService instance = new BillTransOperateService();
    }

    public static BillTransOperateService getInstance() {
        return Singleton.instance;
    }

    public void ctOpApi(CtsyTenant tenant_login, CtsyTenant tenant_bill, String billType, List<Long> srcIds, List<BillTransSetApiEntity> recept_ops, String traceid) {
        log.info("BillTransOperateService.ctOpApi.begin.srcTracid:{}", traceid);

        // Only the receiving operation key of each setting is used. An empty settings list gives
        // an empty key list and ends the call before any relation lookup.
        List<String> recept_op = recept_ops.stream().map(e->e.getRecept_opKey()).collect(Collectors.toList());
        if (recept_op == null || recept_op.size() == 0) {
            log.info("BillTransOperateService.ctOpApi.recept_op is null.");
            return ;
        }
        log.info("BillTransOperateService.ctOpApi.begin.recept_op:{}.", recept_op.toString());

        // Target ids come from the relations between login and bill tenants. They are logged
        // before use, so an empty list is visible in the log before doCtOpApi skips the call.
        List<Long> targetIds = BillTransReleationUtil.getTargetIds(tenant_login, tenant_bill, billType, srcIds.toArray(new Long[0]));
        log.info("BillTransOperateService.ctOpApi.relation.targetIds:{}.", targetIds.toString());
        
        doCtOpApi(tenant_bill, billType, targetIds, recept_op, traceid);
    }

	private void doCtOpApi(CtsyTenant tenant_bill, String formid,
			List<Long> targetIds, List<String> recept_op, String traceid) {
        log.info("BillTransApiService.doCtOpApi.begin:{},{},{}.", formid, recept_op.toString(), traceid);
		// No operation is invoked when there are no targets or no operation keys.
		if (targetIds == null || targetIds.size() == 0 || recept_op == null || recept_op.size() == 0) {
            log.info("BillTransApiService.doCtOpApi.targetIds or recept_op is null.");
            return ;
        }
    	Map<String, Object> apiResult = BillTransXnyosCommon.invokeOpXnyos(tenant_bill, formid, recept_op, targetIds);
        // The result map carries a Boolean under status and a text under message. Only a false
        // status with a non-blank message stops the flow. A false status with a blank message, or
        // a null result, is passed over and the end is logged.
        if (apiResult != null && (Boolean) apiResult.get("status") == false) {
        	String errMsg = (String) apiResult.get("message");
        	if (StringUtils.isNotBlank(errMsg)) {
        		throw new KDBizException(errMsg);
        	}
        }
        log.info("BillTransApiService.doCtOpApi.end:{},{}.", formid, recept_op.toString());
	}	
}
