/*
 * On an entity event outside the ERP tenant, creates the tenant's default payment-permission
 * setting once. It resolves the tenant base data and returns null when there is none. If no row
 * exists yet in cas_tenantpayset_inertlog, it saves a cas_tenantpayset record for the tenant with
 * status A and allowpay and enable set to "1". It then saves a log row that serves as the marker
 * that this setup has run. Failures are logged and rethrown as a KDBizException.
 */
package kd.fi.cas.business.xnyos;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 多租户是否允许提交银企支付 系统事件处理插件
 */
public class CasTenantPaySetEventHandle implements IEventServicePlugin {

	private static Log log = LogFactory.getLog(CasTenantPaySetEventHandle.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
        	// 1、判断登录组织是否是多租户总租户
        	boolean isErp = BillTransXnyosCommon.isErpTenant(BillTransXnyosCommon.getLoginTenant());
        	// Unlike the transfer event handler, this one does not test the login tenant for null
        	// before passing it to isErpTenant.
        	if ( isErp) {
        		log.info("CasTenantPaySetEventHandle isErp");
        		return null;
        	}
        	// 2、获取单据和操作
        	EntityEvent event = (EntityEvent) evt;
        	String formId = event.getEntityNumber();
            String opKey = event.getOperation();
            log.info("CasTenantPaySetEventHandle.begin:{},{}", formId, opKey);
            DynamicObject tenantBaseData = BillTransXnyosCommon.getTenantBaseData();
            if (tenantBaseData == null) {
            	log.info("CasTenantPaySetEventHandle.tenantBaseData is null.");
            	return null;
            }
            
            // 初始化信息
            QFilter qFilter = new QFilter("1", "=", 1);
            boolean exists = QueryServiceHelper.exists("cas_tenantpayset_inertlog", new QFilter[] {qFilter});
            if (!exists) {
            	DynamicObject cas_tenantpayset = BusinessDataServiceHelper.newDynamicObject("cas_tenantpayset");
            	cas_tenantpayset.set("tenant",tenantBaseData);
            	cas_tenantpayset.set("status", "A");
            	cas_tenantpayset.set("allowpay", "1");
            	cas_tenantpayset.set("enable", "1");
            	// The setting is saved before the log row. Until the log row is saved, later
            	// events still find no marker and go through this branch again.
            	SaveServiceHelper.save(new DynamicObject[] {cas_tenantpayset});
                // 初始化设置规则日志
                DynamicObject cas_tenantpayset_inertlog = BusinessDataServiceHelper.newDynamicObject("cas_tenantpayset_inertlog");
                cas_tenantpayset_inertlog.set("tenant",tenantBaseData);
                cas_tenantpayset_inertlog.set("billstatus", "A");
                SaveServiceHelper.save(new DynamicObject[] {cas_tenantpayset_inertlog});
            }
            

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(BillTransXnyosCommon.getExceptionErrInfo(e));
        }
        return null;
    }
}
