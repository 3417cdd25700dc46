/*
 * Picks the status-sync service that matches a payment bill's entity name, creating a new instance
 * on each call.
 */
package kd.fi.cas.business.ebservice.service.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.ebservice.service.sync.impl.AgentPayBillSyncStatusService;
import kd.fi.cas.business.ebservice.service.sync.impl.PayBillSyncStatusService;

/**
 * 按付款单据类型取支付状态同步服务
 */
public class PayBillSyncStatusServiceFactory {

    public static IPayBillSyncStatusService createSyncStatusService(String entityName) {
        // The comparison is exact and case-sensitive; a null name matches neither branch and ends
        // in the exception below.
        if ("cas_paybill".equals(entityName)) {
            return new PayBillSyncStatusService();
        } else if ("cas_agentpaybill".equals(entityName)) {
            return new AgentPayBillSyncStatusService();
        }
        // Any other name raises KDBizException with a localised message that has the entity name
        // formatted into it.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s。", "PayInfoFactory_0", "fi-cas-business", new Object[0]), entityName));
    }
}
