/*
 * Packs everything needed for a cross-tenant bill transfer into one CommonParam and registers it
 * as a distributed transaction task through BillTransXnyosEcService, under fixed names for the
 * app, cloud and task.
 */
package kd.fi.cas.business.xnyos.service.EC;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransXnyosEcService;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

/**
 * 注册事务EC
 */
public class BillTransECRegister {
    private static Log log = LogFactory.getLog(BillTransECRegister.class);

    /**
     * Null id and bill-number lists are stored as empty lists, so any reader of the srcbills and
     * billnos keys always gets a list. The trace id is taken from the current request context, so
     * this must run inside a request that has one. Any code that reads this parameter must use the
     * same lower-case key names.
     */
    public static void registerECXnyosService(CtsyTenant tenant_login, CtsyTenant tenant_bill,
            String formid, List<Long> srcIds, List<String> srcBillnos, String ruleId, List<BillTransSetPointEntity> pushPoints, List<BillTransSetApiEntity> ops) {
        CommonParam purParam = new CommonParam();
        purParam.put("tenantlogin", tenant_login);
        purParam.put("tenantbill", tenant_bill);
        purParam.put("billtype", formid);
        purParam.put("srcbills", srcIds == null ? new ArrayList<>(0) : srcIds);
        purParam.put("billnos", srcBillnos == null ? new ArrayList<>(0) : srcBillnos);
        purParam.put("ruleid", ruleId);
        purParam.put("pushpoint", pushPoints);
        purParam.put("ops", ops);
        purParam.put("traceid", RequestContext.get().getTraceId());
        
        log.info("BillTransECRegister.CasXnyosTransEC:{}.", srcBillnos == null ? "NULL" : srcBillnos.toString());
        BillTransXnyosEcService.getInstance().registerEC("cas_XnyosBillTrans", "fi", "cas", "CasXnyosTransEC", formid, purParam, srcIds, srcBillnos);
    }
}
