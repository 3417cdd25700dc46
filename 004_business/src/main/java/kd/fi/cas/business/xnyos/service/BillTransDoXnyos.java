/*
 * Drives cross-tenant transfer of bills according to a transfer setting. doTransfer splits the
 * given bills into per-tenant groups, and xnyosTransfer handles each group that needs transfer. A
 * group is either pushed and then operated on at once, through BillTransCtPushService and
 * BillTransOperateService, or handed to BillTransECRegister for later processing. The choice
 * depends on the event flag and the setting's async flag. Callers use the lazily created singleton
 * returned by getInstance, which keeps no per-call state.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.EC.BillTransCtPushService;
import kd.fi.cas.business.xnyos.service.EC.BillTransECRegister;
import kd.fi.cas.business.xnyos.service.EC.BillTransOperateService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

public class BillTransDoXnyos {

    private static Log log = LogFactory.getLog(BillTransDoXnyos.class);

    /**
     * Holder class: the JVM initializes it on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    static class Singleton {
        private static BillTransDoXnyos instance = new BillTransDoXnyos();
    }

    public static BillTransDoXnyos getInstance() {
        return Singleton.instance;
    }

    public void doTransfer(BillTransSetEntity billTransSet,
                           DynamicObject[] billDatas,
                           boolean isEvent) {

        try {
            // A missing setting, or one whose isValiadOp is false, ends the transfer quietly
            // without an error.
            if (billTransSet == null || !billTransSet.isValiadOp()) {
                log.info("BillTransDoXnyos.doTransfer.billTransSet is null or isOnlyValiad. isEvent:{}", isEvent);
                return;
            }

            log.info("BillTransDoXnyos.doTransfer.getTenantBills:{}.", isEvent);
            List<BillTransTenantBillEntity> tenantBills = BillTransXnyosCommon.getTenantBills(billTransSet, billDatas);
            log.info("BillTransDoXnyos.doTransfer.tenantBills:{}", SerializationUtils.toJsonString(tenantBills));
            // When no tenant groups come back there is nothing to transfer, and this also returns
            // without error.
            if (tenantBills == null || tenantBills.size() == 0) {
                log.info("BillTransDoXnyos.doTransfer.billTransSet is null");
                return;
            }

            CtsyTenant tenant_login = billTransSet.getTenant_login();
            log.info("BillTransDoXnyos.doTransfer.tenant_login:{},{}", isEvent, SerializationUtils.toJsonString(tenant_login));
            // Groups for which isNeedTrans returns false, judged from the login tenant and the
            // group's tenant, are skipped. The others are transferred one by one, and an exception
            // from one group stops the loop, so later groups are not processed.
            for (BillTransTenantBillEntity bill : tenantBills) {
                CtsyTenant tenant_bill = bill.getTenant();
                if (BillTransXnyosCommon.isNeedTrans(tenant_login, tenant_bill)) {
                    xnyosTransfer(billTransSet, bill, isEvent);
                }
            }
            log.info("BillTransDoXnyos.doTransfer.end:{}.", isEvent);
            return;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("BillTransDoXnyos.doTransfer error:", ex);
            throw new KDBizException(BillTransXnyosCommon.getExceptionErrInfo(ex));

        }

    }

    public void xnyosTransfer(BillTransSetEntity billTransSet,
                              BillTransTenantBillEntity bill,
                              boolean isEvent) {

        CtsyTenant tenant_login = billTransSet.getTenant_login();

        CtsyTenant tenant_bill = bill.getTenant();

        String billType = billTransSet.getBillType();

        // The conversion rule is chosen from the bill type together with both the login tenant and
        // the bill's tenant.
        String ruleId = BillTransXnyosCommon.getRuleId(billType, tenant_login, tenant_bill);

        List<Long> srcIds = bill.getBills();

        List<String> srcBillNos = bill.getBillNos();

        List<BillTransSetPointEntity> pushPoints = billTransSet.getSetPointEntity();

        List<BillTransSetApiEntity> ops = billTransSet.getSetApiEntitys();

        // Event-triggered calls, and settings that are not async, run in this thread: the push
        // runs first, then the configured operations run on the same source ids. Otherwise
        // everything, including the bill numbers that only this branch uses, is registered for
        // asynchronous processing.
        if (isEvent || !billTransSet.isAsync()) {

            BillTransCtPushService.getInstance().ctPush(tenant_login, tenant_bill, billType, srcIds, ruleId, pushPoints,"push-sync.");

            BillTransOperateService.getInstance().ctOpApi(tenant_login, tenant_bill, billType, srcIds, ops,"doapi-sync.");


        } else {
            BillTransECRegister.registerECXnyosService(tenant_login, tenant_bill, billType, srcIds,
                    srcBillNos, ruleId, pushPoints, ops);
        }

    }


}
